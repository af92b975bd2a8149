package com.torsalin.mutting;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torsalin.mutting.activities.MainActivity;
import com.torsalin.mutting.backend.BackendServer;
import com.torsalin.mutting.bd.UsuarioTable;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.services.AppService;
import com.torsalin.mutting.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a new backend stand-in on 127.0.0.1 with the app pointed at it, the phone's
 * agenda and call log as content providers, and the app's static state reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        // A backend of its own for each test, so that no user's state leaks into the next test
        if (server != null) {
            server.stop();
        }
        server = BackendServer.start(0);
        System.setProperty("mutting.ws.url", server.url());
        app = RuntimeEnvironment.getApplication();
        setStatic(HeaderHelper.class, "mInstance", null);
        setStatic(Utils.class, "requestQueue", null);
        AppService.actualizando_agenda = false;
        AppService.actualizando_estados = false;
        Utils.is_background = false;
        Agenda.rows.clear();
        Robolectric.setupContentProvider(Agenda.class, "com.android.contacts");
        Robolectric.setupContentProvider(Agenda.class, "call_log");
    }

    /** Registers the phone at the backend and signs the app in with its token. */
    protected void login(String phone) {
        DataStore.saveData(DSEnum.U_phone, phone, app);
        DataStore.saveData(DSEnum.U_token, server.register(phone), app);
    }

    /** A contact as the usuario table holds it: ids, name and phone. */
    protected static Usuario contacto(int id, String nombre, String telefono) {
        Usuario u = new Usuario();
        u.setId(id);
        u.setIdagenda(id);
        u.setNombre(nombre);
        u.setTelefono(telefono);
        return u;
    }

    /** The main screen of a signed-in user, once the agenda's contacts are stored. */
    protected MainActivity abrirMain(int contactos) throws InterruptedException {
        login("699000000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> UsuarioTable.getAll(app).size() == contactos);
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as replies of other threads arrive. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The view of the tab of that class in the main screen. */
    protected static View vista(MainActivity main, Class<? extends Fragment> tab) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(tab + " not shown");
    }

    private static void setStatic(Class<?> clase, String name, Object value) throws Exception {
        Field field = clase.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /**
     * The phone's providers: rows kept per first path segment ("data", "calls"); a selection of
     * "col=?" clauses joined by OR keeps the rows where any clause matches.
     */
    public static class Agenda extends ContentProvider {
        public static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();

        public static void add(String table, Map<String, Object> row) {
            rows.computeIfAbsent(table, k -> new ArrayList<>()).add(row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows.getOrDefault(uri.getPathSegments().get(0), new ArrayList<>())) {
                boolean match = selection == null;
                if (!match) {
                    String[] clauses = selection.split(" OR ");
                    for (int i = 0; i < clauses.length; i++) {
                        match |= args[i].equals(String.valueOf(row.get(clauses[i].replace("=?", "").trim())));
                    }
                }
                if (match) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
