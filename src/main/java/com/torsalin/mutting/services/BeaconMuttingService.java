/*
 * Holds a partial wake lock and uses the jaalee BeaconManager to watch for beacons with
 * Utils.BEACON_UUID. Entering that region turns mutting on and leaving it turns mutting off.
 * Ranging runs first, and the first discovery connects again to start region monitoring, guarded
 * by flag_connect. tareasBack reruns seteaBeacon on the main thread every timeout milliseconds,
 * and each run replaces the manager, so a change to beacon_activado takes effect on the next
 * cycle. onDestroy stops that cycle and the scanning, and the static fields are shared by the
 * static helpers, the timer task and the SDK callbacks.
 */
package com.torsalin.mutting.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.utils.Utils;
import com.jaalee.sdk.BeaconManager;
import com.jaalee.sdk.MonitoringListener;
import com.jaalee.sdk.RangingListener;
import com.jaalee.sdk.Region;
import com.jaalee.sdk.ServiceReadyCallback;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconMuttingService extends Service {

    private PowerManager.WakeLock wl;
    private static BeaconManager beaconManager;
    private static NotificationManager notificationManager;
    /**
     * Delay in milliseconds between reconfiguration cycles; 20000 gives one seteaBeacon run every
     * 20 seconds.
     */
    public static int timeout = 20000;
    public static Timer timeoutTimer = new Timer();
    /**
     * Set on the first ranging discovery, so that monitoring is started only once per manager
     * until stopBeacon clears it.
     */
    private static boolean flag_connect = false;
    private static Region region;

    private static Handler mHandler;
    private static final int NOTIFICATION_ID = 123;

    public BeaconMuttingService() {}

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        wl.acquire();
        tareasBack(this);

        seteaBeacon(this);
    }

    /**
     * Runs directly from onCreate and then on the main thread each time the tareasBack timer
     * fires.
     */
    public static void seteaBeacon(final Context context){
        // Acts only when beacon_activado is stored and true. Otherwise it stops current ranging
        // and monitoring. Each call stops and disconnects the previous BeaconManager, then replaces
        // it and the region.
        if(DataStore.existsData(DSEnum.beacon_activado,context) && DataStore.getDataBoolean(DSEnum.beacon_activado,context)) {
            // Only the UUID is given; major and minor are passed as null.
            region = new Region(
                    "regionId",
                    Utils.BEACON_UUID,
                    null, null);

            notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // Only one manager scans; stopBeacon also clears flag_connect, so the new manager
            // starts monitoring again.
            if (beaconManager != null) {
                stopBeacon();
                beaconManager.disconnect();
            }
            beaconManager = new BeaconManager(context);

            // Sets a 2-second background scan period.
            beaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(2), 20);

            beaconManager.setMonitoringListener(new MonitoringListener() {
                @Override
                public void onEnteredRegion(Region region) {
                    // The service activates mutting only when it is not already on, and
                    // onExitedRegion deactivates only when it is on, so repeated region events do
                    // not repeat the call.
                    if(!DataStore.existsData(DSEnum.mutting_activado, context) || !DataStore.getDataBoolean(DSEnum.mutting_activado, context)){
                        Utils.activarMutting(context, true);
                    }
                    if(Looper.myLooper() == null)
                        Looper.prepare();
                }

                @Override
                public void onExitedRegion(Region region) {
                    if(DataStore.existsData(DSEnum.mutting_activado, context) && DataStore.getDataBoolean(DSEnum.mutting_activado, context)){
                        Utils.desactivarMutting(context, true);
                    }
                    if(Looper.myLooper() == null)
                        Looper.prepare();
                }
            });

            region = new Region(
                    "regionId",
                    Utils.BEACON_UUID, null, null);

            // The first connect starts ranging once the SDK service is ready; monitoring is
            // started later, from the ranging listener.
            beaconManager.connect(new ServiceReadyCallback() {
                @Override
                public void onServiceReady() {
                    try {
                        beaconManager.startRangingAndDiscoverDevice(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });

            //al descubrir beacons, conecta una sola vez e inicia el monitoreo de la región
            beaconManager.setRangingListener(new RangingListener() {
                @Override
                public void onBeaconsDiscovered(Region region, List beacons) {
                    // Only the first discovery reaches this point; later discoveries do nothing
                    // until flag_connect is cleared.
                    if(!flag_connect){
                        flag_connect = true;
                        beaconManager.connect(new ServiceReadyCallback() {
                            @Override
                            public void onServiceReady() {
                                try {
                                    BeaconMuttingService.region = new Region(
                                            "regionId",
                                            Utils.BEACON_UUID, null, null);
                                    beaconManager.startMonitoring(BeaconMuttingService.region);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }else{
            stopBeacon();
        }
    }

    /**
     * Stops ranging and monitoring for the current region and clears flag_connect, so the next
     * manager built by seteaBeacon starts monitoring again.
     */
    public static void stopBeacon(){
        try {
            if(beaconManager != null){
                if(region == null){
                    new Region(
                            "regionId",
                            Utils.BEACON_UUID, null, null);
                }
                beaconManager.stopRanging(region);
                beaconManager.stopMonitoring(region);
                flag_connect = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any earlier timer and schedules one task for timeout milliseconds later. That task
     * posts seteaBeacon and then calls this method again, which chains the runs into a cycle: with
     * timeout 20000, onCreate configures at t=0 and then again at 20 s, 40 s, and so on. The
     * method is synchronized with the block in onDestroy.
     */
    public static synchronized void tareasBack(final Context context) {
        if(timeoutTimer != null){
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        // The handler is bound to the main looper, so seteaBeacon runs on the main thread rather
        // than on the Timer thread.
        mHandler = new Handler(Looper.getMainLooper());
        timeoutTimer.schedule( new TimerTask() {
            @Override
            public void run() {
                Log.w("tareasBack", "RUN");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        seteaBeacon(context);
                    }
                });
                // Cancels the Timer running this task; the task still completes and the new Timer
                // takes over. After onDestroy the timer is null and no new cycle starts.
                synchronized (BeaconMuttingService.class) {
                    if (timeoutTimer != null) {
                        tareasBack(context);
                    }
                }
            }
        }, timeout);

    }

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        BeaconMuttingService getService() {
            // Return this instance so clients can call public methods
            return BeaconMuttingService.this;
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
        // The timer is cleared under the class lock so that a task already running sees null and
        // does not schedule another cycle.
        synchronized (BeaconMuttingService.class) {
            if(timeoutTimer != null){
                timeoutTimer.cancel();
            }
            timeoutTimer = null;
        }
        stopForeground(true);
        stopBeacon();
        flag_connect = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


}
