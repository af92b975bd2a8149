package com.torsalin.mutting.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;

import com.torsalin.mutting.R;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.ContactCallLog;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.request.BackendError;
import com.torsalin.mutting.request.CustomRequestQueue;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.request.OnRequestDataListListener;
import com.torsalin.mutting.request.OnRequestDataListener;
import com.torsalin.mutting.request.RequestHelper;
import com.torsalin.mutting.request.WSConnectionImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared helpers: dates, services, permissions, calls, the user's own state and the phone's agenda
 * and call log.
 */
public class Utils {

    /**
     * Set by the screens: true while no screen of the app is in the foreground.
     */
    public static boolean is_background = false;

    public static final String _CAMBIO_ESTADO = "com.torsalin.mutting.CAMBIO_ESTADO";
    public static final String _CONTACTOS_ACTUALIZADOS = "com.torsalin.mutting.CONTACTOS_ACTUALIZADOS";
    public static final String _NOTIF_CAMBIO_ESTADO = "com.torsalin.mutting.NOTIF_CAMBIO_ESTADO";

    public static final String _URL_TERMINOS_Y_CONDICIONES = "https://mutting.example/terminos";
    public static final String _URL_FAQ = "https://mutting.example/faq";

    /**
     * UUID of the beacon region that turns mutting on.
     */
    public static final String BEACON_UUID = "5a4bcfce-174e-4bac-a814-092e77f6b7e5";

    private static CustomRequestQueue requestQueue;

    public static String getFechaActual(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * Now as yyyy-MM-dd HH:mm:ss, the pattern ActivityRecognizedService parses back.
     */
    public static String getCurrentTimeStamp() {
        return getFechaActual("yyyy-MM-dd HH:mm:ss");
    }

    public static boolean isMyServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkConectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static synchronized CustomRequestQueue provideRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = new CustomRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static void verifyContactsPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 11);
    }

    public static void verifyCallLogPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG}, 12);
    }

    public static void verifySMSPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, 13);
    }

    public static void verifyLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 14);
    }

    /**
     * Places the call, or without CALL_PHONE opens the dialer with the number; NEW_TASK lets a
     * service or the application context start it too.
     */
    public static void llamar2(String number, Context context) {
        String accion = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        Intent intent = new Intent(accion, Uri.parse("tel:" + number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The number as the backend and the telefono lookups hold it: digits only, without the Spanish
     * prefix (+34 or 0034). 0 when there is no usable number (null, empty or hidden).
     */
    public static long checkNumber(String phone, Context context) {
        if (phone == null || phone.startsWith("-")) {
            return 0;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (phone.trim().startsWith("+34")) {
            digits = digits.substring(2);
        } else if (digits.startsWith("0034")) {
            digits = digits.substring(4);
        }
        try {
            return digits.equals("") ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The backend's state word as the number the adapters show.
     */
    public static int getEstadoFromString(String status) {
        if ("disponible".equals(status)) {
            return 1;
        } else if ("conduciendo".equals(status)) {
            return 2;
        } else if ("desconocido".equals(status)) {
            return 3;
        }
        return 0;
    }

    public static void activarMutting(Context context, boolean avisar) {
        cambiarEstado(context, true, avisar);
    }

    public static void desactivarMutting(Context context, boolean avisar) {
        cambiarEstado(context, false, avisar);
    }

    /**
     * Saves and broadcasts the user's state and sends it to the backend. sync_mi_estado stays set
     * until the backend takes it, so that TareasBackService sends it again.
     */
    private static void cambiarEstado(final Context context, boolean activado, boolean avisar) {
        DataStore.saveData(DSEnum.mutting_activado, activado, context);
        DataStore.saveData(DSEnum.sync_mi_estado, true, context);

        Intent intent = new Intent(_CAMBIO_ESTADO);
        intent.putExtra("activado", activado);
        context.sendBroadcast(intent);

        if (avisar) {
            ToastMessages.showToastMessage(context, activado ? R.string.text_conf_conectado : R.string.text_conf_desconectado);
        }

        WSConnectionImpl wsc = new WSConnectionImpl(context, new RequestHelper(provideRequestQueue(context)), HeaderHelper.newInstance(context));
        wsc.changeStatus(new OnRequestDataListener<Usuario>() {
            @Override
            public void onResponse(Usuario mData) {
                DataStore.saveData(DSEnum.sync_mi_estado, false, context);
            }

            @Override
            public void onError(BackendError error, String message) {
            }
        }, activado ? "conduciendo" : "disponible");
    }

    /**
     * A call rings while the user drives: the backend warns the caller and, with the SMS alert on,
     * the caller gets a text too.
     */
    public static void incomingCall(Context context, long number) {
        WSConnectionImpl wsc = new WSConnectionImpl(context, new RequestHelper(provideRequestQueue(context)), HeaderHelper.newInstance(context));
        wsc.iAmDriving(new OnRequestDataListListener<Usuario>() {
            @Override
            public void onResponse(List<Usuario> mData) {
            }

            @Override
            public void onError(BackendError error, String message) {
            }
        }, number);

        if (DataStore.existsData(DSEnum.sms_alerta_activada, context)
                && DataStore.getDataBoolean(DSEnum.sms_alerta_activada, context)) {
            SmsManager.getDefault().sendTextMessage(String.valueOf(number), null,
                    context.getString(R.string.sms_conduciendo), null, null);
        }
    }

    /**
     * The phone's call log, newest first, each entry joined with the stored contact that holds its
     * number. A number with no contact shows the number as its name, as CallHistoryAdapter expects
     * of a number it offers to add.
     */
    public static List<ContactCallLog> getCallLog(Context context) {
        List<ContactCallLog> llamadas = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE},
                null, null, CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
            return llamadas;
        }
        while (cursor.moveToNext()) {
            // The number in the form the usuario table holds; a hidden one stays as the log has it.
            // One of 6 digits or fewer is not looked up, as the LIKE match would find it inside others.
            long checked = checkNumber(cursor.getString(0), context);
            String numero = checked != 0 ? "" + checked : cursor.getString(0);
            Usuario u = checked == 0 || numero.length() <= 6 ? new Usuario() : UsuarioTable.getByTelefono(numero, context);
            if (u.getId() != null) {
                llamadas.add(new ContactCallLog(u.getIdagenda(), u.getNombre(), numero, u.getEstado(), u.getImagen(),
                        u.getFavorito(), u.getId(), cursor.getInt(1), cursor.getLong(2), cursor.getLong(3),
                        u.getColor(), u.getNum_llamadas()));
            } else {
                llamadas.add(new ContactCallLog(0, numero, numero, 0, null, 0, 0, cursor.getInt(1),
                        cursor.getLong(2), cursor.getLong(3), 0, 0));
            }
        }
        cursor.close();
        return llamadas;
    }

    /**
     * Reads the agenda's contacts that have numbers and stores them in the usuario table, which
     * then holds exactly those contacts.
     */
    public static void getContactFromAgenda2(Context context) {
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DISPLAY_NAME, Data.STARRED, Data.PHOTO_THUMBNAIL_URI},
                Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?", new String[]{Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE},
                Data.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return;
        }
        Map<Integer, Usuario> contactos = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            Usuario u = contactos.get(id);
            if (u == null) {
                u = new Usuario();
                u.setId(id);
                u.setIdagenda(id);
                u.setNombre(cursor.getString(3));
                u.setFavorito(cursor.getInt(4));
                u.setImagen(cursor.getString(5));
                contactos.put(id, u);
            }
            String dato = cursor.getString(2);
            if (Email.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) {
                u.setEmail(dato);
            } else {
                long numero = checkNumber(dato, context);
                if (numero != 0) {
                    u.setTelefono(unir(u.getTelefono(), "" + numero));
                    u.setTelefono2(unir(u.getTelefono2(), dato));
                }
            }
        }
        cursor.close();

        List<Usuario> conTelefono = new ArrayList<>();
        for (Usuario u : contactos.values()) {
            if (u.getTelefono() != null) {
                conTelefono.add(u);
            }
        }
        UsuarioTable.updateContactos(context, conTelefono);
    }

    private static String unir(String lista, String valor) {
        return lista == null ? valor : lista + ";" + valor;
    }
}
