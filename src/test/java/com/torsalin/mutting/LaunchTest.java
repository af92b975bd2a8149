/*
 * Drives the first-run flow from the launcher icon through the splash, tutorial, permissions
 * screen, phone sign-up and registration against the test backend. Each screen is reached by
 * taking the intent the previous screen started, checking its target class and building that
 * activity from it. A wrong target therefore fails at the class-name check, and a missing one
 * fails when the intent is read. The permissions screen is also checked on its own: nothing is
 * asked before the terms are accepted, and afterwards each permission is requested separately.
 */
package com.torsalin.mutting;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torsalin.mutting.activities.RegisterTwitterActivity;
import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.activities.PermisosActivity;
import com.torsalin.mutting.activities.RegisterActivity;
import com.torsalin.mutting.activities.SplashActivity;
import com.torsalin.mutting.activities.TutorialActivity;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    /**
     * These are the four permissions the permissions screen asks for, in the order it asks them,
     * as the loop in the last test checks.
     */
    private static final String[] PERMISOS = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Resolves the package's launcher intent, checks that it targets SplashActivity and builds the
     * splash from it; each call is a fresh start, so a second call shows what a later launch of
     * the app does.
     */
    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** The next screen started, checked to be of that class, then launched. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        // The started intent is consumed here; if nothing was started it is null, and the test
        // fails with an exception on the next line.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void splashShowsTheTutorialUntilItsLastSlideIsPassed() {
        // With no tutorial_visto stored, the splash goes to the tutorial.
        TutorialActivity tutorial = next(launch(), TutorialActivity.class);
        tutorial.findViewById(R.id.bTutorialSiguiente).performClick();
        tutorial.findViewById(R.id.bTutorialSiguiente).performClick();
        // Two clicks only move through the slides: the flag is still unset and no screen has been
        // started.
        assertFalse(DataStore.existsData(DSEnum.tutorial_visto, app));
        assertNull(shadowOf(tutorial).getNextStartedActivity());

        // The third click passes the last slide, stores tutorial_visto and starts the permissions
        // screen.
        tutorial.findViewById(R.id.bTutorialSiguiente).performClick();
        assertTrue(DataStore.getDataBoolean(DSEnum.tutorial_visto, app));
        next(tutorial, PermisosActivity.class);
        // A new launch now skips the tutorial because the flag is stored.
        next(launch(), PermisosActivity.class);
    }

    @Test
    public void acceptedTermsLeadToPhoneSignUpRegistrationAndMainScreen() throws Exception {
        // Granting all four permissions up front means that accepting the terms leads straight to
        // the sign-up screen, with no system prompts in between.
        shadowOf(app).grantPermissions(PERMISOS);
        PermisosActivity permisos = Robolectric.buildActivity(PermisosActivity.class).setup().get();
        ((CheckBox) permisos.findViewById(R.id.cbTerminos)).setChecked(true);
        permisos.findViewById(R.id.tvAceptar).performClick();

        RegisterTwitterActivity alta = next(permisos, RegisterTwitterActivity.class);
        // Continuing opens a dialog whose view is the EditText for the phone number.
        alta.findViewById(R.id.bContinuar).performClick();
        ShadowAlertDialog telefono = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) telefono.getView()).setText("+34 612 345 678");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The typed "+34 612 345 678" is saved as "612345678", without the prefix or spaces.
        assertEquals("612345678", DataStore.getDataString(DSEnum.U_phone, app));

        // The registration screen talks to the backend off the main thread, so the token is
        // awaited rather than read at once.
        RegisterActivity registro = next(alta, RegisterActivity.class);
        waitFor(() -> DataStore.existsData(DSEnum.U_token, app));
        assertTrue(server.registered("612345678"));
        assertEquals(server.token("612345678"), DataStore.getDataString(DSEnum.U_token, app));
        assertEquals(MainActivity.class.getName(), shadowOf(registro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsAreAskedOneAtATimeOnlyAfterTheTermsAreAccepted() {
        PermisosActivity permisos = Robolectric.buildActivity(PermisosActivity.class).setup().get();
        permisos.findViewById(R.id.tvAceptar).performClick();
        idle();
        // With the checkbox unticked, accepting shows only a toast and requests no permission.
        assertEquals(app.getString(R.string.toast_terminos_necesario), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(permisos).getLastRequestedPermission());

        ((CheckBox) permisos.findViewById(R.id.cbTerminos)).setChecked(true);
        permisos.findViewById(R.id.tvAceptar).performClick();
        // Each round expects exactly one permission to have been requested, in PERMISOS order.
        // Granting it and passing the result makes the screen ask for the next one, and the screen
        // must not finish before all four are held.
        for (String permiso : PERMISOS) {
            ShadowActivity.PermissionsRequest pedido = shadowOf(permisos).getLastRequestedPermission();
            assertArrayEquals(new String[]{permiso}, pedido.requestedPermissions);
            assertFalse(permisos.isFinishing());
            shadowOf(app).grantPermissions(permiso);
            permisos.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // All four held: on to the phone sign-up (the other started intents are the system's prompts).
        String pantalla = null;
        // Drains every started intent and keeps the last one that names a component; intents
        // without a component leave pantalla unchanged.
        for (Intent i; (i = shadowOf(permisos).getNextStartedActivity()) != null; ) {
            pantalla = i.getComponent() != null ? i.getComponent().getClassName() : pantalla;
        }
        assertEquals(RegisterTwitterActivity.class.getName(), pantalla);
    }
}
