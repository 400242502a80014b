// A stand-in server replacement for the app's site API, used by tests and the start command: the HTTP side.
package com.selnorix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves POST /module/method[/segment...] on 127.0.0.1 from the endpoints that the module classes register,
 * and GET /uploads/name for the files stored by them. State lives in memory and starts from seed.json.
 */
public final class ApiServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Endpoint> endpoints = new HashMap<>();
    private static HttpServer server;
    private static State state;

    private ApiServer() {
    }

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        if (endpoints.isEmpty()) {
            CoreEndpoints.register();
            MediaEndpoints.register();
            ProfileEndpoints.register();
            CountriesEndpoints.register();
            ImEndpoints.register();
            ChatsEndpoints.register();
            FriendsEndpoints.register();
            BlacklistEndpoints.register();
            SpamEndpoints.register();
            UsersEndpoints.register();
            PaymentsEndpoints.register();
            KissesEndpoints.register();
            LikeMeEndpoints.register();
            UsersConnectionsEndpoints.register();
            NearestUsersEndpoints.register();
            FileUploadsEndpoints.register();
            MyGuestsEndpoints.register();
        }
        if (state == null) {
            state = State.load();
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        } catch (IOException e) {
            throw new IllegalStateException("API server cannot listen on port " + port(), e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", ApiServer::exchange);
        // Threads take the daemon flag of the thread that makes them, so the server never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops listening (the state is kept), so a test can see the app without its server. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Puts the state back to the seed: accounts, tokens, languages and files. */
    public static synchronized void reset() {
        state = State.load();
    }

    public static synchronized State state() {
        if (state == null) {
            state = State.load();
        }
        return state;
    }

    /** Registers the endpoint for a path such as "users/view"; segments after it reach it as Request.segment(i). */
    public static synchronized void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("api.port", "8089"));
    }

    /** The absolute URL of a path on this server, e.g. url("uploads/1-a.png"). */
    public static String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("uploads/")) {
                State.Upload file;
                synchronized (ApiServer.class) {
                    file = state.files.get(path.substring("uploads/".length()));
                }
                if (file == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, file.contentType, file.bytes);
                }
                return;
            }
            Reply reply = handle(path, exchange);
            send(exchange, reply.status, "application/json; charset=utf-8",
                GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=utf-8",
                GSON.toJson(Reply.errors(String.valueOf(e)).body).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Reply handle(String path, HttpExchange exchange) throws Exception {
        Form form = new Form(exchange.getRequestURI().getRawQuery());
        form.read(exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()));
        synchronized (ApiServer.class) {
            String[] parts = path.split("/");
            for (int n = parts.length; n > 0; n--) {
                String name = String.join("/", Arrays.copyOfRange(parts, 0, n));
                Endpoint endpoint = endpoints.get(name);
                if (endpoint == null) {
                    continue;
                }
                State.Session session = state.sessions.get(String.valueOf(form.params.get("token")));
                if (session == null && !"get_token".equals(name)) {
                    return Reply.errors("Invalid token").status(401);
                }
                return endpoint.handle(new Request(name, Arrays.asList(parts).subList(n, parts.length),
                    form.params, form.files, state, session));
            }
            return Reply.errors("Unknown method " + path).status(404);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
