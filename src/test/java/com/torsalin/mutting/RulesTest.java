/*
 * Tests rules that need no network: phone number normalising, the mapping from status words to
 * numbers, the database upgrade from the first schema, the contact-list sync, copying states onto
 * rows by phone, and the name filter of ContactoAdapter. The estado helper builds a Usuario that
 * carries only phone, state and detail, the shape used here as a backend state entry. nombres
 * lists names in row order for comparing lists.
 */
package com.torsalin.mutting;

import android.database.sqlite.SQLiteDatabase;

import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.adapters.ContactoAdapter;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RulesTest extends AppTest {

    /**
     * Only phone, state and detail are set, since the state update matches rows by phone.
     */
    private static Usuario estado(String telefono, int estado, String detail) {
        Usuario u = new Usuario();
        u.setTelefono(telefono);
        u.setEstado(estado);
        u.setDetail(detail);
        return u;
    }

    private static List<String> nombres(List<Usuario> contactos) {
        List<String> nombres = new ArrayList<>();
        for (Usuario u : contactos) {
            nombres.add(u.getNombre());
        }
        return nombres;
    }

    @Test
    public void checkNumberKeepsDigitsWithoutSpanishPrefixAndZeroForNoNumber() {
        // Separators and the "+34" or "0034" prefix are removed, leaving 600111222; null, "", "-1"
        // and text with no digits all give 0.
        assertEquals(600111222L, Utils.checkNumber("+34 600 111 222", app));
        assertEquals(600111222L, Utils.checkNumber("0034600111222", app));
        assertEquals(600111222L, Utils.checkNumber("600-111-222", app));
        assertEquals(0L, Utils.checkNumber(null, app));
        assertEquals(0L, Utils.checkNumber("", app));
        assertEquals(0L, Utils.checkNumber("-1", app));
        assertEquals(0L, Utils.checkNumber("Número oculto", app));
    }

    @Test
    public void estadoFromStringMapsTheBackendWords() {
        // "disponible" is 1, "conduciendo" is 2 and "desconocido" is 3, while any other word and
        // null give 0.
        assertEquals(1, Utils.getEstadoFromString("disponible"));
        assertEquals(2, Utils.getEstadoFromString("conduciendo"));
        assertEquals(3, Utils.getEstadoFromString("desconocido"));
        assertEquals(0, Utils.getEstadoFromString("otro"));
        assertEquals(0, Utils.getEstadoFromString(null));
    }

    @Test
    public void upgradeFromTheFirstSchemaRunsEveryStep() {
        // The version 1 schema is created by hand, with no detail column, and marked version 1, so
        // that the next open through UsuarioTable has to upgrade it.
        SQLiteDatabase v1 = app.openOrCreateDatabase(app.getString(R.string.BDNombre), 0, null);
        v1.execSQL("create table usuario (id INTEGER PRIMARY KEY,idagenda INTEGER NULL,nombre VARCHAR(255) NULL,estado INTEGER DEFAULT 0,telefono TEXT NULL,telefono2 TEXT NULL,email VARCHAR(255) NULL,favorito INTEGER DEFAULT 0,imagen TEXT NULL,color INTEGER DEFAULT 0,num_llamadas INTEGER NULL,idservidor INTEGER NULL, sync INTEGER DEFAULT 0);");
        v1.execSQL("create table telefono (id INTEGER PRIMARY KEY,idusuario INTEGER NOT NULL,telefono VARCHAR(255) NULL);");
        v1.setVersion(1);
        v1.close();

        UsuarioTable.insert(app, contacto(1, "Ana", "600111222"));
        UsuarioTable.updateEstadoContactos(app, Arrays.asList(estado("600111222", 2, "en ruta")));
        // Reading "en ruta" back proves that the upgrade added the detail column.
        assertEquals("en ruta", UsuarioTable.getById(1, app).getDetail());
    }

    @Test
    public void updateContactosUpdatesInsertsAndDeletesToMatchTheList() {
        UsuarioTable.insert(app, contacto(1, "Ana", "600111222"));
        UsuarioTable.insert(app, contacto(2, "Bruno", "611222333"));

        // The list sets the table's contents: id 1 is renamed, id 2 is missing from the list and
        // is deleted, and id 7 is inserted with its given id and phone.
        UsuarioTable.updateContactos(app, Arrays.asList(
                contacto(1, "Ana María", "600111222"), contacto(7, "Carla", "622333444")));

        List<Usuario> filas = UsuarioTable.getAll(app);
        assertEquals(Arrays.asList("Ana María", "Carla"), nombres(filas));
        assertEquals(Integer.valueOf(7), filas.get(1).getId());
        assertEquals("622333444", filas.get(1).getTelefono());
        // Looking up a deleted id gives a Usuario whose id is null, not a null object.
        assertNull(UsuarioTable.getById(2, app).getId());
    }

    @Test
    public void updateEstadoContactosCopiesStateOntoRowsHoldingThePhone() {
        UsuarioTable.insert(app, contacto(1, "Ana", "600111222"));
        // Bruno's row holds two numbers separated by ";", and it matches because one of them is
        // Ana's number.
        UsuarioTable.insert(app, contacto(2, "Bruno", "611222333;600111222"));
        UsuarioTable.insert(app, contacto(3, "Carla", "633444555"));

        // "633444" has 6 characters: skipped although row 3 contains it
        UsuarioTable.updateEstadoContactos(app, Arrays.asList(
                estado("600111222", 2, "en ruta"), estado("633444", 2, "corto")));

        assertEquals(Integer.valueOf(2), UsuarioTable.getById(1, app).getEstado());
        assertEquals("en ruta", UsuarioTable.getById(1, app).getDetail());
        assertEquals(Integer.valueOf(2), UsuarioTable.getById(2, app).getEstado());
        assertEquals("en ruta", UsuarioTable.getById(2, app).getDetail());
        assertEquals(Integer.valueOf(0), UsuarioTable.getById(3, app).getEstado());
        assertNull(UsuarioTable.getById(3, app).getDetail());

        // 7 characters are enough
        UsuarioTable.updateEstadoContactos(app, Arrays.asList(estado("6334445", 1, "")));
        assertEquals(Integer.valueOf(1), UsuarioTable.getById(3, app).getEstado());
    }

    @Test
    public void contactFilterMatchesNameIgnoringCaseAndEmptyTextRestoresAll() throws Exception {
        login("699200001");
        // The activity is built only to supply the fragment manager and context that the adapter
        // needs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContactoAdapter adapter = new ContactoAdapter(Arrays.asList(contacto(1, "Ana López", "600111222"),
                contacto(2, "Mariana", "611222333"), contacto(3, "Bruno", "622333444")),
                main.getSupportFragmentManager(), main, false);

        // The text is trimmed and compared without case, so "  ANA " matches "Ana López" and
        // "Mariana" but not "Bruno".
        adapter.getFilter().filter("  ANA ");
        // The filter runs asynchronously, so the test waits on the filtered list, and getItemCount
        // then follows that list.
        waitFor(() -> adapter.mFilteredContactList.size() == 2);
        assertEquals(Arrays.asList("Ana López", "Mariana"), nombres(adapter.mFilteredContactList));
        assertEquals(2, adapter.getItemCount());

        // the rule looks at names only, so a phone finds nobody
        adapter.getFilter().filter("600111");
        waitFor(() -> adapter.mFilteredContactList.isEmpty());

        // Empty text brings back all three contacts in their original order.
        adapter.getFilter().filter("");
        waitFor(() -> adapter.mFilteredContactList.size() == 3);
        assertEquals(Arrays.asList("Ana López", "Mariana", "Bruno"), nombres(adapter.mFilteredContactList));
    }
}
