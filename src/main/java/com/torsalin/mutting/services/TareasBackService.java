/*
 * Runs as a long-lived background service. On creation it holds a partial wake lock, starts the
 * recurring task loop and listens for Bluetooth link changes. The loop in tratarTareas fires once
 * every timeout ms on a static Timer and posts checks to the main thread. When there is
 * connectivity, these checks reapply the saved mutting state if syncing is on, request a
 * contact-state refresh, and switch to "automatico" after an unanswered copilot warning. The
 * Bluetooth receiver toggles mutting when one of three stored devices connects or disconnects.
 * cancelarPosicionConductor and onDestroy stop the loop by cancelling the timer and setting it to
 * null.
 */
package com.torsalin.mutting.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.torsalin.mutting.R;
import com.torsalin.mutting.activities.ConfiguracionActivity;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * SERVICIO CON FUNCIONES EN SEGUNDO PLANO
 */

public class TareasBackService extends Service{

  /**
   * The timer is static and shared by every caller. tratarTareas cancels and replaces it, so only
   * one chain of runs is pending at a time. It is changed only while holding the class lock.
   */
  private static Handler mHandler;
  /**
   * A null value means the loop is stopped; the rescheduling step checks for null before queuing
   * another run.
   */
  public static Timer timeoutTimer = new Timer();
  /**
   * Delay in milliseconds between runs of the loop: 60000 ms is one minute.
   */
  public static int timeout = 60000;

  private final IBinder mBinder = new LocalBinder();

  /**
   * Keeps the CPU running with the screen off; it is acquired in onCreate and released in
   * onDestroy.
   */
  private PowerManager.WakeLock wl;

  @Override
  public void onCreate() {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
    wl.acquire();
    tratarTareas(this);

    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

    // This registration is undone in onDestroy.
    registerReceiver(bluetoothReceiver,filter);
  }

  /**
   * Método tratarTareas
   *
   * Método para tratar las tareas pendientes en background (sincro de estados, aviso de copiloto, ...)
   *
   * @param context, es el contexto de ejecución
   */

  public static synchronized void tratarTareas(final Context context){
    // Schedules one run after timeout ms. Each run posts its checks to the main thread and then
    // calls this method again while the timer is set, so the checks repeat every minute until the
    // timer is cancelled.
    Log.e("Appservice obtenerPos", "Entra en el método");
    if(timeoutTimer != null){
      timeoutTimer.cancel();
    }
    timeoutTimer = new Timer();

    // The Timer thread only schedules runs, while the checks themselves are posted here so they
    // run on the main thread.
    mHandler=new Handler(Looper.getMainLooper());

    timeoutTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Log.w("tratarTareas","RUN");
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            boolean conectividad = Utils.checkConectivity(context);
            if(conectividad){
              if( Looper.myLooper() == null) {
                Looper.prepare();
              }

              if(DataStore.existsData(DSEnum.sync_mi_estado, context) &&
                      DataStore.getDataBoolean(DSEnum.sync_mi_estado, context)){
                if(DataStore.existsData(DSEnum.mutting_activado, context) &&
                        DataStore.getDataBoolean(DSEnum.mutting_activado, context)) {
                  // These calls pass false, while the Bluetooth receiver passes true to the same
                  // methods.
                  Utils.activarMutting(context, false);
                }else{
                  Utils.desactivarMutting(context, false);
                }
              }

              long hora = System.currentTimeMillis();
              // Worked example: with the last check stored at 100000 and the current time 150000,
              // the gap is 50000, so the refresh is skipped; at 170000 the gap is 70000, so it
              // runs.
              if(!DataStore.existsData(DSEnum.timeUltCompEstados, context) ||
                      hora - DataStore.getDataLong(DSEnum.timeUltCompEstados, context) > 60000){
                // The contact update runs on its own thread so it does not block the main thread
                // that runs this runnable.
                new Thread(new Runnable() {
                  public void run() {
                  AppService.actualizaEstadosContactos(context);
                  }}).start();
              }

              // 7200000 ms is two hours; this branch fires only while a warning time is stored.
              if(DataStore.existsData(DSEnum.time_aviso_copiloto, context) &&
                      hora - DataStore.getDataLong(DSEnum.time_aviso_copiloto, context) > 7200000){
                enviarAvisoCopiloto(context);
                // If the recognition service is not running it is started; otherwise its detection
                // API is reconnected.
                if(!Utils.isMyServiceRunning(context, context.getString(R.string.service_name_api_recognition))){
                  context.startService(new Intent(context, ActividadService.class));
                }else{
                  //Desconectamos y conectamos la api de detección
                  ActividadService.initializeRecognitionApi(context);
                }
                //Si no se ha dado una respuesta en 2 horas, se cambia a automatico
                DataStore.saveData(DSEnum.configuracion_estado, "automatico", context);
                // Removing the stored time keeps this branch from firing again until a new warning
                // time is saved.
                DataStore.removeData(DSEnum.time_aviso_copiloto, context);
              }
            }
          }
        });
        // Rescheduling happens under the class lock, so a cancel from cancelarPosicionConductor or
        // onDestroy ends the chain. A runnable that was already posted still runs once.
        synchronized (TareasBackService.class) {
          if (timeoutTimer != null) {
            tratarTareas(context);
          }
        }
      }
    }, timeout);

  }

  /**
   * Cancels any pending run and sets the timer to null, so a run already in progress will not
   * schedule another.
   */
  public static synchronized void cancelarPosicionConductor(Context context){

    if(timeoutTimer != null){
      timeoutTimer.cancel();
    }
    timeoutTimer = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system recreates the service after killing it.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy(){
    // Releases the wake lock taken in onCreate and stops the loop under the same lock that the
    // rescheduling step uses.
    wl.release();
    synchronized (TareasBackService.class) {
      if(timeoutTimer != null){
        timeoutTimer.cancel();
      }
      timeoutTimer = null;
    }
    stopForeground(true);
    if(bluetoothReceiver != null){
      unregisterReceiver(bluetoothReceiver);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Lets a component bound in the same process reach the service instance through getService.
   */
  public class LocalBinder extends Binder {
    TareasBackService getService() {
      return TareasBackService.this;
    }
  }

  public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("*** BLUETOOTH ***", "BluetoothReceiver is calling");
      if(Looper.myLooper() == null){
        Looper.prepare();
      }

      Bundle extras = intent.getExtras();
      // Bluetooth events are ignored unless the intent has extras and the BT_service_activo flag
      // is stored and set to true.
      if (extras != null && DataStore.existsData(DSEnum.BT_service_activo, context) &&
              DataStore.getDataBoolean(DSEnum.BT_service_activo, context)) {

        String action = intent.getAction();

        if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
          BluetoothDevice device = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);
          Log.d("RECEIVE", device.getAddress());

          // The device address is compared, ignoring case, with entry [1] of each of the three
          // stored device slots (0, 1 and 2); a match in any slot turns mutting on.
          if (DataStore.getBluetoothDevice(context, 0)[1].equalsIgnoreCase(device.getAddress())
                  || DataStore.getBluetoothDevice(context, 1)[1].equalsIgnoreCase(device.getAddress())
                  || DataStore.getBluetoothDevice(context, 2)[1].equalsIgnoreCase(device.getAddress())) {

            Utils.activarMutting(context, true);
          }

        } else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED") || action.equals("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED")) {
          BluetoothDevice device = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);
          Log.d("RECEIVE", device.getAddress());

          if (DataStore.getBluetoothDevice(context, 0)[1].equalsIgnoreCase(device.getAddress())
                  || DataStore.getBluetoothDevice(context, 1)[1].equalsIgnoreCase(device.getAddress())
                  || DataStore.getBluetoothDevice(context, 2)[1].equalsIgnoreCase(device.getAddress())) {

            // A disconnect, or a requested disconnect, of any stored device turns mutting off.
            Utils.desactivarMutting(context, true);
          }
        }
      }
    }
  };

  /**
   * Posts the copilot warning with notification id 0. That is the same id the push-message service
   * uses in this app, so any of these notifications replaces the one shown before it.
   */
  public static void enviarAvisoCopiloto(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    Intent notificationIntent = new Intent( context, ConfiguracionActivity.class);

    // use System.currentTimeMillis() to have a unique ID for the pending intent
    PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, 0);

    // build notification
    Notification n  = new Notification.Builder(context)
            .setContentTitle(context.getString(R.string.aviso_copiloto_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pIntent)
            .setPriority(Notification.PRIORITY_MAX)
            .setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.aviso_copiloto_texto)))
            .setAutoCancel(true).build();

    notificationManager.notify(0, n);
  }

}
