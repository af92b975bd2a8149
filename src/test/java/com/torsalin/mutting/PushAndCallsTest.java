/*
 * Tests how the app trades push tokens, contact states, call warnings and push messages with the
 * backend reached at server.url(). The helpers store two contacts, read a contact's stored state,
 * search the app's sent broadcasts, call the backend as a signed-in contact, deliver push intents
 * to the messaging service and read the notification posted with id 0. Most tests log in with
 * PHONE, drive the app through an activity, a service or a broadcast, and then use waitFor until
 * the expected backend or DataStore value appears. Assertions then check the contact table, the
 * broadcasts, the sent SMS and the notifications.
 */
package com.torsalin.mutting;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.services.ActividadService;
import com.torsalin.mutting.services.AppService;
import com.torsalin.mutting.services.GCMFirebaseInstanceIDService;
import com.torsalin.mutting.services.GCMFirebaseMessagingService;
import com.torsalin.mutting.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAndCallsTest extends AppTest {

    /**
     * PHONE is the signed-in user; ANA and BRUNO are the two contacts from storeContacts, and
     * ANA's number is also the one the ringing call carries in spaced, prefixed form.
     */
    private static final String PHONE = "699000000";
    private static final String ANA = "600111222";
    private static final String BRUNO = "611222333";

    /**
     * Sets the contact table to Ana with id 1 and Bruno with id 2 through updateContactos, so each
     * test that calls it starts from these two rows.
     */
    private void storeContacts() {
        UsuarioTable.updateContactos(app, Arrays.asList(contacto(1, "Ana", ANA), contacto(2, "Bruno", BRUNO)));
    }

    /**
     * Finds the row by phone and returns its estado; in these tests 0 means no mutting and 2 means
     * the contact is driving ("conduciendo").
     */
    private int estado(String telefono) {
        return UsuarioTable.getByTelefono(telefono, app).getEstado();
    }

    /**
     * Checks the whole recorded broadcast list, so a matching broadcast sent earlier in the same
     * test also makes this true.
     */
    private boolean broadcastSent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** The contact, signed in on its own phone, calls the backend as its app would. */
    private static void callAsContact(String phone, String method, String path, String json) throws Exception {
        // The URL is the server base plus the path; the phone and auth_token headers present the
        // contact with the token the server holds for that phone.
        HttpURLConnection call = (HttpURLConnection) new URL(server.url() + path).openConnection();
        call.setRequestMethod(method);
        // Output must be enabled before getOutputStream is called, and the JSON body is written
        // before getResponseCode makes the exchange.
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/json");
        call.setRequestProperty("phone", phone);
        call.setRequestProperty("auth_token", server.token(phone));
        try (OutputStream body = call.getOutputStream()) {
            body.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A refused call fails the test at this point, before the app under test is exercised with
        // a contact that was never set up.
        assertEquals(200, call.getResponseCode());
        call.disconnect();
    }

    /**
     * Arguments alternate key and value, so push("type", "motion", "phone", ANA) puts two string
     * extras; an odd count throws at the last key.
     */
    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The intent is handed to the messaging service as a start command, and idle() runs before
        // the caller reads any result.
        Robolectric.buildService(GCMFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private Notification shownNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification with id 0 is read, so the two text checks below see the later
        // push's text, which shows that the second notification replaced the first.
        return shadowOf(nm).getNotification(0);
    }

    /**
     * The token is sent at most once per calendar day: fechaUltCompRegistroNotif holds the date of
     * the last send, and a token refresh that finds no date sends again.
     */
    @Test
    public void pushTokenIsRegisteredOncePerDay() throws Exception {
        // Today's date, in the same yyyy-MM-dd form the app saves in fechaUltCompRegistroNotif.
        String today = Utils.getFechaActual("yyyy-MM-dd");
        String token = FirebaseInstanceId.getInstance().getToken();
        login(PHONE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start sends the token for PHONE, saves today's date and finishes a contacts'
        // check, which leaves timeUltCompEstados set.
        waitFor(() -> token.equals(server.deviceId(PHONE))
                && today.equals(DataStore.getDataString(DSEnum.fechaUltCompRegistroNotif, app))
                && DataStore.existsData(DSEnum.timeUltCompEstados, app));

        // Already registered today: a new start sends no token (its later contacts' check has answered).
        login(PHONE);
        // Removing the timestamp gives the wait below a signal that the second start has finished
        // its contacts' check.
        DataStore.removeData(DSEnum.timeUltCompEstados, app);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> DataStore.existsData(DSEnum.timeUltCompEstados, app));
        // No device id reached the backend this time, because the stored date already equals
        // today.
        assertNull(server.deviceId(PHONE));

        // Clearing the date is what lets the refresh below send the token again; the refresh then
        // saves today's date once more.
        DataStore.removeData(DSEnum.fechaUltCompRegistroNotif, app);
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(GCMFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        waitFor(() -> token.equals(server.deviceId(PHONE))
                && today.equals(DataStore.getDataString(DSEnum.fechaUltCompRegistroNotif, app)));
    }

    /**
     * Ana sets her own status through PUT /user, while Bruno is never registered with the backend.
     */
    @Test
    public void contactsStatesComeFromBackend() throws Exception {
        login(PHONE);
        server.register(ANA);
        callAsContact(ANA, "PUT", "/user", "{\"status\":\"conduciendo\"}");
        storeContacts();

        AppService.actualizaEstadosContactos(app);
        // "conduciendo" arrives as estado 2 for Ana, Bruno stays at 0, and the refresh ends with a
        // _CONTACTOS_ACTUALIZADOS broadcast.
        waitFor(() -> estado(ANA) == 2);
        assertEquals(0, estado(BRUNO));
        assertTrue(broadcastSent(Utils._CONTACTOS_ACTUALIZADOS));

        // A contact who leaves the service is shown without mutting at the next refresh
        callAsContact(ANA, "POST", "/darBaja", "{\"phone\":\"" + ANA + "\"}");
        // After Ana's /darBaja call, the next refresh puts her row back to estado 0.
        AppService.actualizaEstadosContactos(app);
        waitFor(() -> estado(ANA) == 0);
    }

    @Test
    public void incomingCallWhileDrivingWarnsCaller() throws Exception {
        login(PHONE);
        // With the SMS alert on but mutting off, a ringing call sends no SMS.
        DataStore.saveData(DSEnum.sms_alerta_activada, true, app);
        // The incoming number "+34 600 111 222" must be matched to the stored nine digits of ANA.
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+34 600 111 222");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        app.sendBroadcast(ringing);
        idle();
        assertNull(sms.getLastSentTextMessageParams());

        // Once mutting is on, the same call sends the SMS to ANA and one driving notice that pairs
        // PHONE, the driver, with ANA, the caller.
        DataStore.saveData(DSEnum.mutting_activado, true, app);
        app.sendBroadcast(ringing);
        idle();
        assertEquals(ANA, sms.getLastSentTextMessageParams().getDestinationAddress());
        waitFor(() -> server.drivingNotices().size() == 1);
        assertEquals(Arrays.asList(PHONE, ANA), Arrays.asList(server.drivingNotices().get(0)));
    }

    @Test
    public void pushMessagesUpdateContactNotifyAndStartRecognition() throws Exception {
        // No login is needed because these pushes act only on local data.
        storeContacts();
        // A status push carries the phone, the status word and the detail; "conduciendo" is stored
        // as estado 2, together with "en ruta".
        push("type", "status", "phone", ANA, "status", "conduciendo", "detail", "en ruta");
        Usuario ana = UsuarioTable.getByTelefono(ANA, app);
        assertEquals(2, (int) ana.getEstado());
        assertEquals("en ruta", ana.getDetail());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the state change; it is limited to this app's package and carries
        // the updated contact as the serializable_contact extra.
        Intent change = sent.get(sent.size() - 1);
        assertEquals(Utils._NOTIF_CAMBIO_ESTADO, change.getAction());
        assertEquals(app.getPackageName(), change.getPackage()); // no other app gets the contact
        assertEquals(2, (int) ((Usuario) change.getSerializableExtra("serializable_contact")).getEstado());

        // In the driving message, %s is filled with the stored contact name "Ana"; the message of
        // an unknown type is shown as it stands.
        push("type", "driving", "phone", ANA, "message", "%s te ha llamado");
        assertEquals("Ana te ha llamado", shownNotification().extras.getString(Notification.EXTRA_TEXT));
        push("type", "unknown", "phone", ANA, "message", "¿Conduces?");
        assertEquals("¿Conduces?", shownNotification().extras.getString(Notification.EXTRA_TEXT));

        // A motion push starts ActividadService only when configuracion_estado is "automatico";
        // under "copiloto" no service is started.
        DataStore.saveData(DSEnum.configuracion_estado, "copiloto", app);
        push("type", "motion", "phone", ANA);
        assertNull(shadowOf(app).getNextStartedService());
        DataStore.saveData(DSEnum.configuracion_estado, "automatico", app);
        push("type", "motion", "phone", ANA);
        assertEquals(ActividadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
