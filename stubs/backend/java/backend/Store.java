/*
 * Stand-in for the app's backend server: its state. Tables of JSON rows in memory, seeded from the
 * data file (system property backend.data), with the uploaded files, sessions and the SMS outbox.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

final class Store {
    static final String HOST = "https://api.example:6628";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The seed's single values: version, category config, district centres. */
    static JsonObject data;
    private static final Map<String, List<JsonObject>> TABLES = new HashMap<>();
    /** Uploaded files by path. */
    static final Map<String, byte[]> FILES = new HashMap<>();
    static final Map<String, Backend.Session> SESSIONS = new HashMap<>();
    static final List<String> OUTBOX = new ArrayList<>();
    /** Latest SMS code per mobile. */
    static final Map<String, String> CODES = new HashMap<>();
    static String captcha;
    private static int next;

    private Store() {
    }

    static void load() {
        String file = System.getProperty("backend.data", "stubs/backend/data.json");
        try {
            data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot read " + file, e);
        }
        TABLES.clear();
        for (String key : new ArrayList<>(data.keySet())) {
            if (data.get(key).isJsonArray()) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : data.remove(key).getAsJsonArray()) {
                    rows.add(e.getAsJsonObject());
                }
                TABLES.put(key, rows);
            }
        }
        FILES.clear();
        SESSIONS.clear();
        OUTBOX.clear();
        CODES.clear();
        captcha = null;
        next = 1000;
    }

    static List<JsonObject> t(String table) {
        return TABLES.computeIfAbsent(table, k -> new ArrayList<>());
    }

    static JsonObject find(String table, String key, String value) {
        return value == null ? null : find(t(table), key, value);
    }

    static JsonObject find(Iterable<?> rows, String key, String value) {
        for (Object row : rows) {
            if (Objects.equals(s((JsonObject) row, key), value)) {
                return (JsonObject) row;
            }
        }
        return null;
    }

    /** The rows of a table whose key equals value. */
    static List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : t(table)) {
            if (value != null && value.equals(s(row, key))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The rows, newest created_date first (later rows first among equal dates). */
    static List<JsonObject> newest(Iterable<?> rows) {
        List<JsonObject> list = new ArrayList<>();
        for (Object row : rows) {
            list.add(0, (JsonObject) row);
        }
        list.sort(Comparator.comparing((JsonObject row) -> s(row, "created_date")).reversed());
        return list;
    }

    static String id() {
        return String.valueOf(next++);
    }

    static String now() {
        return LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(TIME);
    }

    static String ago(int minutes) {
        return LocalDateTime.now(ZoneId.of("Asia/Shanghai")).minusMinutes(minutes).format(TIME);
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean b(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static double d(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    /** The array under key, or an empty one. */
    static JsonArray list(JsonObject o, String key) {
        return o != null && o.get(key) instanceof JsonArray ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** The array under key, made when missing. */
    static JsonArray a(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    /** Keeps an uploaded picture and, when it decodes, a thumbnail of it: {image, s_image}. */
    static JsonObject picture(byte[] bytes) {
        String path = "/app/upload/" + id();
        FILES.put(path + ".jpg", bytes);
        String small = path + ".jpg";
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                int w = Math.min(200, image.getWidth()), h = Math.max(1, image.getHeight() * w / image.getWidth());
                BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = thumb.createGraphics();
                g.drawImage(image, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(thumb, "jpg", out);
                small = path + "_s.jpg";
                FILES.put(small, out.toByteArray());
            }
        } catch (IOException ignored) {
            // not a picture ImageIO reads: the full file stands for its thumbnail
        }
        JsonObject o = new JsonObject();
        o.addProperty("image", HOST + path + ".jpg");
        o.addProperty("s_image", HOST + small);
        return o;
    }
}
