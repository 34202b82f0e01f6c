/*
 * Stand-in for the app's backend, which is not here. A small working replacement on the JDK's
 * HttpServer: one handler per path ApiController posts to, plus the images under img/, the hosted
 * payment pages the Mercury and MSU webviews open, and the card token service HeartlandToken calls.
 * State lives in memory (State), seeded from stubs/server/seed.json at start.
 *
 * Start: java -cp target/classes:<gson.jar> server.StandInServer [port] [data dir]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Routes every request by its path with leading slashes removed: first to the registered API
 * handlers, then to files under img/, then to Payments, and otherwise to a 404. Any exception
 * becomes a 500, and the exchange is always closed. An API call parses the JSON body and takes its
 * "data" and "auth" objects. It then sweeps lapsed holds and runs the handler while locking State,
 * so only one API call runs at a time across the four pool threads. A Refusal becomes result 0
 * with its message and an optional error_code, and every API reply is sent as HTTP 200 JSON.
 */
public class StandInServer {

    public static final int PORT = 8765;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One API call: the "data" and "auth" parts of the body the app posts. */
    interface Handler {
        JsonObject handle(Call call);
    }

    static class Call {
        final State state;
        final JsonObject data;
        final JsonObject auth;

        Call(State state, JsonObject data, JsonObject auth) {
            this.state = state;
            this.data = data;
            this.auth = auth;
        }

        String str(String key) {
            JsonElement value = data.get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        int integer(String key, int fallback) {
            String value = str(key);
            try {
                return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The logged-in user, or null for a guest; a stale login is refused. */
        State.User user() {
            return state.authUser(auth);
        }

        State.User requireUser() {
            State.User user = user();
            if (user == null) {
                throw new State.Refusal(State.ACCOUNT_DATA_ERROR);
            }
            return user;
        }
    }

    private final HttpServer http;
    private final Map<String, Handler> api = new HashMap<>();
    final State state;
    final Path dir;

    private StandInServer(int port, Path dir) throws IOException {
        this.dir = dir;
        this.state = State.load(dir.resolve("seed.json"), "http://127.0.0.1:" + port + "/");
        Accounts.register(api);
        Catalog.register(api);
        Bookings.register(api);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
    }

    /** Starts on the port with the data in stubs/server (relative to the working directory). */
    public static StandInServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server"));
    }

    public static StandInServer start(int port, Path dir) throws IOException {
        StandInServer server = new StandInServer(port, dir);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path dir = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "server");
        start(port, dir);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (data " + dir.toAbsolutePath() + ")");
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            // The app joins url_root and a path that may start with "/" (URL_LOGOUT, CONCESSIONS_ROOT).
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            Handler handler = api.get(path);
            if (handler != null) {
                answerApi(exchange, path, handler);
            } else if (path.startsWith("img/")) {
                answerImage(exchange, path);
            } else if (!Payments.serve(this, exchange, path)) {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void answerApi(HttpExchange exchange, String path, Handler handler) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
        } catch (Exception e) {
            send(exchange, 400, "text/plain", "The body is not a JSON object");
            return;
        }
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        JsonObject auth = body.has("auth") && body.get("auth").isJsonObject() ? body.getAsJsonObject("auth") : null;
        JsonObject reply;
        synchronized (state) {
            state.sweep();
            try {
                reply = handler.handle(new Call(state, data, auth));
            } catch (State.Refusal refusal) {
                reply = fail(refusal.getMessage());
                if (refusal.errorCode != null) {
                    reply.addProperty("error_code", refusal.errorCode);
                }
            }
        }
        System.out.println("POST " + path + " -> " + reply.get("result") + " " + (reply.has("msg") ? reply.get("msg") : ""));
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    private void answerImage(HttpExchange exchange, String path) throws IOException {
        Path file = dir.resolve(path).normalize();
        if (!file.startsWith(dir.resolve("img").normalize()) || !Files.isRegularFile(file)) {
            // Every picture the data names has a file; an unknown one gets the plain placeholder.
            file = dir.resolve("img/placeholder.png");
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JsonObject ok(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 1);
        if (msg != null) {
            reply.addProperty("msg", msg);
        }
        return reply;
    }

    static JsonObject fail(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 0);
        reply.addProperty("msg", msg);
        return reply;
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The query string, or a form body, as a map. */
    static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
