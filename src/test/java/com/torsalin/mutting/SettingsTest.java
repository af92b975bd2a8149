/*
 * Robolectric tests that click through the settings, account and dialer screens and then check
 * three things: what DataStore holds, which service or activity was recorded as started, and what
 * the server knows. servicio and pantalla consume the recorded start they read, so each call sees
 * the next one in order. Each test builds on its own earlier steps, so later clicks start from the
 * state that earlier clicks saved.
 */
package com.torsalin.mutting;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import com.torsalin.mutting.activities.BluetoothDevicesActivity;
import com.torsalin.mutting.activities.ConfiguracionActivity;
import com.torsalin.mutting.activities.ConfiguracionManualActivity;
import com.torsalin.mutting.activities.CuentaActivity;
import com.torsalin.mutting.activities.DialerActivity;
import com.torsalin.mutting.activities.SplashActivity;
import com.torsalin.mutting.activities.TutorialActivity;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.services.ActividadService;
import com.torsalin.mutting.services.BeaconMuttingService;
import com.torsalin.mutting.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * The saved mode as the tests compare it: copiloto, automatico, ibeacon or manual.
     */
    private String estado() {
        return DataStore.getDataString(DSEnum.configuracion_estado, app);
    }

    /**
     * getNextStartedService removes the oldest recorded service start. If none was started it
     * returns null, and this line throws NullPointerException.
     */
    private String servicio() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    /**
     * Clicks the view, runs idle() and returns the class of the activity that click started,
     * removing that intent from the recorded list.
     */
    private static String pantalla(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Presses the positive button of the newest AlertDialog, for the actions that ask before
     * acting.
     */
    private static void confirmar() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void copilotThenAutomaticAfterConfirming() {
        login("699000000");
        ConfiguracionActivity conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        // Copilot mode is taken at once, with no dialog, and it leaves mutting_activado false.
        conf.findViewById(R.id.llCopiloto).performClick();
        assertEquals("copiloto", estado());
        assertTrue(DataStore.existsData(DSEnum.time_aviso_copiloto, app));
        assertFalse(DataStore.getDataBoolean(DSEnum.mutting_activado, app));

        // Moving from copilot to automatic asks first. Until confirmar() the mode stays copiloto
        // and no service starts.
        conf.findViewById(R.id.llAutomatico).performClick();
        assertEquals("copiloto", estado());
        assertNull(shadowOf(app).getNextStartedService());
        confirmar();
        assertEquals("automatico", estado());
        assertFalse(DataStore.existsData(DSEnum.time_aviso_copiloto, app));
        assertEquals(ActividadService.class.getName(), servicio());
    }

    @Test
    public void beaconTurnsOnThenOffToManual() {
        ConfiguracionActivity conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        conf.findViewById(R.id.llBeacon).performClick();
        assertTrue(DataStore.getDataBoolean(DSEnum.beacon_activado, app));
        assertEquals("ibeacon", estado());
        assertEquals(BeaconMuttingService.class.getName(), servicio());

        // Opened again, the screen keeps the saved mode
        conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        assertEquals("ibeacon", estado());
        assertTrue(DataStore.getDataBoolean(DSEnum.beacon_activado, app));
        // The beacon option toggles. This second click switches it off and saves manual.
        conf.findViewById(R.id.llBeacon).performClick();
        assertFalse(DataStore.getDataBoolean(DSEnum.beacon_activado, app));
        assertEquals("manual", estado());
    }

    @Test
    public void settingsOpenBluetoothManualAndAccountScreens() {
        // opciones[i] must open pantallas[i], so both arrays keep the same order and length.
        int[] opciones = {R.id.llBluetooth, R.id.llManual, R.id.tvCuenta};
        Class<?>[] pantallas = {BluetoothDevicesActivity.class, ConfiguracionManualActivity.class, CuentaActivity.class};
        for (int i = 0; i < opciones.length; i++) {
            // A fresh activity each round, since every one of these clicks finishes its screen.
            ConfiguracionActivity conf = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
            assertEquals(pantallas[i].getName(), pantalla(conf, opciones[i]));
            assertTrue(conf.isFinishing());
        }
    }

    @Test
    public void accountSmsSwitchTutorialAndFaq() {
        CuentaActivity cuenta = Robolectric.buildActivity(CuentaActivity.class).setup().get();
        SwitchCompat sms = cuenta.findViewById(R.id.cbSMS);
        assertFalse(sms.isChecked());
        sms.performClick();
        assertTrue(DataStore.getDataBoolean(DSEnum.sms_alerta_activada, app));
        sms.performClick();
        assertFalse(DataStore.getDataBoolean(DSEnum.sms_alerta_activada, app));

        // FAQ opens Utils._URL_FAQ with ACTION_VIEW. Reading that intent here lets pantalla below
        // get the tutorial start next.
        cuenta.findViewById(R.id.tvFaq).performClick();
        Intent faq = shadowOf(cuenta).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Utils._URL_FAQ, faq.getDataString());
        assertEquals(TutorialActivity.class.getName(), pantalla(cuenta, R.id.tvTutorial));
    }

    @Test
    public void unsubscribingRemovesTheUserAndRestartsAtSplash() throws Exception {
        login("612000111");
        CuentaActivity cuenta = Robolectric.buildActivity(CuentaActivity.class).setup().get();
        // The click only asks. The number stays registered until the dialog is confirmed.
        cuenta.findViewById(R.id.tvDarBaja).performClick();
        assertTrue(server.registered("612000111"));
        confirmar();
        // The outcome arrives later, so the test waits for an activity start.
        // peekNextStartedActivity leaves it recorded for the SplashActivity check below.
        waitFor(() -> shadowOf(cuenta).peekNextStartedActivity() != null);
        assertFalse(server.registered("612000111"));
        assertFalse(DataStore.existsData(DSEnum.U_phone, app));
        assertFalse(DataStore.existsData(DSEnum.U_token, app));
        assertEquals(SplashActivity.class.getName(), shadowOf(cuenta).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialerCallsTheTypedNumberOnlyAndOpensTheDialerWithoutThePermission() {
        DialerActivity marcador = Robolectric.buildActivity(DialerActivity.class).setup().get();
        marcador.findViewById(R.id.bLlamar).performClick();
        assertNull(shadowOf(marcador).getNextStartedActivity());

        ((EditText) marcador.findViewById(R.id.etNumero)).setText(" 600 111 222 ");
        marcador.findViewById(R.id.bLlamar).performClick();
        Intent marcar = shadowOf(marcador).getNextStartedActivity();
        // Without CALL_PHONE the button only opens the dialer, through ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, marcar.getAction());
        assertEquals("tel:600 111 222", marcar.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        marcador.findViewById(R.id.bLlamar).performClick();
        Intent llamada = shadowOf(marcador).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:600 111 222", llamada.getDataString());
    }
}
