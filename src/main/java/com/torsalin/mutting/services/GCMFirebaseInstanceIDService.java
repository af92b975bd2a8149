/*
 * When Firebase issues or refreshes this device's token, the token is sent to the backend through
 * WSConnectionImpl.addDeviceId. Only a successful response stores the token under N_deviceId and
 * today's date, formatted "yyyy-MM-dd", under fechaUltCompRegistroNotif. On error nothing is
 * stored, so those keys keep the values from the last successful registration.
 */
package com.torsalin.mutting.services;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.request.BackendError;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.request.OnRequestDataListener;
import com.torsalin.mutting.request.RequestHelper;
import com.torsalin.mutting.request.WSConnectionImpl;
import com.torsalin.mutting.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCMFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String LOGTAG = "MUTTING";

    // Sobrecarga del método que se llama cuando se actualiza el token o cuando
    // éste se genera por primera vez
    @Override
    public void onTokenRefresh() {

        final Context context = getApplicationContext();
        // Obtenemos el token del dispositivo en Firebase
        final String deviceId = FirebaseInstanceId.getInstance().getToken();

        Log.d(LOGTAG, "Token actualizado");

        // The token is passed on as it is; nothing here checks it before the request.
        notificationRegister(deviceId, context);
    }

    private void notificationRegister ( final String identifier, final Context context ) {

        // With a null context no request is made and nothing is stored.
        if ( context != null ) {
            // Se llama al servicio web
            WSConnectionImpl wsc = new WSConnectionImpl(context, new RequestHelper( Utils.provideRequestQueue( context ) ), HeaderHelper.newInstance( context ) );

            wsc.addDeviceId(new OnRequestDataListener<Usuario>() {
                @Override
                public void onResponse(Usuario resource) {
                    // Se guarda el identificador de dispositivo
                    DataStore.saveData     ( DSEnum.N_deviceId, identifier, context );
                    // The date is kept as "yyyy-MM-dd" text, so any reader must parse the same
                    // pattern.
                    DataStore.saveData     ( DSEnum.fechaUltCompRegistroNotif, Utils.getFechaActual("yyyy-MM-dd"), context );
                }

                @Override
                public void onError(BackendError error, String errorMsg) {
                    // An error changes nothing in DataStore; only a Looper is prepared on threads
                    // that lack one.
                    if(Looper.myLooper() == null)
                        Looper.prepare();
                }
            }, identifier);
        }
    }
}
