/*
 * Robolectric tests of the main screen's favourites, call history and contacts tabs. Each test
 * fills the contacts and call log with Agenda.add and opens MainActivity through abrir. It then
 * waits for a tab's RecyclerView to reach the expected row count, lays the list out to get real
 * rows, and clicks row buttons or dialog options. Results are read from started intents, dialogs,
 * toasts and UsuarioTable. main is set only by abrir, so every test calls abrir first.
 */
package com.torsalin.mutting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsalin.mutting.activities.CallHistoryFragment;
import com.torsalin.mutting.activities.ContactosFragment;
import com.torsalin.mutting.activities.FavoritosFragment;
import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TabsTest extends AppTest {

    private MainActivity main;

    /**
     * One call-log row with a fixed 30-second duration and the current time. Keys and values
     * alternate in the arguments.
     */
    private static Map<String, Object> llamada(String numero, int tipo) {
        return row(CallLog.Calls.NUMBER, numero, CallLog.Calls.TYPE, tipo, CallLog.Calls.DURATION, 30L,
                CallLog.Calls.DATE, System.currentTimeMillis());
    }

    /** The main screen once the agenda's contacts are stored and the lists reloaded. */
    private void abrir(int contactos) throws Exception {
        main = abrirMain(contactos);
        main.sendBroadcast(new Intent(Utils._CONTACTOS_ACTUALIZADOS));
        idle();
    }

    /**
     * Waits until the list has an adapter holding exactly filas rows. Checking for null first
     * avoids a NullPointerException before the tab has loaded.
     */
    private static RecyclerView lista(View tab, int id, int filas) throws Exception {
        RecyclerView lista = tab.findViewById(id);
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == filas);
        return lista;
    }

    /**
     * RecyclerView creates rows only during layout, so the list is measured with an UNSPECIFIED
     * spec (0) and laid out in a 1000 by 2000 box. A position that was not laid out gives null,
     * and the next line then throws.
     */
    private static View fila(RecyclerView lista, int i) {
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        return lista.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Picks the option with that label in the options dialog of a contact row. */
    private static void elegir(View fila, int opcion) {
        fila.findViewById(R.id.llInfo).performClick();
        // The options dialog is the support-library AlertDialog. This cast throws
        // ClassCastException if the latest dialog is of another kind.
        ListView opciones = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = opciones.getAdapter();
        // Every item whose text equals the string resource is clicked. If none matches, nothing is
        // clicked and the test fails later on its own assertions.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(fila.getContext().getString(opcion))) {
                opciones.performItemClick(items.getView(i, null, opciones), i, i);
            }
        }
        idle();
    }

    private static String nombre(View fila) {
        return ((TextView) fila.findViewById(R.id.tvContactName)).getText().toString();
    }

    @Test
    public void favouriteIsListedUntilRemovedWithItsOptions() throws Exception {
        Map<String, Object> ana = ContactosTest.telefono(1, "Ana", "600111222");
        ana.put(ContactsContract.Data.STARRED, 1);
        Agenda.add("data", ana);
        Agenda.add("data", ContactosTest.telefono(2, "Bruno", "611222333"));
        abrir(2);
        RecyclerView favoritos = lista(vista(main, FavoritosFragment.class), R.id.rvContactos, 1);
        assertEquals("Ana", nombre(fila(favoritos, 0)));

        elegir(fila(favoritos, 0), R.string.opcion_delete_favoritos);
        // Removing the favourite empties the list and also stores 0 as Ana's favorito in
        // UsuarioTable.
        waitFor(() -> favoritos.getAdapter().getItemCount() == 0);
        assertEquals(Integer.valueOf(0), UsuarioTable.getById(1, app).getFavorito());
    }

    @Test
    public void callHistoryNamesContactsAddsUnknownNumbersAndAsksBeforeCallingADriver() throws Exception {
        Agenda.add("data", ContactosTest.telefono(1, "Ana", "600111222"));
        // The log holds Ana's number with spaces, yet the row shows her name and hides the add
        // button, so numbers are matched on their digits.
        Agenda.add("calls", llamada("600 111 222", CallLog.Calls.INCOMING_TYPE));
        Agenda.add("calls", llamada("+34 611 999 888", CallLog.Calls.MISSED_TYPE));
        Agenda.add("calls", llamada("112", CallLog.Calls.INCOMING_TYPE));
        abrir(1);
        View historial = vista(main, CallHistoryFragment.class);
        RecyclerView llamadas = lista(historial, R.id.rvContactList, 3);
        assertEquals("Ana", nombre(fila(llamadas, 0)));
        assertEquals(View.GONE, fila(llamadas, 0).findViewById(R.id.iBtnAddContact).getVisibility());
        // An unknown number is shown cleaned: "+34 611 999 888" loses its spaces and the +34
        // prefix and appears as 611999888, with the add button visible.
        assertEquals("611999888", nombre(fila(llamadas, 1)));
        assertEquals(View.VISIBLE, fila(llamadas, 1).findViewById(R.id.iBtnAddContact).getVisibility());
        // a short number is not taken for the contact whose phone holds its digits
        assertEquals("112", nombre(fila(llamadas, 2)));

        fila(llamadas, 1).findViewById(R.id.iBtnAddContact).performClick();
        Intent alta = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, alta.getAction());
        assertEquals("611999888", alta.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        HashMap<String, String> conduciendo = new HashMap<>();
        conduciendo.put("estado", "2");
        // Marks user 1 with estado "2" and rebroadcasts. The wait compares adapter identity, so
        // the reload is expected to install a new adapter.
        UsuarioTable.updateParamsById(app, 1, conduciendo);
        RecyclerView.Adapter antes = llamadas.getAdapter();
        main.sendBroadcast(new Intent(Utils._CONTACTOS_ACTUALIZADOS));
        waitFor(() -> llamadas.getAdapter() != antes);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        fila(llamadas, 0).findViewById(R.id.iBtnReturnCall).performClick();
        // CALL_PHONE is granted, yet this contact is not called at once. Nothing starts until the
        // question's call_now button is pressed.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.call_now), pregunta.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent llamar = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamar.getAction());
        // The call goes to the digits only, tel:600111222, although the log entry was written with
        // spaces.
        assertEquals("tel:600111222", llamar.getDataString());
    }

    @Test
    public void contactWithoutNameIsListedFilteredAndShownInTheHistory() throws Exception {
        Agenda.add("data", ContactosTest.telefono(1, null, "600111222"));
        Agenda.add("calls", llamada("600111222", CallLog.Calls.INCOMING_TYPE));
        abrir(1);
        ((ViewPager) main.findViewById(R.id.vpContainer)).setCurrentItem(2);
        RecyclerView contactos = lista(vista(main, ContactosFragment.class), R.id.rvContactos, 1);
        // A contact saved with a null name is still listed with an empty name, and the search for
        // "ana" leaves no row.
        assertEquals("", nombre(fila(contactos, 0)));
        ((EditText) main.findViewById(R.id.etSearch)).setText("ana");
        waitFor(() -> contactos.getAdapter().getItemCount() == 0);

        RecyclerView llamadas = lista(vista(main, CallHistoryFragment.class), R.id.rvContactList, 1);
        assertEquals(View.GONE, fila(llamadas, 0).findViewById(R.id.iBtnAddContact).getVisibility());
    }

    @Test
    public void callAsksForThePermissionAndWhatsappFallsBackToSms() throws Exception {
        Map<String, Object> ana = ContactosTest.telefono(1, "Ana", "600111222");
        ana.put(ContactsContract.Data.STARRED, 1);
        Agenda.add("data", ana);
        Agenda.add("calls", llamada("600111222", CallLog.Calls.INCOMING_TYPE));
        abrir(1);
        RecyclerView llamadas = lista(vista(main, CallHistoryFragment.class), R.id.rvContactList, 1);
        fila(llamadas, 0).findViewById(R.id.iBtnReturnCall).performClick();
        // Without CALL_PHONE the click requests it. The shadow records the request as an
        // ACTION_REQUEST_PERMISSIONS start, and no call intent follows.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Hands the activity a granted result for request code 2 directly, as the system would
        // after the user allows it. The call intent then follows right away.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:600111222", shadowOf(main).getNextStartedActivity().getDataString());

        RecyclerView favoritos = lista(vista(main, FavoritosFragment.class), R.id.rvContactos, 1);
        // Here the WhatsApp option ends in an ACTION_VIEW sms: intent for the same number, plus
        // the toast_sms_no_whatsapp toast.
        elegir(fila(favoritos, 0), R.string.opcion_enviar_whatsapp);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:600111222", sms.getDataString());
        assertEquals(main.getString(R.string.toast_sms_no_whatsapp), ShadowToast.getTextOfLatestToast());
    }
}
