// Small replacement for the app's backend server: the calls WSConnectionImpl makes, served on
// 127.0.0.1 with users kept in memory. Run main for a standalone server, or start(port) in tests.
package com.torsalin.mutting.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {

    private static class User {
        String token;
        String status = "disponible";
        String deviceId;
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final List<String[]> driving = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    /** Registers (or re-registers) a phone as POST /user does, and returns its new token. */
    public String register(String phone) {
        User u = new User();
        u.token = UUID.randomUUID().toString();
        users.put(digits(phone), u);
        return u.token;
    }

    public boolean registered(String phone) { return users.containsKey(digits(phone)); }

    public String token(String phone) { User u = users.get(digits(phone)); return u == null ? null : u.token; }

    public String status(String phone) { User u = users.get(digits(phone)); return u == null ? null : u.status; }

    public String deviceId(String phone) { User u = users.get(digits(phone)); return u == null ? null : u.deviceId; }

    /** Each record is {userPhone, callerPhone}: the caller was told the user drives. */
    public List<String[]> drivingNotices() { return new ArrayList<>(driving); }

    private static String digits(String phone) { return phone == null ? "" : phone.replaceAll("[^0-9]", ""); }

    private static String phoneOf(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : digits(e.getAsString());
    }

    private JsonObject contact(String phone) {
        JsonObject o = new JsonObject();
        o.addProperty("phone", phone);
        User u = users.get(phone);
        o.addProperty("status", u == null ? "" : u.status);
        o.addProperty("detail", "");
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String caller = digits(ex.getRequestHeaders().getFirst("phone"));
            String token = ex.getRequestHeaders().getFirst("auth_token");
            User me = users.get(caller);
            boolean authed = me != null && me.token.equals(token);
            switch (route) {
                case "POST /user": {
                    String phone = phoneOf(JsonParser.parseString(body).getAsJsonObject().get("phone"));
                    if (phone.isEmpty()) { send(ex, 400, "{\"error\":\"phone\"}"); return; }
                    String t = register(phone);
                    JsonObject o = new JsonObject();
                    o.addProperty("phone", phone);
                    o.addProperty("token", t);
                    o.addProperty("status", "disponible");
                    send(ex, 200, o.toString());
                    return;
                }
                case "POST /darBaja":
                    users.remove(phoneOf(JsonParser.parseString(body).getAsJsonObject().get("phone")));
                    send(ex, 200, "{}");
                    return;
                case "PUT /user":
                case "POST /users":
                case "POST /iamdriving":
                case "POST /addDeviceId":
                    break;
                default:
                    send(ex, 404, "{\"error\":\"not found\"}");
                    return;
            }
            if (!authed) { send(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
            JsonElement json = JsonParser.parseString(body);
            switch (route) {
                case "PUT /user":
                    me.status = json.getAsJsonObject().get("status").getAsString();
                    send(ex, 200, contact(caller).toString());
                    break;
                case "POST /users": {
                    JsonArray out = new JsonArray();
                    for (JsonElement e : json.getAsJsonArray()) {
                        String phone = phoneOf(e.getAsJsonObject().get("phone"));
                        out.add(contact(phone)); // one not registered answers an empty status
                    }
                    send(ex, 200, out.toString());
                    break;
                }
                case "POST /iamdriving":
                    driving.add(new String[]{caller, phoneOf(json.getAsJsonObject().get("phone"))});
                    send(ex, 200, "{}");
                    break;
                default: // POST /addDeviceId
                    me.deviceId = json.getAsJsonObject().get("deviceId").getAsString();
                    send(ex, 200, contact(caller).toString());
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
