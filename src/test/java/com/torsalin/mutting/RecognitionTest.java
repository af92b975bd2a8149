/*
 * Tests activity recognition by handing ActivityRecognitionResult intents straight to
 * ActivityRecognizedService and then reading the Dato records in DatoTable, the mutting_activado
 * flag and the status the backend holds. The recognize helper runs the service synchronously, so
 * each record count or state can be asserted right after it returns. drovePreviously seeds one
 * backdated driving record, which lets a test reach the time rules. Other tests may use the static
 * ActividadService.mApiClient, so the first test resets it.
 */
package com.torsalin.mutting;

import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.torsalin.mutting.bd.DatoTable;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Dato;
import com.torsalin.mutting.services.ActividadService;
import com.torsalin.mutting.services.ActivityRecognizedService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RecognitionTest extends AppTest {

    private static final String PHONE = "699000000";

    /** Google Play services hands a result to the service: type, confidence, type, confidence... */
    private void recognize(int... typesAndConfidences) {
        // Builds one DetectedActivity from each pair of type and confidence; an odd number of
        // arguments throws at the last type.
        List<DetectedActivity> activities = new ArrayList<>();
        for (int i = 0; i < typesAndConfidences.length; i += 2) {
            activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
        }
        // The result is stamped with the current wall-clock time and elapsed realtime, and it
        // travels as a Parcelable extra of an intent aimed at ActivityRecognizedService.
        Intent intent = new Intent(app, ActivityRecognizedService.class).putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(activities, System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // handleIntent runs the service's work on this thread, so the records are already written
        // when recognize returns.
        Robolectric.buildIntentService(ActivityRecognizedService.class, intent).create().handleIntent();
    }

    private String lastEstado() {
        return DatoTable.getLast(app).getEstado();
    }

    private int stored() {
        return DatoTable.getAll(app).size();
    }

    /** Leaves a single driving record made that many minutes ago. */
    private void drovePreviously(int minutesAgo) {
        // Every record is deleted first, so the inserted row is both the last record and the only
        // one.
        DatoTable.eliminarTodas(app);
        Dato driving = new Dato();
        driving.setVehicle(90);
        driving.setEstado("conduciendo");
        driving.setCreated_at(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        DatoTable.insert(app, driving);
    }

    @Test
    public void automaticModeTurnsVehicleResultIntoDrivingState() throws Exception {
        login(PHONE);
        ServiceController<ActividadService> controller = Robolectric.buildService(ActividadService.class).create();
        try {
            // Creating the service has set the static client, and connecting again and then
            // destroying the service must not throw.
            assertNotNull(ActividadService.mApiClient);
            // Asked to connect again, as the settings screen does, then destroyed while connecting
            ActividadService.initializeRecognitionApi(app);
            controller.destroy();
        } finally {
            // The static client is cleared even if an assertion fails, so later tests do not see
            // it.
            ActividadService.mApiClient = null;
        }

        // IN_VEHICLE 80 with STILL 15 gives "conduciendo", keeps 80 as the vehicle confidence,
        // turns mutting on and sends the status to the backend.
        recognize(DetectedActivity.IN_VEHICLE, 80, DetectedActivity.STILL, 15);
        Dato dato = DatoTable.getLast(app);
        assertEquals("conduciendo", dato.getEstado());
        assertEquals(80, (int) dato.getVehicle());
        assertTrue(DataStore.getDataBoolean(DSEnum.mutting_activado, app));
        waitFor(() -> "conduciendo".equals(server.status(PHONE)));
    }

    @Test
    public void recognitionRulesPickStateAndResendEveryThreeMinutes() throws Exception {
        // IN_VEHICLE 74 stores nothing, while 75 is enough even next to ON_FOOT 60.
        recognize(DetectedActivity.IN_VEHICLE, 74);
        assertEquals(0, stored());
        recognize(DetectedActivity.IN_VEHICLE, 75, DetectedActivity.ON_FOOT, 60);
        assertEquals("conduciendo", lastEstado());
        assertTrue(DataStore.getDataBoolean(DSEnum.mutting_activado, app));
        // ON_FOOT 30 gives "disponible" and turns mutting off; neither WALKING 30 nor WALKING 29
        // adds a record.
        recognize(DetectedActivity.ON_FOOT, 30);
        assertEquals("disponible", lastEstado());
        assertFalse(DataStore.getDataBoolean(DSEnum.mutting_activado, app));
        recognize(DetectedActivity.WALKING, 30);
        assertEquals(2, stored());
        recognize(DetectedActivity.WALKING, 29);
        assertEquals(2, stored());

        // Still only: driving ends four minutes after the last driving record, not before.
        drovePreviously(2);
        // STILL 100 with a driving record 2 minutes old keeps "conduciendo", while the same result
        // after a 5-minute-old record gives "disponible".
        recognize(DetectedActivity.STILL, 100);
        assertEquals("conduciendo", lastEstado());
        drovePreviously(5);
        recognize(DetectedActivity.STILL, 100);
        assertEquals("disponible", lastEstado());

        // Unchanged state: sent again only once the last send is over three minutes old.
        login(PHONE);
        DataStore.saveData(DSEnum.mutting_activado, true, app);
        DataStore.saveData(DSEnum.sync_mi_estado, false, app);
        // The last send was 170 s ago, under the 180 s limit, so the unchanged driving state is
        // not sent again and sync_mi_estado stays false.
        DataStore.saveData(DSEnum.time_api_activity_recognition, System.currentTimeMillis() - 170000L, app);
        recognize(DetectedActivity.IN_VEHICLE, 90);
        assertFalse(DataStore.getDataBoolean(DSEnum.sync_mi_estado, app));
        // At 181 s the same result is sent, and the backend then shows "conduciendo".
        DataStore.saveData(DSEnum.time_api_activity_recognition, System.currentTimeMillis() - 181000L, app);
        recognize(DetectedActivity.IN_VEHICLE, 90);
        waitFor(() -> "conduciendo".equals(server.status(PHONE)));
    }
}
