/*
 * Checks each way mutting is switched: the manual screen's image, a bluetooth device picked from
 * the list, the background service's receiver, beacon region events, the end of copilot mode, and
 * resending an own state that was never synced. waitForState checks the local mutting flag at
 * once. It then waits until the backend reports the matching status for the test phone and
 * sync_mi_estado has been cleared. stopTimers runs after each test to restore the background
 * timeout and cancel the timers, so none of them run into the next test.
 */
package com.torsalin.mutting;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.jaalee.sdk.BeaconManager;
import com.jaalee.sdk.Region;
import com.torsalin.mutting.activities.BluetoothDevicesActivity;
import com.torsalin.mutting.activities.ConfiguracionManualActivity;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.services.ActividadService;
import com.torsalin.mutting.services.BeaconMuttingService;
import com.torsalin.mutting.services.TareasBackService;
import com.torsalin.mutting.utils.BluetoothTools;
import com.torsalin.mutting.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModesTest extends AppTest {

    /**
     * Every test logs in with this phone, and waitForState reads its status from the backend.
     */
    private static final String PHONE = "699000000";
    private static final String CAR = "00:11:22:33:44:55";

    @After
    public void stopTimers() {
        // Some tests lower the timeout to 10; it is put back to 60000 here, and the position and
        // beacon timers are cancelled.
        TareasBackService.timeout = 60000;
        TareasBackService.cancelarPosicionConductor(app);
        if (BeaconMuttingService.timeoutTimer != null) {
            BeaconMuttingService.timeoutTimer.cancel();
        }
    }

    private boolean muttingOn() {
        return DataStore.getDataBoolean(DSEnum.mutting_activado, app);
    }

    /** Mutting flag and backend status agree, and the backend has taken the state. */
    private void waitForState(boolean on) throws InterruptedException {
        assertEquals(on, muttingOn());
        // A true flag must match "conduciendo" and a false one "disponible"; a cleared
        // sync_mi_estado means nothing is left to send.
        String status = on ? "conduciendo" : "disponible";
        waitFor(() -> status.equals(server.status(PHONE)) && !DataStore.getDataBoolean(DSEnum.sync_mi_estado, app));
    }

    /**
     * Builds an ACL broadcast that carries the device for that MAC address.
     */
    private Intent acl(String action, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void manualModeImageTogglesMutting() throws Exception {
        login(PHONE);
        ConfiguracionManualActivity screen = Robolectric.buildActivity(ConfiguracionManualActivity.class).setup().get();

        // Each click on the image flips mutting, first on and then off.
        screen.findViewById(R.id.ivEstado).performClick();
        waitForState(true);
        screen.findViewById(R.id.ivEstado).performClick();
        waitForState(false);
    }

    @Test
    public void pickedBluetoothDeviceSwitchesMuttingOnConnectAndDisconnect() throws Exception {
        login(PHONE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The app keeps the adapter it met first; Robolectric makes a new one for each test.
        Field cached = BluetoothTools.class.getDeclaredField("mBluetoothAdapter");
        cached.setAccessible(true);
        cached.set(null, adapter);
        BluetoothDevice car = adapter.getRemoteDevice(CAR);
        shadowOf(car).setName("Coche");
        // There are two bonded devices, so the list has two rows; their order is not fixed, so the
        // car's row is found by the MAC in its text.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car, adapter.getRemoteDevice("66:77:88:99:AA:BB"))));

        BluetoothDevicesActivity screen = Robolectric.buildActivity(BluetoothDevicesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvDispositivos);
        assertEquals(2, list.getAdapter().getCount());
        int carRow = ((String) list.getAdapter().getItem(0)).contains(CAR) ? 0 : 1;
        list.performItemClick(list.getChildAt(carRow), carRow, carRow);
        ((Button) screen.findViewById(R.id.bGuardar)).performClick();
        // After saving, slot 0 holds the car's MAC and slot 1 "empty", the mode becomes
        // "bluetooth" and the bluetooth service flag is set.
        assertEquals(CAR, DataStore.getBluetoothDevice(app, 0)[1]);
        assertEquals("empty", DataStore.getBluetoothDevice(app, 1)[1]);
        assertEquals("bluetooth", DataStore.getDataString(DSEnum.configuracion_estado, app));
        assertTrue(DataStore.getDataBoolean(DSEnum.BT_service_activo, app));

        // Connecting the other bonded device leaves mutting_activado unset; only the saved car
        // turns mutting on, and its disconnection turns it off again.
        app.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, "66:77:88:99:AA:BB"));
        idle();
        assertFalse(DataStore.existsData(DSEnum.mutting_activado, app));
        app.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR));
        idle();
        waitForState(true);
        app.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR));
        idle();
        waitForState(false);
    }

    @Test
    public void backgroundServiceReceiverSwitchesMuttingForStoredDevice() throws Exception {
        login(PHONE);
        // The car is stored directly in slot 2, with no screen involved, before the service is
        // created.
        DataStore.setBluetoothDevice(app, "Coche", CAR, 2);
        DataStore.saveData(DSEnum.BT_service_activo, true, app);
        ServiceController<TareasBackService> controller = Robolectric.buildService(TareasBackService.class).create();
        TareasBackService service = controller.get();
        Intent connected = acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        // After create, the service's receiver is registered for ACL connections; after destroy it
        // no longer is.
        assertTrue(shadowOf(app).getReceiversForIntent(connected).contains(service.bluetoothReceiver));

        // onReceive is called directly instead of going through a broadcast.
        service.bluetoothReceiver.onReceive(service, connected);
        waitForState(true);
        service.bluetoothReceiver.onReceive(service, acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR));
        waitForState(false);

        controller.destroy();
        assertFalse(shadowOf(app).getReceiversForIntent(connected).contains(service.bluetoothReceiver));
    }

    @Test
    public void beaconRegionSwitchesMuttingOnEnterAndExit() throws Exception {
        login(PHONE);
        DataStore.saveData(DSEnum.beacon_activado, true, app);
        ServiceController<BeaconMuttingService> controller = Robolectric.buildService(BeaconMuttingService.class).create();
        try {
            Region region = new Region("regionId", Utils.BEACON_UUID, null, null);
            // Entering and then leaving the region, reported through the monitoring listener,
            // turns mutting on and then off.
            BeaconManager.latest().getMonitoringListener().onEnteredRegion(region);
            waitForState(true);
            BeaconManager.latest().getMonitoringListener().onExitedRegion(region);
            waitForState(false);

            // The 20-second timer sets the beacon up again: only the new manager scans and monitors.
            BeaconManager primero = BeaconManager.latest();
            // Beacon discovery on the first manager, even with an empty list, leaves the region
            // monitored. Once seteaBeacon has built another manager, the first neither ranges nor
            // monitors, and the second monitors after its own discovery.
            primero.getRangingListener().onBeaconsDiscovered(region, new ArrayList());
            assertTrue(primero.isMonitoring(region));
            BeaconMuttingService.seteaBeacon(app);
            BeaconManager segundo = BeaconManager.latest();
            assertFalse(primero.isRanging(region) || primero.isMonitoring(region));
            segundo.getRangingListener().onBeaconsDiscovered(region, new ArrayList());
            assertTrue(segundo.isMonitoring(region));
        } finally {
            // The service is destroyed even if an assertion fails, so its timer and manager do not
            // outlive the test.
            controller.destroy();
        }
    }

    @Test
    public void copilotModeEndsAfterTwoHours() throws Exception {
        DataStore.saveData(DSEnum.configuracion_estado, "copiloto", app);
        // The notice time lies 2 h 1 min in the past (7200000 + 60000 ms), just beyond the two
        // hours.
        DataStore.saveData(DSEnum.time_aviso_copiloto, System.currentTimeMillis() - 7200000L - 60000L, app);
        // The timeout is lowered to 10 for this run; stopTimers restores it to 60000.
        TareasBackService.timeout = 10;
        TareasBackService.tratarTareas(app);

        // Once copilot mode expires, time_aviso_copiloto is removed, the mode returns to
        // "automatico", a notification with the copilot title is posted and ActividadService is
        // started.
        waitFor(() -> !DataStore.existsData(DSEnum.time_aviso_copiloto, app));
        assertEquals("automatico", DataStore.getDataString(DSEnum.configuracion_estado, app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification aviso = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.aviso_copiloto_title), aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ActividadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backgroundTaskResendsUnsyncedOwnState() throws Exception {
        login(PHONE);
        DataStore.saveData(DSEnum.mutting_activado, true, app);
        // Mutting is on locally but marked unsynced; a run of tratarTareas sends it, so the
        // backend reaches "conduciendo" and the sync flag is cleared.
        DataStore.saveData(DSEnum.sync_mi_estado, true, app);
        TareasBackService.timeout = 10;
        TareasBackService.tratarTareas(app);

        waitForState(true);
    }
}
