/*
 * Acts as a sticky service with no work of its own, while its static helpers do the contact work.
 * One helper reloads contacts from the address book; the other asks the backend for the mutting
 * status of stored contacts and saves the answers. Each helper is guarded by its own static flag
 * against a second concurrent run. Both announce completion with a _CONTACTOS_ACTUALIZADOS
 * broadcast.
 */
package com.torsalin.mutting.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.request.BackendError;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.request.OnRequestDataListListener;
import com.torsalin.mutting.request.RequestHelper;
import com.torsalin.mutting.request.WSConnectionImpl;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;

import java.util.List;
import java.util.Timer;

public class AppService extends Service {

    /**
     * While true, these flags make the matching helper return without doing anything.
     */
    public static boolean actualizando_agenda = false;
    public static boolean actualizando_estados = false;
    public static Timer timeoutTimer = new Timer();

    public AppService() {}

    @Override
    public void onCreate() {
    }

    public static void initializeGpsLocation(boolean ACTIVAR_GPS, final Context context){
    }

    /**
     * The flag is set and cleared around a synchronous call, so it only blocks re-entry during
     * that call. The broadcast goes out after the reload finishes.
     */
    public static void getContactosFromAgenda(final Context context){
        if(!actualizando_agenda) {
            actualizando_agenda = true;
            Utils.getContactFromAgenda2(context);
            actualizando_agenda = false;

            Intent bcintent = new Intent();
            bcintent.setAction(Utils._CONTACTOS_ACTUALIZADOS);
            context.sendBroadcast(bcintent);
        }

    }

    public static void actualizaEstadosContactos(final Context context) {
        // Skipped while a status request is still pending, or while Utils.is_background is set.
        if(!actualizando_estados && !Utils.is_background) {
            actualizando_estados = true;
            ToastMessages.showToastInUiThread(context, "Actualiza datos de contacto");

            List<Usuario> contactos = UsuarioTable.getForCheckStatus(context);
            // If no contacts need checking, the address book is reloaded and the query is run once
            // more before the request is sent.
            if(contactos == null || contactos.size() <= 0) {
                Utils.getContactFromAgenda2(context);
                contactos = UsuarioTable.getForCheckStatus(context);
            }

            WSConnectionImpl wsc = new WSConnectionImpl(context, new RequestHelper(Utils.provideRequestQueue(context)), HeaderHelper.newInstance(context));
            // The flag is cleared only in these callbacks, so it stays set until the backend
            // answers or fails.
            wsc.checkMuttingStatus(new OnRequestDataListListener<Usuario>() {

                @Override
                public void onResponse(List<Usuario> lstContactos) {
                    ToastMessages.showToastInUiThread(context, "Response de actualizaEstadosContactos");
                    AppService.actualizando_estados = false;
                    long time = System.currentTimeMillis();
                    // timeUltCompEstados records the time of the last successful status check; it
                    // is not updated on error.
                    DataStore.saveData(DSEnum.timeUltCompEstados, time, context);
                    UsuarioTable.updateEstadoContactos(context, lstContactos);

                    Intent bcintent = new Intent();
                    bcintent.setAction(Utils._CONTACTOS_ACTUALIZADOS);
                    context.sendBroadcast(bcintent);
                }

                @Override
                public void onError(BackendError error, String errorMsg) {
                    AppService.actualizando_estados = false;
                }
            }, contactos);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        AppService getService() {
            // Return this instance so clients can call public methods
            return AppService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

}
