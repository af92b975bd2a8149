/*
 * Keeps the CPU awake with a partial wake lock for as long as the service lives, and drives Google
 * Play services activity recognition through one static GoogleApiClient. onCreate clears the
 * client and calls initializeRecognitionApi, which builds the client and its listeners and then
 * connects. Once connected, the client asks for an activity sample every 60 seconds, sent through
 * a PendingIntent to ActivityRecognizedService. onDestroy removes those updates using an equal
 * PendingIntent, disconnects, unregisters the same listener objects and clears the static fields,
 * so a later onCreate starts from nothing.
 */
package com.torsalin.mutting.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsalin.mutting.utils.ToastMessages;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class ActividadService extends Service {

    /**
     * The listeners are kept in static fields so that onDestroy can unregister the exact objects
     * that were registered on the client.
     */
    private static GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    /**
     * This client is public and static, so code outside the service can reuse or reconnect it;
     * null means no client has been built yet.
     */
    public static GoogleApiClient mApiClient;
    private static ActividadService self;
    private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private Context context;

    public ActividadService() {}

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; it is held from here
        // until onDestroy releases it.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        wl.acquire();

        context = getApplicationContext();

        // Setting the client to null here makes initializeRecognitionApi build a new client and
        // new listeners for this instance, rather than reusing ones bound to an earlier context.
        self = this;
        mApiClient = null;
        ToastMessages.showToastInUiThread(context, "onCreate ActividadService Recognition");
        initializeRecognitionApi(context);
    }

    /**
     * Builds the client only while mApiClient is null; later calls skip straight to the connect
     * check. It is static so other code can start recognition with just a Context.
     */
    public static void initializeRecognitionApi(final Context context){

        if (ActividadService.mApiClient == null){

            connectionCallbacks = null;
            connectionFailedListener = null;

            connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle connectionHint) {
                    // Al conectar, se piden actualizaciones de actividad cada 60 s
                    // entregadas a ActivityRecognizedService
                    Intent intent = new Intent(context, ActivityRecognizedService.class);
                    ToastMessages.showToastInUiThread(context, "onConnected ActividadService Recognition");
                    // Request code 0, FLAG_UPDATE_CURRENT and the same target class make this
                    // PendingIntent equal to the one built in onDestroy, which is what lets
                    // removeActivityUpdates find and cancel this request.
                    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // 60000 ms is the requested interval between activity samples, that is, one
                    // per minute.
                    ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                            mApiClient,
                            60000,
                            pendingIntent
                    );

                }

                // A suspended connection gets no handling here.
                @Override
                public void onConnectionSuspended(int i) {

                }
            };

            connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    ToastMessages.showToastInUiThread(context, "onConnectionFailed ActividadService Recognition");
                }
            };

            mApiClient = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }

        // Calling connect only when the client is neither connected nor connecting avoids starting
        // a second connection attempt on the same client.
        if(!mApiClient.isConnected() && !mApiClient.isConnecting()){
            mApiClient.connect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Debemos mantener el servicio en ejecución
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        wl.release();
        // Cleanup runs only when the client is live or connecting; a client in any other state
        // keeps its static references.
        if(mApiClient != null && (mApiClient.isConnected() || mApiClient.isConnecting())){
            ToastMessages.showToastInUiThread(context, "onDestroy ActividadService");
            Intent intent = new Intent( context,ActivityRecognizedService.class );
            PendingIntent pendingIntent = PendingIntent.getService( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
            // Updates can only be removed once connected; a client still connecting has none.
            if (mApiClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                        mApiClient,
                        pendingIntent
                );
            }
            mApiClient.disconnect();
            // Unregistering before clearing the fields stops the old callbacks from firing on a
            // client the service has dropped.
            mApiClient.unregisterConnectionCallbacks(connectionCallbacks);
            mApiClient.unregisterConnectionFailedListener(connectionFailedListener);
            mApiClient = null;
            connectionFailedListener = null;
            connectionCallbacks = null;
        }
        // The argument true also removes any foreground notification the service may have posted.
        stopForeground(true);
        self = null;
    }

    private final IBinder mBinder = new LocalBinder();
    private PowerManager.WakeLock wl;

    /**
     * Returns the service instance itself, so only clients in the same process can use it
     * directly.
     */
    public class LocalBinder extends Binder {
        ActividadService getService() {
            // Return this instance so clients can call public methods
            return ActividadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
