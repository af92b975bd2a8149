/*
 * Tests the request layer. BackendRequest is sent through RequestHelper to a local HttpServer to
 * check how gzip and plain bodies are read, and WSConnectionImpl is called against the test
 * backend for contact states, registration and a refused token. Two static parsers are also
 * checked on their edge cases. Each call reports to a Reply, which records the value or the error
 * and sets done, and waitFor polls that flag before the assertions.
 */
package com.torsalin.mutting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.data.Usuario;
import com.torsalin.mutting.request.BackendError;
import com.torsalin.mutting.request.BackendRequest;
import com.torsalin.mutting.request.CustomRequestMethod;
import com.torsalin.mutting.request.HeaderHelper;
import com.torsalin.mutting.request.OnRequestDataListListener;
import com.torsalin.mutting.request.OnRequestDataListener;
import com.torsalin.mutting.request.RequestHelper;
import com.torsalin.mutting.request.WSConnectionImpl;
import com.torsalin.mutting.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RequestTest extends AppTest {

    /** Keeps what reaches a listener. */
    static class Reply<T> implements OnRequestDataListener<T> {
        /**
         * value is set only by onResponse, and error and message only by onError, so a failed call
         * leaves value null.
         */
        T value;
        BackendError error;
        String message;
        /**
         * done is set by both callbacks, so it signals that a call has ended whether it succeeded
         * or failed.
         */
        boolean done;

        @Override
        public void onResponse(T data) {
            value = data;
            done = true;
        }

        @Override
        public void onError(BackendError error, String message) {
            this.error = error;
            this.message = message;
            done = true;
        }
    }

    private WSConnectionImpl ws() {
        // Each call builds a new connection object over the app's request queue and header helper.
        return new WSConnectionImpl(app, new RequestHelper(Utils.provideRequestQueue(app)), HeaderHelper.newInstance(app));
    }

    private static Usuario contacto(String telefono) {
        Usuario u = new Usuario();
        u.setTelefono(telefono);
        return u;
    }

    private static void answer(HttpExchange ex, byte[] body, boolean gzip) throws IOException {
        // The Content-Encoding header is set only for gzip answers; the status and exact length
        // are sent before the body, and closing the stream ends the exchange.
        if (gzip) {
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private String get(String url) throws Exception {
        // GETs the url as a String body and fails the test if an error message arrived.
        Reply<String> reply = new Reply<>();
        new RequestHelper(Utils.provideRequestQueue(app)).addRequest(new BackendRequest<String>(CustomRequestMethod.GET, url, reply));
        waitFor(() -> reply.done);
        assertNull(reply.message);
        return reply.value;
    }

    @Test
    public void gzipAndPlainBodiesReachTheListenerAsText() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            // The compressed JSON holds a line break after the comma and another at the end.
            gz.write("{\"phone\":\"600111222\",\n\"status\":\"conduciendo\"}\n".getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 makes the system pick a free port, which is read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/gzip", ex -> answer(ex, zipped.toByteArray(), true));
        http.createContext("/plain", ex -> answer(ex, "[{\"phone\":\"611222333\"}]".getBytes(StandardCharsets.UTF_8), false));
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            // gunzipped lines are joined without their line breaks
            assertEquals("{\"phone\":\"600111222\",\"status\":\"conduciendo\"}", get(base + "/gzip"));
            assertEquals("[{\"phone\":\"611222333\"}]", get(base + "/plain"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void checkMuttingStatusAnswersEveryContactAsked() throws Exception {
        login("699300001");
        server.register("600300001");
        server.register("600300002");
        Reply<List<Usuario>> reply = new Reply<>();
        // The anonymous listener only forwards the list result to Reply, which takes a
        // single-value listener.
        ws().checkMuttingStatus(new OnRequestDataListListener<Usuario>() {
            @Override
            public void onResponse(List<Usuario> data) {
                reply.onResponse(data);
            }

            @Override
            public void onError(BackendError error, String message) {
                reply.onError(error, message);
            }
        }, Arrays.asList(contacto("600300001"), contacto("600300999"), contacto("600300002")));
        waitFor(() -> reply.done);

        assertNull(reply.message);
        // All three contacts come back in the order they were asked: the registered ones with
        // estado 1 and the unregistered one with estado 0.
        assertEquals(3, reply.value.size());
        assertEquals("600300001", reply.value.get(0).getTelefono());
        assertEquals("600300999", reply.value.get(1).getTelefono());
        assertEquals("600300002", reply.value.get(2).getTelefono());
        assertEquals(Integer.valueOf(1), reply.value.get(0).getEstado());
        assertEquals(Integer.valueOf(0), reply.value.get(1).getEstado());
        assertEquals(Integer.valueOf(1), reply.value.get(2).getEstado());
    }

    @Test
    public void registerInServerAnswersTheNewToken() throws Exception {
        Reply<JSONObject> reply = new Reply<>();
        ws().registerInServer(reply, "600300100");
        waitFor(() -> reply.done);

        assertNull(reply.message);
        // The reply's token field equals the token the server holds for the new phone.
        assertEquals(server.token("600300100"), reply.value.getString("token"));
    }

    @Test
    public void refusedTokenReachesOnErrorWithHttp401() throws Exception {
        login("699300002");
        // Overwriting U_token after login makes the backend refuse the status change.
        DataStore.saveData(DSEnum.U_token, "wrong", app);
        Reply<Usuario> reply = new Reply<>();
        ws().changeStatus(reply, "conduciendo");
        waitFor(() -> reply.done);

        assertNull(reply.value);
        // The refusal arrives as UNK_001 with "HTTP 401" in the message, and the backend keeps
        // "disponible".
        assertEquals(BackendError.UNK_001, reply.error);
        assertTrue(reply.message, reply.message.contains("HTTP 401"));
        assertEquals("disponible", server.status("699300002"));
    }

    @Test
    public void contactMapperDefaultsMissingFieldsAndListParserNeedsAnArray() throws Exception {
        // An empty object maps to telefono "0", estado 0 and detail "", never to nulls.
        Usuario vacio = WSConnectionImpl.jsonContactMapper("{}");
        assertEquals("0", vacio.getTelefono());
        assertEquals(Integer.valueOf(0), vacio.getEstado());
        assertEquals("", vacio.getDetail());
        try {
            // parseContactList requires a JSON array, so a single object throws JSONException.
            ws().parseContactList("{\"phone\":\"600111222\"}");
            fail("a non-array reply must throw");
        } catch (JSONException expected) {
        }
    }
}
