/*
 * Stand-in for the app's backend server (https://<host>.example:6628/app/...): a small HTTPS server
 * that keeps its data in memory, seeded from stubs/backend/data.json, and does each endpoint's work.
 * This file is the transport: TLS, request parsing, sessions, dispatch and static files.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on port 6628 at the address api.example resolves to, routing each request by its
 * path with the /app/ and v3/ or v4/ prefix removed: an exact route first, else the route of its
 * first segment plus slash. Handlers run one at a time under the class lock; a JsonObject, String
 * or byte array becomes a 200 reply, null a 404, a Fail a code 1 answer. A fixed answer for the
 * host and path skips the handler, and fixed answers, delays, down and version hold until reset()
 * reloads the store. Req merges query, form, multipart and JSON parameters and picks Chinese or
 * Korean text by language.
 */
public final class Backend {
    static final int PORT = 6628;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static final Pattern COOKIE = Pattern.compile("QSID=([\\w-]+)");
    private static boolean started;
    /** While set, every connection is closed unanswered, as if the server could not be reached. */
    private static volatile boolean down;
    /** Fixed answers (text) by host and path, as "api.example/version.php"; delays (ms) by path. */
    private static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    private static final Map<String, Long> DELAYS = new ConcurrentHashMap<>();

    static {
        Users.routes(ROUTES);
        Shops.routes(ROUTES);
        Orders.routes(ROUTES);
        Posts.routes(ROUTES);
        ROUTES.put("img/", r -> picture(r.path));
        ROUTES.put("upload/", r -> Store.FILES.get(r.path));
        ROUTES.put("download/latest.php", r -> {
            File f = new File(System.getProperty("backend.update", ""));
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        });
    }

    private Backend() {
    }

    interface Handler {
        /** A JsonObject (sent as JSON), a String (HTML), bytes (a file) or null (404). */
        Object handle(Req r) throws Exception;
    }

    /** Per-cookie state: failed logins and the captcha last shown. */
    static final class Session {
        int fails;
        String captcha;
    }

    /** An answer with code 1 and this message. */
    static final class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    /** Starts the server once per class loader, on the address api.example resolves to. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        reset();
        InetAddress address = null;
        try {
            address = address();
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/backend.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", Backend::exchange);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            started = true;
            System.out.println("Backend listening on https://" + address.getHostAddress() + ":" + PORT + "/app/");
        } catch (BindException e) {
            started = true;
            System.out.println("Backend: " + address.getHostAddress() + ":" + PORT + " is taken by another instance; using that one");
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start", e);
        }
    }

    /**
     * The address api.example resolves to. The hosts file named by jdk.net.hosts.file is read here,
     * as a JVM that set the property late (mvn -D... exec:java) may have set up its name lookups before.
     */
    private static InetAddress address() throws IOException {
        String hosts = System.getProperty("jdk.net.hosts.file");
        for (String line : hosts == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(hosts))) {
            List<String> names = Arrays.asList(line.trim().split("\\s+"));
            if (names.indexOf("api.example") > 0) {
                return InetAddress.getByName(names.get(0));
            }
        }
        return InetAddress.getByName("api.example");
    }

    /** Puts the state back to the seed. */
    public static synchronized void reset() {
        Store.load();
        down = false;
        ANSWERS.clear();
        DELAYS.clear();
    }

    /**
     * Makes this host and path (as "api.example/version.php", without app/ or v3/) answer this
     * text, until the next reset.
     */
    public static void answer(String path, String text) {
        ANSWERS.put(path, text);
    }

    /** Makes this path (as "login.php") answer only after this many milliseconds, until the next reset. */
    public static void delay(String path, long millis) {
        DELAYS.put(path, millis);
    }

    /** Makes the server unreachable (true) or reachable again. */
    public static void down(boolean down) {
        Backend.down = down;
    }

    /** Makes version.php name this version, until the next reset. */
    public static synchronized void version(String version) {
        Store.data.addProperty("version", version);
    }

    /** The push token the user's device sent last (modify.php type 4000). */
    public static synchronized String pushToken(String userId) {
        JsonObject u = Store.find("users", "user_id", userId);
        return u == null ? null : Store.s(u, "registration_id");
    }

    /** Every SMS sent, as "SMS to <mobile>: <code>". */
    public static synchronized List<String> outbox() {
        return new ArrayList<>(Store.OUTBOX);
    }

    /** The latest SMS code sent to this mobile. */
    public static synchronized String smsCode(String mobile) {
        return Store.CODES.get(mobile);
    }

    /** The text of the captcha image served last. */
    public static synchronized String captcha() {
        return Store.captcha;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void exchange(HttpExchange x) throws IOException {
        try {
            if (down) {
                return;
            }
            String path = x.getRequestURI().getPath();
            String key = path.replaceFirst("^/(app/)?(v[34]/)?", "");
            Handler h = ROUTES.get(key);
            if (h == null) {
                h = ROUTES.get(key.substring(0, key.indexOf('/') + 1));
            }
            Thread.sleep(DELAYS.getOrDefault(key, 0L));
            Object out = ANSWERS.get(x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + "/" + key);
            if (h != null && out == null) {
                Req r = new Req(x, path);
                synchronized (Backend.class) {
                    try {
                        out = h.handle(r);
                    } catch (Fail f) {
                        out = Req.answer(1, f.getMessage());
                        ((JsonObject) out).addProperty("reason", f.getMessage());
                    }
                }
            }
            if (out instanceof JsonObject) {
                send(x, 200, "application/json;charset=UTF-8", GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof String) {
                send(x, 200, "text/html;charset=UTF-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof byte[]) {
                byte[] b = (byte[]) out;
                send(x, 200, b.length > 1 && b[1] == 'P' ? "image/png" : b.length > 0 && b[0] == (byte) 0xFF ? "image/jpeg"
                        : "application/vnd.android.package-archive", b);
            } else {
                send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    /** A placeholder picture: one solid shape, its colour derived from the path. */
    static byte[] picture(String path) throws IOException {
        boolean tall = path.contains("guide"), square = path.matches(".*/(avatar|logo|category)/.*");
        BufferedImage image = new BufferedImage(tall ? 360 : square ? 120 : 320, tall ? 640 : square ? 120 : 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF4F1EC));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.getHSBColor((path.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.85f));
        g.fillOval(image.getWidth() / 6, image.getHeight() / 6, image.getWidth() * 2 / 3, image.getHeight() * 2 / 3);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One request: its parameters from the query, a urlencoded, multipart or JSON body, merged. */
    static final class Req {
        final String path;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonObject json;
        String body;
        private final HttpExchange x;
        private Session session;

        Req(HttpExchange x, String path) throws IOException {
            this.x = x;
            this.path = path;
            form(x.getRequestURI().getRawQuery());
            byte[] raw = readAll(x.getRequestBody());
            body = new String(raw, StandardCharsets.UTF_8);
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (boundary.find()) {
                multipart(raw, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1));
            } else if (body.trim().startsWith("{")) {
                try {
                    json = new JsonParser().parse(body).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        if (e.getValue().isJsonPrimitive()) {
                            p.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                } catch (RuntimeException notJson) {
                    json = null;
                }
            } else if (type.contains("urlencoded")) {
                form(body);
            }
        }

        /** The session of the request's cookie, made (and its cookie set) when there is none. */
        Session session() {
            if (session != null) {
                return session;
            }
            Matcher cookie = COOKIE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
            String id = cookie.find() ? cookie.group(1) : null;
            if (id == null || !Store.SESSIONS.containsKey(id)) {
                id = UUID.randomUUID().toString();
                Store.SESSIONS.put(id, new Session());
                x.getResponseHeaders().add("Set-Cookie", "QSID=" + id + "; Path=/");
            }
            session = Store.SESSIONS.get(id);
            return session;
        }

        private void form(String s) throws UnsupportedEncodingException {
            if (s == null) {
                return;
            }
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                try {
                    p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException notForm) {
                    // a raw body that is not a form
                }
            }
        }

        private void multipart(byte[] raw, byte[] separator) {
            int at = indexOf(raw, separator, 0);
            while (at >= 0) {
                int start = at + separator.length + 2;
                int end = indexOf(raw, separator, start);
                int head = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (end < 0 || head < 0 || head > end) {
                    return;
                }
                String headers = new String(raw, start, head - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(raw, head + 4, end - 2);
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) {
                        files.put(name.group(1), content);
                    } else if (!"null".equals(new String(content, StandardCharsets.UTF_8))) {
                        // xUtils sends a null value as the text "null" in multipart
                        p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                at = end;
            }
        }

        private static int indexOf(byte[] data, byte[] part, int from) {
            outer:
            for (int i = from; i <= data.length - part.length; i++) {
                for (int j = 0; j < part.length; j++) {
                    if (data[i + j] != part[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        String p(String key) {
            String v = p.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        /** The parameter, or a failure saying it is missing. */
        String need(String key, String zh, String ko) {
            String v = p(key);
            check(v != null && !v.trim().isEmpty(), zh, ko);
            return v.trim();
        }

        double num(String key, double otherwise) {
            try {
                return Double.parseDouble(p(key));
            } catch (NullPointerException | NumberFormatException e) {
                return otherwise;
            }
        }

        int i(String key, int otherwise) {
            return (int) num(key, otherwise);
        }

        String t(String zh, String ko) {
            return "ko".equals(p("language")) ? ko : zh;
        }

        void check(boolean ok, String zh, String ko) {
            if (!ok) {
                throw new Fail(t(zh, ko));
            }
        }

        Fail fail(String zh, String ko) {
            return new Fail(t(zh, ko));
        }

        static JsonObject answer(int code, String msg) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("msg", msg);
            return o;
        }

        JsonObject ok() {
            return answer(0, t("成功", "성공"));
        }

        JsonObject ok(String zh, String ko) {
            return answer(0, t(zh, ko));
        }

        /** Adds total_count and the requested page of rows (all without page and limit; null when empty). */
        JsonObject page(JsonObject o, String key, List<JsonObject> rows, Function<JsonObject, JsonObject> view) {
            o.addProperty("total_count", rows.size());
            int limit = Math.max(1, i("limit", 10)), from = (Math.max(1, i("page", 1)) - 1) * limit;
            List<JsonObject> part = p("page") == null && p("limit") == null ? rows
                    : rows.subList(Math.min(from, rows.size()), Math.min(from + limit, rows.size()));
            if (part.isEmpty()) {
                o.add(key, null);
            } else {
                JsonArray list = new JsonArray();
                for (JsonObject row : part) {
                    list.add(view.apply(row));
                }
                o.add(key, list);
            }
            return o;
        }
    }
}
