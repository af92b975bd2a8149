/*
 * Handles incoming push data messages by reading their "type" and "phone" fields and acting only
 * when the phone matches a stored contact. A "status" message writes the new state and detail both
 * to the contact table and to the loaded contact, then broadcasts that contact inside the app.
 * "driving" and "unknown" messages raise a notification, and "motion" starts the activity
 * recognition service unless the saved configuration state is "copiloto". Both notification
 * helpers post with id 0, so each new notification replaces the one before it.
 */
package com.torsalin.mutting.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.torsalin.mutting.R;
import com.torsalin.mutting.activities.ConfiguracionActivity;
import com.torsalin.mutting.activities.DialerActivity;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * CLASE GCMFirebaseMessagingService
 *
 * Esta clase recibe y trata los mensajes de Firebase Cloud Messaging
 */
public class GCMFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationManager mNM;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = getApplicationContext();

        if(remoteMessage.getData() != null) {

            String type = remoteMessage.getData().get("type");
            String phone = remoteMessage.getData().get("phone");

            // A phone with no stored contact yields null, and the message is then dropped without
            // any further action.
            Usuario contacto= UsuarioTable.getByTelefono(phone, context);

            if(contacto != null){
                if(type.equals("status")){

                    String status = remoteMessage.getData().get("status");
                    String detail = remoteMessage.getData().get("detail");

                    HashMap<String, String> params=new HashMap<String, String>();
                    // The params map holds only strings, so the numeric state is stored as its
                    // text form; the same converted value is set on the contact so the table row
                    // and the broadcast copy agree.
                    params.put("estado", ""+Utils.getEstadoFromString(status));
                    params.put("detail", detail);
                    contacto.setEstado(Utils.getEstadoFromString(status));
                    contacto.setDetail(detail);
                    // The table is written before the broadcast, so by the time receivers get the
                    // contact the stored row already holds the same state and detail.
                    UsuarioTable.updateParamsByTelefono(context, phone, params);
                    sendChangeStatusOrder(contacto);

                } else if (type.equals("driving")){
                    String message = remoteMessage.getData().get("message");
                    if(message != null){
                        // The message is a format pattern whose first placeholder takes the
                        // contact's name; for example, the pattern "%s is driving" becomes the
                        // contact's name followed by " is driving".
                        sendNotification(String.format(message, contacto.getNombre()));
                    }

                }else if (type.equals("motion")){
                    // Recognition is started when no configuration state has been saved, or when
                    // the saved state is anything other than "copiloto".
                    if(!DataStore.existsData(DSEnum.configuracion_estado, context) ||
                            !DataStore.getDataString(DSEnum.configuracion_estado, context).equals("copiloto") ){
                        // The service is started only when no running service matches that name.
                        if (!Utils.isMyServiceRunning(context, getString(R.string.service_name_api_recognition))) {
                            startService(new Intent(context, ActividadService.class));
                        }
                    }
                }else if (type.equals("unknown")){
                    String message = remoteMessage.getData().get("message");
                    if(message != null){
                        sendUnknownNotification(message);
                    }
                }
            }
        }
    }

    /**
     * Tapping opens the dialer screen, and FLAG_ONE_SHOT lets the pending intent fire only once;
     * the request code and notification id are 0, as in sendUnknownNotification.
     */
    private void sendNotification(String texto) {
        Intent intent = new Intent(this, DialerActivity.class);
        // If the dialer is already in the task, the activities above it are closed instead of a
        // new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Mutting")
                .setContentText(texto)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Builds the same notification as sendNotification, but tapping it opens the configuration
     * screen and its title marks the state as unknown.
     */
    private void sendUnknownNotification(String texto) {
        Intent intent = new Intent(this, ConfiguracionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Mutting - Estado desconocido")
                .setContentText(texto)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Sent as an ordered broadcast kept to this app's package, so no other app receives the
     * contact or stops it. Receivers of the action run one at a time.
     */
    private void sendChangeStatusOrder(Usuario contact) {

        Intent i = new Intent();
        i.putExtra("serializable_contact",contact);
        // Receivers must filter on this action and read the contact from the
        // "serializable_contact" extra.
        i.setAction(Utils._NOTIF_CAMBIO_ESTADO);
        i.setPackage(getPackageName());
        sendOrderedBroadcast(i, null);
    }
}
