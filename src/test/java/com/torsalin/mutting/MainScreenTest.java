/*
 * Checks the main screen's wiring: its tabs, the floating phone button, the microphone, the
 * options button, the own-state label, the store update check, adding a contact, and returning
 * from a contact's card. Each test opens the screen through abrirMain with the agenda rows it
 * needs. pulsar then clicks a view, idles the looper and hands back the activity intent that the
 * click started. Returning results are fed in through receiveResult with the same intent, so the
 * screen sees the request it made.
 */
package com.torsalin.mutting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalin.mutting.activities.ConfiguracionActivity;
import com.torsalin.mutting.activities.ContactosFragment;
import com.torsalin.mutting.activities.DialerActivity;
import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    /**
     * Each test sets this before calling pulsar, which reads it.
     */
    private MainActivity main;

    /**
     * Returns the next started activity intent, or null if the click started none.
     */
    private Intent pulsar(int id) {
        main.findViewById(id).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals texto exactly. It starts
     * at the decor view, so it also finds a snackbar.
     */
    private static boolean muestra(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (muestra(((ViewGroup) v).getChildAt(i), texto)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mainScreenTabsButtonsMicrophoneAndMyStatus() throws Exception {
        Agenda.add("data", ContactosTest.telefono(1, "Ana", "600111222"));
        main = abrirMain(1);
        ViewPager paginas = main.findViewById(R.id.vpContainer);
        // There are three pages, and the contacts tab is at index 2.
        assertEquals(3, paginas.getAdapter().getCount());
        assertEquals(app.getString(R.string.tab_contactos), paginas.getAdapter().getPageTitle(2));

        // On the first page the floating button opens DialerActivity; on the contacts page the
        // same button starts an ACTION_INSERT to add a contact.
        assertEquals(DialerActivity.class.getName(), pulsar(R.id.fabTelefono).getComponent().getClassName());
        paginas.setCurrentItem(2);
        assertEquals(Intent.ACTION_INSERT, pulsar(R.id.fabTelefono).getAction());

        Intent voz = pulsar(R.id.ibMicro);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voz.getAction());
        // The recogniser returns two candidates, and only the first, "ana", ends up in the search
        // box.
        Intent dicho = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("ana", "anna")));
        shadowOf(main).receiveResult(voz, Activity.RESULT_OK, dicho);
        assertEquals("ana", ((EditText) main.findViewById(R.id.etSearch)).getText().toString());

        assertEquals(ConfiguracionActivity.class.getName(), pulsar(R.id.ibOpciones).getComponent().getClassName());

        TextView miEstado = main.findViewById(R.id.tvMiEstado);
        // While mutting_activado is unset the label ends with the disconnected text; after it is
        // saved as true and _CAMBIO_ESTADO is broadcast, the label ends with the connected text.
        assertTrue(miEstado.getText().toString().endsWith(app.getString(R.string.text_conf_desconectado)));
        DataStore.saveData(DSEnum.mutting_activado, true, app);
        app.sendBroadcast(new Intent(Utils._CAMBIO_ESTADO));
        idle();
        assertTrue(miEstado.getText().toString().endsWith(app.getString(R.string.text_conf_conectado)));
    }

    @Test
    public void storeVersionOtherThanInstalledOffersTheUpdate() throws Exception {
        main = abrirMain(0);
        // The reply is fed straight into jsonCallback. "1.0" brings no dialog, because it equals
        // the installed version here, while "1.1" differs and shows the update dialog with its
        // text.
        main.jsonCallback("", new JSONObject("{\"version\":\"1.0\"}"), null);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.jsonCallback("", new JSONObject("{\"version\":\"1.1\"}"), null);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.dialog_actualizar_texto),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void addedContactIsReadFromTheAgendaOnReturn() throws Exception {
        Agenda.add("data", ContactosTest.telefono(1, "Ana", "600111222"));
        main = abrirMain(1);
        ((ViewPager) main.findViewById(R.id.vpContainer)).setCurrentItem(2);
        Intent alta = pulsar(R.id.fabTelefono);
        // The insert intent carries the raw-contact type.
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, alta.getType());

        Agenda.add("data", ContactosTest.telefono(2, "Bruno", "611222333"));
        idle();
        // Adding Bruno to the agenda does not change the table by itself, so it still holds one
        // row after idling.
        assertEquals(1, UsuarioTable.getAll(app).size());
        // The result for the insert request makes the screen read the agenda again, so the table
        // reaches two rows and Bruno can be found by his phone.
        shadowOf(main).receiveResult(alta, Activity.RESULT_OK, null);
        waitFor(() -> UsuarioTable.getAll(app).size() == 2);
        assertEquals("Bruno", UsuarioTable.getByTelefono("611222333", app).getNombre());
    }

    @Test
    public void backFromTheAgendaContactShowsTheSnackbar() throws Exception {
        Agenda.add("data", ContactosTest.telefono(1, "Ana", "600111222"));
        main = abrirMain(1);
        ((ViewPager) main.findViewById(R.id.vpContainer)).setCurrentItem(2);
        RecyclerView lista = vista(main, ContactosFragment.class).findViewById(R.id.rvContactos);
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1);
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        // Tapping the row outside its call area opens the agenda card, whose URI is the contacts
        // URI with id 1 appended.
        lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llResto).performClick();
        Intent ficha = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"), ficha.getData());

        String aviso = app.getString(R.string.toast_vuelve_detalle_contacto);
        // The snackbar text is absent before the return and present once the card's result
        // arrives.
        assertFalse(muestra(main.getWindow().getDecorView(), aviso));
        shadowOf(main).receiveResult(ficha, Activity.RESULT_OK, null);
        idle();
        assertTrue(muestra(main.getWindow().getDecorView(), aviso));
    }
}
