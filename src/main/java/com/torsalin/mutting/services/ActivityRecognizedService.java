/*
 * Receives activity recognition results as intents on the IntentService worker thread and turns
 * each result into a Dato that holds one confidence value per activity type. It then sets a
 * recognised state, either "conduciendo" or "disponible", or "otro" when no rule applies. That
 * state is compared with the stored mutting_activado flag, with the newest row in DatoTable and
 * with the time of the last send kept in DataStore. Determined states are written to DatoTable.
 * When the state changes, or after 3 minutes without a send, Utils.activarMutting or
 * desactivarMutting is called.
 */
package com.torsalin.mutting.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.torsalin.mutting.bd.DatoTable;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Dato;
import com.torsalin.mutting.utils.ToastMessages;
import com.torsalin.mutting.utils.Utils;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A service that processes activity recognition results
 *
 */
public class ActivityRecognizedService extends IntentService {


    /**
     * The system builds IntentService subclasses through this no-argument constructor; the string
     * only names the worker thread.
     */
    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    public ActivityRecognizedService (String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        // Intents that carry no recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Get the list of the probable activities associated with the current state of the
            // device. Each activity is associated with a confidence level, which is an int between
            // 0 and 100.
            handleDetectedActivities( result.getProbableActivities() );
        }
    }

    /**
     * Each known activity type writes its confidence into the matching Dato setter and adds " ;;
     * Type: n" to the toast text; types not listed fall to default and are dropped. For example,
     * [IN_VEHICLE 80, STILL 20] gives " ;; In Vehicle: 80 ;; Still: 20". An empty list produces no
     * toast and no analysis.
     */
    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
        String action = "";
        Dato d = new Dato();
        if (probableActivities.size() > 0) {
            for (DetectedActivity activity : probableActivities) {
                switch (activity.getType()) {
                    case DetectedActivity.IN_VEHICLE: {
                        d.setVehicle(activity.getConfidence());
                        Log.e("ActivityRecogition", "In Vehicle: " + activity.getConfidence());
                        action += " ;; In Vehicle: " + activity.getConfidence();
                        break;
                    }
                    case DetectedActivity.ON_BICYCLE: {
                        d.setBicycle(activity.getConfidence());
                        Log.e("ActivityRecogition", "On Bicycle: " + activity.getConfidence());
                        action += " ;; On Bicycle: " + activity.getConfidence();
                        break;
                    }
                    case DetectedActivity.ON_FOOT: {
                        d.setFoot(activity.getConfidence());
                        Log.e("ActivityRecogition", "On Foot: " + activity.getConfidence());
                        action += " ;; On Foot: " + activity.getConfidence();
                        break;
                    }
                    case DetectedActivity.RUNNING: {
                        d.setRunning(activity.getConfidence());
                        Log.e("ActivityRecogition", "Running: " + activity.getConfidence());
                        action += " ;; Running: " + activity.getConfidence();
                        break;
                    }
                    case DetectedActivity.STILL: {
                        d.setStill(activity.getConfidence());
                        Log.e("ActivityRecogition", "Still: " + activity.getConfidence());
                        action += " ;; Still: " + activity.getConfidence();
                        break;
                    }
                    case DetectedActivity.WALKING: {
                        d.setWalking(activity.getConfidence());
                        Log.e("ActivityRecogition", "Walking: " + activity.getConfidence());
                        action += " ;; Walking: " + activity.getConfidence();
                        break;
                    }
                    case DetectedActivity.TILTING: {
                        d.setTilting(activity.getConfidence());
                        Log.e("ActivityRecogition", "Tilting: " + activity.getConfidence());
                        action += " ;; TILTING: " + activity.getConfidence();
                        break;
                    }
                    case DetectedActivity.UNKNOWN: {
                        d.setUnknown(activity.getConfidence());
                        action += " ;; Unknown: " + activity.getConfidence();
                        Log.e("ActivityRecogition", "Unknown: " + activity.getConfidence());
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
            ToastMessages.showToastInUiThread(getBaseContext(), action);
            analizarDato(d);
        }
    }

    /**
     * Works on the filled Dato and decides whether to save it and whether to send a state change.
     */
    private void analizarDato(Dato d){
        try{
            String estado_actual = "disponible";
            boolean guardar_dato = false;
            boolean enviar_dato = false;
            // The current state is "conduciendo" only when mutting_activado is stored and true; a
            // missing key counts as "disponible".
            if(DataStore.existsData(DSEnum.mutting_activado, this) && DataStore.getDataBoolean(DSEnum.mutting_activado, this)){
                estado_actual = "conduciendo";
            }

            String estado_api_recognition = "otro";
            Dato lastdato = DatoTable.getLast(getBaseContext());
            // This default stands in when the last row has no usable timestamp, so such a row
            // counts as older than the 4-minute limit below.
            long tiempo_transcurrido = 999999999;
            long time_actual = System.currentTimeMillis();
            String created_at = Utils.getCurrentTimeStamp();

            if(lastdato != null && lastdato.getId() != null && lastdato.getId() > 0 &&
                    lastdato.getCreated_at() != null && !lastdato.getCreated_at().equals("")){
                // The pattern must match the created_at text stored with each row. A parse failure
                // throws and is caught at the end, so nothing is saved or sent.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(lastdato.getCreated_at());
                tiempo_transcurrido = time_actual - date.getTime();
            }
            // The rules apply in this order: vehicle at 75 or above, then foot or walking at 30 or
            // above, then the 4-minute timeout. Example: vehicle 60 and foot 35 give "disponible".
            // Vehicle 50 and still 50, with a last row of vehicle 80 written 300000 ms ago (at
            // least 240000), also give "disponible".
            if(d.getVehicle() != null && d.getVehicle() >= 75){
                estado_api_recognition = "conduciendo";
                ToastMessages.showToastInUiThread(getBaseContext(), "Vehicle >= 75");
            }else {
                if ((d.getFoot() != null && d.getFoot() >= 30) ||
                        (d.getWalking() != null && d.getWalking() >= 30)) {
                    estado_api_recognition = "disponible";
                    ToastMessages.showToastInUiThread(getBaseContext(), "Foot o walking >= 30");
                }else {
                    //si el último dato fue de conducción (>= 75%) y han pasado al menos 4 min, se pasa a disponible
                    if (lastdato != null && lastdato.getId() != null && lastdato.getId() > 0 &&
                            lastdato.getVehicle() != null && lastdato.getVehicle() >= 75 &&
                            tiempo_transcurrido >= 240000L) {
                        ToastMessages.showToastInUiThread(getBaseContext(), "tiempo transcurrido más de 4 min: " + tiempo_transcurrido);
                        estado_api_recognition = "disponible";
                    }
                }
            }

            // Only a determined state is stored; "otro" leaves DatoTable untouched.
            if(estado_api_recognition.equals("disponible") || estado_api_recognition.equals("conduciendo")){
                guardar_dato = true;
            }

            //si el estado actual de mutting no es el mismo que el estado_api_recognition entonces enviar el dato
            if(!estado_api_recognition.equals("otro") && !estado_api_recognition.equals(estado_actual)){
                enviar_dato = true;
            }

            //si han pasado al menos 3 min desde el ultimo envío de estado, se envía de nuevo
            if(!DataStore.existsData(DSEnum.time_api_activity_recognition,getBaseContext()) ||
                    (time_actual - DataStore.getDataLong(DSEnum.time_api_activity_recognition,getBaseContext())) >= 180000L){
                enviar_dato = true;
            }

            if(guardar_dato){
                //si el estado api_recognition actual es diferente al ultimo estado en BD eliminar todos los datos de BD
                if(lastdato != null && !estado_api_recognition.equals(lastdato.getEstado())){
                    DatoTable.eliminarTodas(getBaseContext());
                }
                d.setEstado(estado_api_recognition);
                d.setCreated_at(created_at);
                DatoTable.insert(getBaseContext(), d);
            }

            if(enviar_dato){
                // The send time is saved before the mutting call, so the 3-minute window is
                // measured from this send.
                DataStore.saveData( DSEnum.time_api_activity_recognition, time_actual, getBaseContext() );
                String estado_final = estado_actual;
                // A stored state takes priority; otherwise the current mutting state is sent
                // unchanged.
                if(guardar_dato){
                    estado_final = d.getEstado();
                }
                ToastMessages.showToastInUiThread(getBaseContext(), "Envío: " + estado_final);
                // "disponible" turns mutting off; any other final value, that is "conduciendo",
                // turns it on.
                if(estado_final.equals("disponible")){
                    Utils.desactivarMutting(getBaseContext(), false);
                }else{
                    Utils.activarMutting(getBaseContext(), false);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
