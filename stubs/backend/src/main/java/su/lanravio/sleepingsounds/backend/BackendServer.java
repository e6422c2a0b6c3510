// Replacement for the app's backend, for local runs and tests: the HTTP server (API calls of SoundsService, placeholder images and audio).
package su.lanravio.sleepingsounds.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on 127.0.0.1 only:
 * <pre>
 * GET    api/categories          {"packs":[…],"categories":[…]}
 * POST   api/categories          multipart "name" + "file" (CSV) → the new category
 * POST   api/events/view         {"packId":N} → {"success":true|false}
 * POST   api/events/sleep        {"packId":N} → {"success":true|false}
 * GET    api/favorites           [{"packId":N},…]          (Bearer token, else 401)
 * POST   api/favorites           {"packId":N} → {"success":…} (Bearer token, else 401)
 * DELETE api/favorites/{packId}  {"success":…}              (Bearer token, else 401)
 * GET    files/images/{name}.png a solid-colour PNG
 * GET    files/audio/{songId}.wav a sine-tone WAV, with Range support
 * </pre>
 * Each start begins from seed.json again.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 8074;

    private static final Pattern FAVORITE_PATH = Pattern.compile("/api/favorites/(\\d+)");
    private static final Pattern IMAGE_PATH = Pattern.compile("/files/images/([A-Za-z0-9_-]+)\\.png");
    private static final Pattern AUDIO_PATH = Pattern.compile("/files/audio/(\\d+)\\.wav");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.:\\[\\]-]+");
    private static final int MAX_JSON_BODY = 64 * 1024;
    private static final int MAX_FORM_BODY = 10 * 1024 * 1024;
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalog catalog = Catalog.fromSeed();
    private final boolean logRequests;

    private BackendServer(int port, boolean logRequests) throws IOException {
        this.logRequests = logRequests;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "backend-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with fresh seed data on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) {
        return start(port, false);
    }

    private static BackendServer start(int port, boolean logRequests) {
        try {
            return new BackendServer(port, logRequests);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start the backend replacement on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the base URL for the app's Retrofit service. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** View events counted for a server pack id since this start (the seed starts at 0). */
    public int viewCount(long packId) {
        return catalog.views(packId);
    }

    /** Sleep events counted for a server pack id since this start (the seed starts at 0). */
    public int sleepCount(long packId) {
        return catalog.sleeping(packId);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.getInteger("backend.port", DEFAULT_PORT);
        BackendServer backend = start(port, true);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend replacement listening on " + backend.baseUrl()
                + " (point the app at it with -Dsleepingsounds.backend.url=" + backend.baseUrl() + ")");
        new CountDownLatch(1).await(); // serve until the process is stopped
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (logRequests) {
                System.out.println(method + " " + exchange.getRequestURI());
            }
            try {
                route(exchange, method, path);
            } catch (BadRequest e) {
                sendJson(exchange, 400, error(e.getMessage()));
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
                sendJson(exchange, 500, error(String.valueOf(e)));
            }
        } catch (IOException e) {
            // the client went away; nothing more to answer
        }
    }

    private void route(HttpExchange exchange, String method, String path) throws IOException {
        Matcher m;
        switch (path) {
            case "/api/categories" -> {
                if (method.equals("GET")) {
                    sendJson(exchange, 200, catalog.categoriesJson(base(exchange), token(exchange)));
                } else if (method.equals("POST")) {
                    createCategory(exchange);
                } else {
                    notAllowed(exchange);
                }
                return;
            }
            case "/api/events/view", "/api/events/sleep" -> {
                if (!method.equals("POST")) {
                    notAllowed(exchange);
                    return;
                }
                long packId = packId(exchange);
                boolean ok = path.endsWith("view") ? catalog.addView(packId) : catalog.addSleep(packId);
                sendJson(exchange, 200, success(ok));
                return;
            }
            case "/api/favorites" -> {
                String token = token(exchange);
                if (token == null) {
                    sendJson(exchange, 401, error("sign in first"));
                } else if (method.equals("GET")) {
                    JsonArray list = new JsonArray();
                    for (long packId : catalog.favorites(token)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("packId", packId);
                        list.add(item);
                    }
                    sendJson(exchange, 200, list);
                } else if (method.equals("POST")) {
                    sendJson(exchange, 200, success(catalog.addFavorite(token, packId(exchange))));
                } else {
                    notAllowed(exchange);
                }
                return;
            }
            default -> {
            }
        }
        if ((m = FAVORITE_PATH.matcher(path)).matches()) {
            String token = token(exchange);
            if (!method.equals("DELETE")) {
                notAllowed(exchange);
            } else if (token == null) {
                sendJson(exchange, 401, error("sign in first"));
            } else {
                sendJson(exchange, 200, success(catalog.removeFavorite(token, Long.parseLong(m.group(1)))));
            }
        } else if ((m = IMAGE_PATH.matcher(path)).matches() && isRead(method)) {
            sendBytes(exchange, "image/png", Placeholders.png(m.group(1)));
        } else if ((m = AUDIO_PATH.matcher(path)).matches() && isRead(method)) {
            Catalog.Song song = catalog.song(Long.parseLong(m.group(1)));
            if (song == null) {
                sendJson(exchange, 404, error("no song " + m.group(1)));
            } else {
                sendAudio(exchange, Placeholders.wav(song.id));
            }
        } else {
            sendJson(exchange, 404, error("no such call: " + method + " " + path));
        }
    }

    private void createCategory(HttpExchange exchange) throws IOException {
        String boundary = Multipart.boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) {
            throw new BadRequest("expected a multipart/form-data body");
        }
        Map<String, Multipart.Part> parts;
        try {
            parts = Multipart.parse(readBody(exchange, MAX_FORM_BODY), boundary);
        } catch (IllegalArgumentException e) {
            throw new BadRequest(e.getMessage());
        }
        Multipart.Part name = parts.get("name");
        Multipart.Part file = parts.get("file");
        if (name == null || name.text().isBlank()) {
            throw new BadRequest("the form needs a \"name\" part");
        }
        if (file == null) {
            throw new BadRequest("the form needs a \"file\" part");
        }
        sendJson(exchange, 200, catalog.createCategory(name.text().trim(), file.fileName(), file.content(), base(exchange)));
    }

    /** Reads {"packId":N} from the request body. */
    private static long packId(HttpExchange exchange) throws IOException {
        String body = new String(readBody(exchange, MAX_JSON_BODY), StandardCharsets.UTF_8);
        try {
            // Gson.fromJson rather than JsonParser.parseString: the app's class path may hold Gson 2.8.5.
            JsonElement json = GSON.fromJson(body, JsonElement.class);
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has("packId")) {
                return json.getAsJsonObject().get("packId").getAsLong();
            }
        } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException e) {
            throw new BadRequest("expected {\"packId\":N}");
        }
        throw new BadRequest("expected {\"packId\":N}");
    }

    /** The Bearer token of the Authorization header, or null. */
    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = header.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    /** This server's URL as the caller reached it (from the Host header), ending with "/". */
    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !HOST.matcher(host).matches()) {
            host = "127.0.0.1:" + port();
        }
        return "http://" + host + "/";
    }

    private static boolean isRead(String method) {
        return method.equals("GET") || method.equals("HEAD");
    }

    private static byte[] readBody(HttpExchange exchange, int limit) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readNBytes(limit + 1);
            if (body.length > limit) {
                throw new BadRequest("request body over " + limit + " bytes");
            }
            return body;
        }
    }

    /** Answers the whole file, or one byte range of it (206) when the Range header asks for one. */
    private static void sendAudio(HttpExchange exchange, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            sendBytes(exchange, "audio/wav", data);
            return;
        }
        Matcher m = RANGE.matcher(range.trim());
        long length = data.length;
        long start;
        long end;
        if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            start = -1;
            end = -1;
        } else if (m.group(1).isEmpty()) { // bytes=-N: the last N bytes
            start = Math.max(0, length - parse(m.group(2)));
            end = length - 1;
        } else {
            start = parse(m.group(1));
            end = m.group(2).isEmpty() ? length - 1 : Math.min(parse(m.group(2)), length - 1);
        }
        if (start < 0 || start >= length || end < start) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        send(exchange, 206, data, (int) start, (int) (end - start + 1));
    }

    private static long parse(String digits) {
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE; // more digits than a long: past any end
        }
    }

    private static void sendBytes(HttpExchange exchange, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        send(exchange, 200, data, 0, data.length);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, data, 0, data.length);
    }

    private static void send(HttpExchange exchange, int status, byte[] data, int offset, int count) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        if (count == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, offset, count);
        }
    }

    private static void notAllowed(HttpExchange exchange) throws IOException {
        sendJson(exchange, 405, error("method " + exchange.getRequestMethod() + " not allowed here"));
    }

    private static JsonObject success(boolean ok) {
        JsonObject json = new JsonObject();
        json.addProperty("success", ok);
        return json;
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("error", message);
        return json;
    }

    /** A request the server cannot read; answered with 400. */
    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }
}
