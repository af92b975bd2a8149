/*
 * Checks the contacts tab end to end. Two phone rows added to the test's Agenda provider are
 * imported by the main screen into the usuario table and shown in the contacts list. A tap on a
 * contact's call area first opens a confirmation dialog, and the call intent is only started after
 * a button in that dialog is pressed.
 */
package com.torsalin.mutting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.torsalin.mutting.activities.ContactosFragment;
import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.Usuario;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactosTest extends AppTest {

    /**
     * Builds a row shaped like a ContactsContract phone data row, using the keys the Agenda
     * provider filters and projects by; it is never starred and has no photo unless the test puts
     * one in.
     */
    static Map<String, Object> telefono(int id, String nombre, String numero) {
        return row(Data.CONTACT_ID, id, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Data.DATA1, numero,
                Data.DISPLAY_NAME, nombre, Data.STARRED, 0, Data.PHOTO_THUMBNAIL_URI, null);
    }

    @Test
    public void contactsTabFillsFromAgendaAndAsksBeforeCallingADriver() throws Exception {
        String foto = "content://com.android.contacts/contacts/1/photo";
        Map<String, Object> ana = telefono(1, "Ana López", "+34 600 111 222");
        ana.put(Data.PHOTO_THUMBNAIL_URI, foto);
        Agenda.add("data", ana);
        boolean[] fotoCerrada = {false};
        // The stream registered for the photo URI sets the flag when it is closed, so the test can
        // tell whether the app opened the thumbnail and released it.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(foto),
                new ByteArrayInputStream(new byte[]{1, 2, 3}) {
                    @Override
                    public void close() {
                        fotoCerrada[0] = true;
                    }
                });
        Agenda.add("data", telefono(2, "Bruno", "611 222 333"));
        // abrirMain(2) returns only once both agenda contacts are stored in the usuario table.
        MainActivity main = abrirMain(2);

        HashMap<String, String> conduciendo = new HashMap<>();
        conduciendo.put("estado", "2");
        // Giving contact 1 the estado "2" puts it in the state where the call button asks before
        // dialling, as the assertions below show.
        UsuarioTable.updateParamsById(app, 1, conduciendo);
        ((ViewPager) main.findViewById(R.id.vpContainer)).setCurrentItem(2);
        // The broadcast makes the tab reload its list after the direct table change.
        main.sendBroadcast(new Intent(com.torsalin.mutting.utils.Utils._CONTACTOS_ACTUALIZADOS));
        RecyclerView lista = vista(main, ContactosFragment.class).findViewById(R.id.rvContactos);
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 2);
        List<Usuario> contactos = UsuarioTable.getAll(app);
        // The stored phone loses the prefix and spaces, so "+34 600 111 222" becomes "600111222",
        // while telefono2 keeps the agenda's text as written.
        assertEquals("600111222", contactos.get(0).getTelefono());
        assertEquals("+34 600 111 222", contactos.get(0).getTelefono2());

        // Measuring and laying out makes the RecyclerView bind view holders; without it
        // findViewHolderForAdapterPosition returns null.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        assertTrue(fotoCerrada[0]); // the photo that could not be shown was read and closed
        lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llCall).performClick();
        idle();
        // The click alone starts nothing; it only opens the dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent llamada = shadowOf(main).getNextStartedActivity();
        assertNotNull(llamada);
        assertEquals(Intent.ACTION_DIAL, llamada.getAction()); // without CALL_PHONE the dialer opens
        // The dial URI is built from telefono2, so the prefix and spaces are kept.
        assertEquals("tel:+34 600 111 222", llamada.getDataString());
    }
}
