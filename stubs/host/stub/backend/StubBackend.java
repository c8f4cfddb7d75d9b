// Stands in for the app's backend server (the REST API declared in service/APIService.kt and the
// media host its base_url fields name), which can't be had here. It listens on 127.0.0.1 only,
// keeps its own state seeded from backend.json (next to this file) and serves media/ under
// <baseUrl>media/. Codes (OTP) are printed to System.out instead of being sent by SMS, and no
// answer carries them: the code the user types is checked here. The payment
// gateways (2C2P, Codapay) always answer unpaid; only a manual slip makes an album pending. No user
// owns an album in backend.json: ownership is read from a user's "own" list in the live state when
// it answers, which only the tests set.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StubBackend {
    private static final String DIR = "stub/backend/";
    private static final Pattern SONGS = Pattern.compile("/api/songs/(\\d+)"), SHARE = Pattern.compile("/(audio|video)/(\\d+)");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, long[]> tokens = new HashMap<>();           // token -> {user id, expiry millis}
    private final Map<String, String> codes = new HashMap<>();            // "register:<mobile>" / "recovery:<mobile>" -> code
    private final Map<String, Set<Integer>> marks = new HashMap<>();      // "like:album:<id>" ... -> user ids
    private final Map<Integer, JsonObject[]> songs = new HashMap<>();     // song id -> {song, album}
    private final List<JsonObject> payments = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();               // "GET /api/...?query", in order

    private StubBackend(int port, JsonObject data) throws IOException {
        this.data = data;
        for (JsonObject a : all("albums")) for (JsonElement e : arr(a, "songs")) songs.put(n(e.getAsJsonObject(), "id"), new JsonObject[]{e.getAsJsonObject(), a});
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the state of backend.json. */
    public static StubBackend start(int port) {
        try {
            return new StubBackend(port, new JsonParser().parse(new String(read("backend.json"), StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("stub backend: " + e.getMessage(), e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** The live state (seeded from backend.json), for the host and the tests to read and set. */
    public JsonObject data() { return data; }

    /** The last code (OTP) issued to this mobile number, for a register or a password recovery. */
    public synchronized String lastCode(String mobileNo) {
        String r = codes.get("register:" + mobileNo);
        return r != null ? r : codes.get("recovery:" + mobileNo);
    }

    /** The users a mark holds, e.g. "offline:song:201" (the songs a user saved offline). */
    public synchronized Set<Integer> marked(String key) { return new HashSet<>(mark(key)); }

    /** The API requests served so far ("GET /api/all_karaoke?page=2"), media files aside. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    public static void main(String[] args) {
        StubBackend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(b.baseUrl());
    }

    // ---- files: the class path first, then stubs/host/stub/backend/ under the working directory

    private static byte[] read(String name) throws IOException {
        if (name.contains("..")) return null;
        try (InputStream in = StubBackend.class.getClassLoader().getResourceAsStream(DIR + name)) {
            if (in != null) return in.readAllBytes();
        }
        Path p = Paths.get(System.getProperty("stub.backend.dir", "stubs/host/" + DIR), name);
        if (Files.isRegularFile(p)) return Files.readAllBytes(p);
        if (name.equals("backend.json")) throw new IOException("backend.json not found");
        return null;
    }

    // ---- HTTP

    private static final class Req {
        String path, auth;
        final Map<String, String> f = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonObject user;
        int uid;
    }

    private static final class Res {
        final int code; final String type; final byte[] body;
        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Res res;
            if (path.startsWith("/media/")) res = media(ex, path.substring(7));
            else {
                Req r = new Req();
                r.path = path;
                r.auth = ex.getRequestHeaders().getFirst("Authorization");
                parse(ex.getRequestURI().getRawQuery(), r.f);
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8), r.f);
                else if (type.startsWith("multipart/form-data")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
                synchronized (this) { requests.add(ex.getRequestMethod() + " " + ex.getRequestURI()); res = route(r); }
                System.out.println("[stub-backend] " + ex.getRequestMethod() + " " + path + " -> " + res.code);
            }
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] b = "{\"message\":\"Server Error\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        } finally {
            ex.close();
        }
    }

    private static void parse(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts into r.f, file parts (those with a filename) into r.files. */
    private static void multipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) r.files.put(name.group(1), bytes);
            else r.f.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** Media files and uploads, with single byte ranges for players that seek. */
    private Res media(HttpExchange ex, String name) throws IOException {
        byte[] b = uploads.containsKey(name) ? uploads.get(name) : read("media/" + name);
        if (b == null) return new Res(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "mp3", "audio/mpeg", "mp4", "video/mp4").getOrDefault(ext, "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (!m.matches()) return new Res(200, type, b);
        int from = m.group(1).isEmpty() ? Math.max(0, b.length - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
        int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(m.group(2)));
        if (from >= b.length || from > to) return new Res(416, type, new byte[0]);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        return new Res(206, type, Arrays.copyOfRange(b, from, to + 1));
    }

    // ---- JSON and state helpers

    private Res json(int code, Object... kv) { return new Res(code, "application/json", gson.toJson(obj(kv)).getBytes(StandardCharsets.UTF_8)); }

    private Res ok(Object... kv) { return json(200, kv); }

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] == null ? JsonNull.INSTANCE : kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : gson.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonArray list(List<JsonObject> l) { JsonArray a = new JsonArray(); l.forEach(a::add); return a; }

    private static String s(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }

    private static int n(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }

    private static JsonArray arr(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }

    private List<JsonObject> all(String k) { List<JsonObject> l = new ArrayList<>(); arr(data, k).forEach(e -> l.add(e.getAsJsonObject())); return l; }

    private List<JsonObject> where(String k, Predicate<JsonObject> p) { return all(k).stream().filter(p).collect(Collectors.toList()); }

    private JsonObject find(String k, String field, String value) {
        return value == null || value.isEmpty() ? null : all(k).stream().filter(o -> value.equals(s(o, field))).findFirst().orElse(null);
    }

    private JsonObject byId(String k, String id) { return find(k, "id", id); }

    private Set<Integer> mark(String key) { return marks.computeIfAbsent(key, x -> new HashSet<>()); }

    private boolean toggle(String key, int uid) { Set<Integer> s = mark(key); if (s.remove(uid)) return false; s.add(uid); return true; }

    /** album -> "Own" / "Pending", read from the user's "own" and "pending" lists in the live state. */
    private Map<Integer, String> bought(int uid) {
        Map<Integer, String> b = new HashMap<>();
        JsonObject u = byId("users", String.valueOf(uid));
        if (u != null) for (String k : new String[]{"pending", "own"}) for (JsonElement e : arr(u, k)) b.put(e.getAsInt(), k.equals("own") ? "Own" : "Pending");
        return b;
    }

    private String media() { return baseUrl() + "media/"; }

    private String code(String kind, String mobile) {
        String c = String.valueOf(100000 + random.nextInt(900000));
        codes.put(kind + ":" + mobile, c);
        System.out.println("[stub-backend] SMS to " + mobile + ": your " + kind + " code is " + c);
        return c;
    }

    private String issue(JsonObject u) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        long ttl = n(data, "token_ttl_seconds");   // 0 or missing: tokens never expire
        tokens.put(t.toString(), new long[]{n(u, "id"), ttl > 0 ? System.currentTimeMillis() + 1000L * ttl : Long.MAX_VALUE});
        return t.toString();
    }

    private JsonObject authorised(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        long[] t = tokens.get(header.substring(7).trim());
        if (t == null) return null;
        if (t[1] < System.currentTimeMillis()) { tokens.remove(header.substring(7).trim()); return null; }
        return byId("users", String.valueOf(t[0]));
    }

    /** Laravel-style field errors: {"field": ["message"]}; empty when all is well. */
    private static Map<String, List<String>> required(Req r, String... fields) {
        Map<String, List<String>> e = new LinkedHashMap<>();
        for (String f : fields) if (blank(r.f.get(f))) err(e, f, "The " + f.replace('_', ' ') + " field is required.");
        return e;
    }

    private static void err(Map<String, List<String>> e, String field, String message) { e.putIfAbsent(field, List.of(message)); }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private static String nul(String s) { return blank(s) ? null : s; }

    private static boolean isImage(byte[] b) {
        return b != null && b.length > 3 && ((b[0] & 0xff) == 0x89 && b[1] == 'P' || (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8);
    }

    private static int page(Req r) { try { return Math.max(1, Integer.parseInt(r.f.getOrDefault("page", "1"))); } catch (NumberFormatException e) { return 1; } }

    private int per() { return Math.max(1, n(data, "per_page")); }

    /** The asked page; a request that asks for no page (a search) gets every match in one list. */
    private <T> List<T> slice(List<T> l, Req r) { return r.f.containsKey("page") ? slice(l, page(r)) : l; }

    private <T> List<T> slice(List<T> l, int page) { int from = Math.min(l.size(), (page - 1) * per()); return l.subList(from, Math.min(l.size(), from + per())); }

    private int lastPage(List<?> l) { return Math.max(1, (l.size() + per() - 1) / per()); }

    private static boolean matches(String name, String q) { return blank(q) || name.toLowerCase().contains(q.trim().toLowerCase()); }

    // ---- views: the JSON shapes of models/ and remote_model/

    private String status(JsonObject album, int uid) {
        return n(album, "price") == 0 ? "Free" : bought(uid).getOrDefault(n(album, "id"), "Buy");
    }

    private boolean playable(JsonObject album, int uid) { String st = status(album, uid); return st.equals("Free") || st.equals("Own"); }

    private JsonObject albumView(JsonObject a, int uid) {
        JsonObject artist = byId("artists", s(a, "artist_id"));
        return obj("album_cover_image", s(a, "album_cover_image"), "album_status", status(a, uid), "album_title", s(a, "album_title"),
                "album_type", s(a, "album_type"), "artist", obj("avator", s(artist, "avator"), "name", s(artist, "name")),
                "id", n(a, "id"), "price", n(a, "price"), "publish_date", s(a, "publish_date"));
    }

    private List<JsonObject> albums(int uid, Predicate<JsonObject> p) {
        return all("albums").stream().filter(p).map(a -> albumView(a, uid)).collect(Collectors.toList());
    }

    private JsonObject songView(JsonObject song, JsonObject album, int uid) {
        boolean full = playable(album, uid);
        return obj("artist_name", s(byId("artists", s(album, "artist_id")), "name"), "demo_song_duration", s(song, "demo_song_duration"),
                "demo_song_link", s(song, "demo_song_link"), "file_type", s(song, "file_type"), "id", n(song, "id"),
                "image_lyrics", s(song, "image_lyrics"), "lyrics", s(song, "lyrics"),
                "paid_song_duration", full ? s(song, "paid_song_duration") : null, "paid_song_link", full ? s(song, "paid_song_link") : null,
                "title", s(song, "title"), "album_status", status(album, uid),
                "song_user_status", mark("fav:song:" + n(song, "id")).contains(uid) ? "favourite" : "unfavourite");
    }

    private List<JsonObject> songs(int uid, Predicate<JsonObject[]> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject a : all("albums")) for (JsonElement e : arr(a, "songs")) {
            JsonObject[] sa = {e.getAsJsonObject(), a};
            if (p.test(sa)) l.add(songView(sa[0], a, uid));
        }
        return l;
    }

    private List<JsonObject> playableSongs(int uid, String type) {
        return songs(uid, sa -> type.equals(s(sa[1], "album_type")) && playable(sa[1], uid));
    }

    private JsonObject artistView(JsonObject a, int uid, boolean list) {
        JsonObject o = obj("avator", s(a, "avator"), "created_at", s(a, "created_at") == null ? "2021-01-01 00:00:00" : s(a, "created_at"),
                "fb_url", s(a, "fb_url"), "id", n(a, "id"), "name", s(a, "name"), "phone_no", s(a, "phone_no"), "status", 1,
                "updated_at", s(a, "created_at") == null ? "2021-01-01 00:00:00" : s(a, "created_at"), "user_id", n(a, "user_id"));
        if (list) {
            o.addProperty("follow_status", follow(a, uid));
            o.addProperty("total_albums", where("albums", x -> n(x, "artist_id") == n(a, "id")).size());
        }
        return o;
    }

    private String follow(JsonObject artist, int uid) { return mark("follow:artist:" + n(artist, "id")).contains(uid) ? "Following" : "Follow"; }

    private JsonObject karaokeView(JsonObject k) {
        JsonObject album = byId("albums", s(k, "album_id"));
        JsonObject artist = album == null ? new JsonObject() : byId("artists", s(album, "artist_id"));
        return obj("album_id", n(k, "album_id"), "album_title", album == null ? "" : s(album, "album_title"), "artist_id", n(artist, "id"),
                "artist_name", s(artist, "name"), "file_type", s(k, "file_type"), "id", n(k, "id"), "image_lyrics", s(k, "image_lyrics"),
                "karaoke_song_duration", s(k, "karaoke_song_duration"), "karaoke_song_link", s(k, "karaoke_song_link"),
                "lyrics", s(k, "lyrics"), "title", s(k, "title"));
    }

    private JsonObject etmView(JsonObject e, int uid) {
        int id = n(e, "id");
        String at = s(e, "created_at");
        List<JsonObject> images = new ArrayList<>(), videos = new ArrayList<>();
        for (JsonElement x : arr(e, "images")) images.add(obj("created_at", at, "entertainment_id", id, "id", id * 100 + images.size() + 1, "image_name", x.getAsString(), "updated_at", at));
        for (JsonElement x : arr(e, "videos")) videos.add(obj("created_at", at, "entertainment_id", id, "id", id * 100 + videos.size() + 1, "updated_at", at, "video_name", x.getAsString()));
        return obj("active", 1, "content", s(e, "content"), "created_at", at, "en_type", s(e, "en_type"), "entertainment_images", list(images),
                "entertainment_video", list(videos), "id", id, "like_status", mark("like:etm:" + id).contains(uid) ? "liked" : "unliked",
                "publish_date", s(e, "publish_date"), "title", s(e, "title"), "total_like", mark("like:etm:" + id).size(), "updated_at", at,
                "user_id", n(e, "user_id"), "videoviewcounter", String.valueOf(n(e, "videoviewcounter")));
    }

    private JsonObject userView(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"active", "address", "avator", "city", "country", "dob", "email", "gender", "id", "mobile_no", "nick_name"})
            o.add(k, u.has(k) ? u.get(k) : JsonNull.INSTANCE);
        return o;
    }

    private List<JsonObject> notis(int uid) {
        return where("notifications", x -> n(x, "user_id") == 0 || n(x, "user_id") == uid).stream().map(x -> obj(
                "created_at", s(x, "created_at"), "created_date", s(x, "created_at").substring(0, 10), "description", s(x, "description"),
                "id", n(x, "id"), "seen_status", mark("seen:noti:" + n(x, "id")).contains(uid) ? 1 : 0, "status", "active",
                "title", s(x, "title"), "updated_at", s(x, "created_at"), "user_id", uid)).collect(Collectors.toList());
    }

    // ---- the API

    private Res route(Req r) {
        String p = r.path, m = r.f.getOrDefault("mobile_no", "").trim();
        switch (p) {   // calls made before login
            case "/api/appversion": return ok("android", data.get("android"), "status", "success");
            case "/api/termsandconditions": return new Res(200, "text/html; charset=utf-8", s(data, "terms").getBytes(StandardCharsets.UTF_8));
            case "/api/login": {
                Map<String, List<String>> e = required(r, "mobile_no", "password");
                if (!e.isEmpty()) return json(422, "messages", e, "status", "fail");
                JsonObject u = find("users", "mobile_no", m);
                if (u == null || !r.f.get("password").equals(s(u, "password")))
                    return ok("status", "fail", "token", "", "messages", "The mobile number or password is incorrect.");
                if (n(u, "active") != 1) return ok("status", "fail", "token", "", "messages", "This account is not verified yet.");
                return ok("status", "success", "token", issue(u), "messages", "Login successful.");
            }
            case "/api/register": {
                Map<String, List<String>> e = required(r, "nick_name", "mobile_no", "password", "password_confirm");
                JsonObject u = find("users", "mobile_no", m);
                if (!m.isEmpty() && !m.matches("\\+?\\d{7,15}")) err(e, "mobile_no", "The mobile no format is invalid.");
                if (u != null && n(u, "active") == 1) err(e, "mobile_no", "The mobile no has already been taken.");
                if (r.f.getOrDefault("password", "x".repeat(6)).length() < 6) err(e, "password", "The password must be at least 6 characters.");
                if (!blank(r.f.get("password_confirm")) && !r.f.get("password_confirm").equals(r.f.get("password")))
                    err(e, "password_confirm", "The password confirm and password must match.");
                if (!e.isEmpty()) return ok("mobile_no", m, "otp_code", 0, "status", "fail", "messages", e);
                if (u == null) {
                    u = obj("id", all("users").stream().mapToInt(x -> n(x, "id")).max().orElse(0) + 1, "mobile_no", m, "email", null,
                            "gender", null, "dob", null, "address", null, "city", null, "country", null, "avator", null);
                    data.getAsJsonArray("users").add(u);
                }
                u.addProperty("nick_name", r.f.get("nick_name"));
                u.addProperty("password", r.f.get("password"));
                u.addProperty("active", 0);
                code("register", m);
                return ok("mobile_no", m, "status", "success");
            }
            case "/api/resend_otp_code": {
                JsonObject u = find("users", "mobile_no", m);
                if (u == null || n(u, "active") == 1)
                    return ok("mobile_no", m, "otp_code", 0, "status", "fail", "messages", obj("mobile_no", List.of("The selected mobile no is invalid.")));
                code("register", m);
                return ok("mobile_no", m, "status", "success");
            }
            case "/api/check_register_otp": {
                JsonObject u = find("users", "mobile_no", m);
                String c = r.f.getOrDefault("otp_code", "").trim();
                if (c.isEmpty()) return ok("status", "fail", "token", "", "messages", "The otp code field is required.");
                if (u == null || !c.equals(codes.get("register:" + m))) return ok("status", "fail", "token", "", "messages", "The OTP code is invalid.");
                codes.remove("register:" + m);
                u.addProperty("active", 1);
                return ok("status", "success", "token", issue(u), "messages", "Your account has been verified.");
            }
            case "/api/forget_password": {
                if (m.isEmpty()) return ok("status", "fail", "messages", obj("mobile_no", List.of("The mobile no field is required.")));
                JsonObject u = find("users", "mobile_no", m);
                if (u == null || n(u, "active") != 1) return json(404, "messages", "No account was found with this mobile number.", "status", "fail");
                code("recovery", m);
                return ok("mobile_no", m, "status", "success");
            }
            case "/api/resend_recovery_code": {
                if (find("users", "mobile_no", m) == null || !codes.containsKey("recovery:" + m))
                    return ok("mobile_no", m, "otp_code", 0, "status", "fail", "messages", "No password recovery was asked for this mobile number.");
                code("recovery", m);
                return ok("mobile_no", m, "status", "success", "messages", "The code has been sent again.");
            }
            case "/api/check_recovery_code": {
                String c = r.f.getOrDefault("otp_code", "").trim();
                if (c.isEmpty()) return ok("messages", "The otp code field is required.", "status", "fail");
                if (!c.equals(codes.get("recovery:" + m))) return ok("messages", "The OTP code is invalid.", "status", "fail");
                return ok("messages", "The code is correct.", "status", "success");
            }
            case "/api/reset_password": {
                JsonObject u = find("users", "mobile_no", m);
                if (u == null || !r.f.getOrDefault("otp_code", "").equals(codes.get("recovery:" + m)))
                    return json(400, "message", "The OTP code is invalid or has expired.", "status", "fail");
                Map<String, List<String>> e = required(r, "new_password", "confirm_password");
                if (r.f.getOrDefault("new_password", "x".repeat(6)).length() < 6) err(e, "new_password", "The new password must be at least 6 characters.");
                if (!blank(r.f.get("confirm_password")) && !r.f.get("confirm_password").equals(r.f.get("new_password")))
                    err(e, "confirm_password", "The confirm password and new password must match.");
                if (!e.isEmpty()) return ok("message", "", "status", "fail", "messages", e);
                codes.remove("recovery:" + m);
                u.addProperty("password", r.f.get("new_password"));
                return ok("message", "Your password has been reset.", "status", "success");
            }
            case "/api/facebook/login":
            case "/api/google/login": {
                Map<String, List<String>> e = required(r, "provider_key", "provider_name");
                if (!e.isEmpty()) return json(422, "messages", e, "status", "fail");
                String key = r.f.get("provider_key"), prov = r.f.get("provider_name"), email = nul(r.f.get("email"));
                JsonObject u = where("users", x -> key.equals(s(x, "provider_key")) && prov.equals(s(x, "provider_name"))).stream().findFirst().orElse(null);
                if (u == null) {
                    if (find("users", "email", email) != null)
                        return ok("status", "fail", "token", "", "messages", "This email is already used by another account.");
                    u = obj("id", all("users").stream().mapToInt(x -> n(x, "id")).max().orElse(0) + 1, "mobile_no", null, "password", null,
                            "nick_name", r.f.getOrDefault("nick_name", prov + " user"), "email", email, "gender", null, "dob", null, "address", null,
                            "city", null, "country", null, "avator", null, "active", 1, "provider_name", prov, "provider_key", key);
                    data.getAsJsonArray("users").add(u);
                }
                return ok("status", "success", "token", issue(u), "messages", "Login successful.");
            }
            default:
        }
        Matcher share = SHARE.matcher(p);
        if (share.matches()) {
            JsonObject a = byId("albums", share.group(2));
            if (a == null || !share.group(1).equals(s(a, "album_type"))) return json(404, "message", "Not Found");
            return new Res(200, "text/html; charset=utf-8", ("<html><body><h3>" + s(a, "album_title") + "</h3><p>Open it in the app.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        r.user = authorised(r.auth);
        if (r.user == null) return json(401, "message", "Unauthenticated.");
        return authorisedRoute(r, r.uid = n(r.user, "id"), p);
    }

    private Res authorisedRoute(Req r, int uid, String p) {
        JsonObject u = r.user;
        Matcher songsOf = SONGS.matcher(p);
        if (songsOf.matches()) {
            JsonObject a = byId("albums", songsOf.group(1));
            if (a == null) return json(404, "message", "Album not found.", "status", "fail");
            int id = n(a, "id");
            List<JsonObject> l = songs(uid, sa -> sa[1] == a);
            String at = s(a, "publish_date") + " 00:00:00";
            JsonObject x = obj("album_cover_image", s(a, "album_cover_image"), "album_status", status(a, uid), "album_title", s(a, "album_title"),
                    "album_type", s(a, "album_type"), "artist_id", n(a, "artist_id"), "created_at", at, "for_sale", n(a, "price") > 0 ? 1 : 0,
                    "id", id, "price", n(a, "price"), "publish_date", s(a, "publish_date"), "updated_at", at,
                    "like_count", mark("like:album:" + id).size(), "user_status", mark("like:album:" + id).contains(uid) ? "like" : "unlike",
                    "user_id", n(byId("artists", s(a, "artist_id")), "user_id"));
            return ok("album", x, "share_url", baseUrl() + s(a, "album_type") + "/" + id, "base_url", media(), "song", list(l), "total_songs", l.size());
        }
        String type = p.endsWith("/audio") ? "audio" : "video";
        switch (p) {
            case "/api/user": return ok("base_url", media(), "status", "success", "user", userView(u));
            case "/api/user/update": {
                Map<String, List<String>> e = required(r, "nick_name", "gender", "dob");
                if (!blank(r.f.get("gender")) && !List.of("Male", "Female", "Other").contains(r.f.get("gender"))) err(e, "gender", "The selected gender is invalid.");
                if (!blank(r.f.get("dob")) && !r.f.get("dob").matches("\\d{4}-\\d{1,2}-\\d{1,2}")) err(e, "dob", "The dob is not a valid date.");
                if (!e.isEmpty()) return ok("messages", e, "status", "fail", "message", "");
                for (String k : new String[]{"nick_name", "email", "gender", "dob", "address", "city", "country"}) u.add(k, nul(r.f.get(k)) == null ? JsonNull.INSTANCE : new JsonPrimitive(r.f.get(k).trim()));
                return ok("status", "success", "message", "Your profile has been updated.");
            }
            case "/api/user/change_password": {
                Map<String, List<String>> e = required(r, "current_password", "new_password", "confirm_password");
                if (!blank(r.f.get("current_password")) && !r.f.get("current_password").equals(s(u, "password")))
                    err(e, "current_password", "The current password is incorrect.");
                if (r.f.getOrDefault("new_password", "x".repeat(6)).length() < 6) err(e, "new_password", "The new password must be at least 6 characters.");
                if (!blank(r.f.get("confirm_password")) && !r.f.get("confirm_password").equals(r.f.get("new_password")))
                    err(e, "confirm_password", "The confirm password and new password must match.");
                if (!e.isEmpty()) return ok("message", "", "messages", e, "status", "fail");
                u.addProperty("password", r.f.get("new_password"));
                return ok("message", "Your password has been changed.", "status", "success");
            }
            case "/api/user/update_phone_no": {
                String m = r.f.getOrDefault("mobile_no", "").trim();
                JsonObject other = find("users", "mobile_no", m);
                if (m.isEmpty()) return ok("message", "The mobile no field is required.", "status", "fail");
                if (!m.matches("\\+?\\d{7,15}")) return ok("message", "The mobile no format is invalid.", "status", "fail");
                if (other != null && other != u) return ok("message", "The mobile no has already been taken.", "status", "fail");
                u.addProperty("mobile_no", m);
                return ok("message", "Your mobile number has been saved.", "status", "success");
            }
            case "/api/user/profile_image_edit": {
                byte[] img = r.files.get("avator");
                if (img == null) return ok("status", "fail", "messages", obj("avator", List.of("The avator field is required.")));
                if (!isImage(img)) return ok("status", "fail", "messages", obj("avator", List.of("The avator must be an image.")));
                String name = "uploads/avator_" + uid + "_" + System.currentTimeMillis() + ((img[0] & 0xff) == 0x89 ? ".png" : ".jpg");
                uploads.put(name, img);
                u.addProperty("avator", name);
                return ok("status", "success");
            }
            case "/api/home": {
                Map<Integer, String> b = bought(uid);
                Predicate<JsonObject> own = a -> "Own".equals(b.get(n(a, "id"))), pending = a -> "Pending".equals(b.get(n(a, "id")));
                return ok("base_url", media(), "own_audio_albums", list(albums(uid, own.and(a -> "audio".equals(s(a, "album_type"))))),
                        "own_video_albums", list(albums(uid, own.and(a -> "video".equals(s(a, "album_type"))))),
                        "pending_audio_albums", list(albums(uid, pending.and(a -> "audio".equals(s(a, "album_type"))))),
                        "pending_video_albums", list(albums(uid, pending.and(a -> "video".equals(s(a, "album_type"))))),
                        "total_all_song", playableSongs(uid, "audio").size(), "total_all_video", playableSongs(uid, "video").size(),
                        "total_favourite_song", songs(uid, sa -> mark("fav:song:" + n(sa[0], "id")).contains(uid)).size(),
                        "total_offline_song", songs.keySet().stream().filter(id -> mark("offline:song:" + id).contains(uid)).count(),
                        "total_karaoke_songs", all("karaoke").size(), "user_id", uid);
            }
            case "/api/albums/audio":
            case "/api/albums/video": return ok("albums", list(albums(uid, a -> type.equals(s(a, "album_type")))), "base_url", media());
            case "/api/own_album/audio":
            case "/api/own_album/video":
                return ok("base_url", media(), "own_albums", list(albums(uid, a -> type.equals(s(a, "album_type")) && "Own".equals(bought(uid).get(n(a, "id"))))));
            case "/api/pending_album/audio":
            case "/api/pending_album/video":
                return ok("base_url", media(), "pending_albums", list(albums(uid, a -> type.equals(s(a, "album_type")) && "Pending".equals(bought(uid).get(n(a, "id"))))));
            case "/api/all_song": return ok("base_url", media(), "songs", list(playableSongs(uid, "audio")));
            case "/api/all_video": return ok("base_url", media(), "songs", list(playableSongs(uid, "video")));
            case "/api/all_favourite_song": return ok("base_url", media(), "songs", list(songs(uid, sa -> mark("fav:song:" + n(sa[0], "id")).contains(uid))));
            case "/api/save_favourite_song": {
                JsonObject[] sa = songs.get(num(r.f.get("song_id")));
                if (sa == null) return ok("messages", obj("album_id", List.of(), "song_id", List.of("The selected song id is invalid.")), "status", "fail");
                return ok("status", toggle("fav:song:" + n(sa[0], "id"), uid) ? "favourite" : "unfavourite");
            }
            case "/api/save_like_album": {
                JsonObject a = byId("albums", r.f.get("album_id"));
                if (a == null) return ok("messages", obj("album_id", List.of("The selected album id is invalid.")), "status", "fail", "total", 0);
                boolean on = toggle("like:album:" + n(a, "id"), uid);
                return ok("status", on ? "like" : "unlike", "total", mark("like:album:" + n(a, "id")).size());
            }
            case "/api/save_offline_song": {
                JsonObject[] sa = songs.get(num(r.f.get("song_id")));
                if (sa == null || !playable(sa[1], uid)) return ok("status", "fail");
                mark("offline:song:" + n(sa[0], "id")).add(uid);
                return ok("status", "success");
            }
            case "/api/advertisement": return ok("advertisement", data.get("advertisement"), "base_url", media());
            case "/api/check_noti": return ok("noti_count", notis(uid).stream().filter(x -> n(x, "seen_status") == 0).count());
            case "/api/noti_list": return ok("noti_list", list(notis(uid)));
            case "/api/update_noti_status":
                notis(uid).forEach(x -> mark("seen:noti:" + n(x, "id")).add(uid));
                return ok("message", "All notifications are marked as read.", "status", "success");
            case "/api/artists/list": {
                List<JsonObject> l = where("artists", a -> matches(s(a, "name"), r.f.get("artist")));
                return ok("artists", list(slice(l, r).stream().map(a -> artistView(a, uid, true)).collect(Collectors.toList())),
                        "base_url", media(), "last_page", lastPage(l));
            }
            case "/api/artists/detail": {
                JsonObject a = byId("artists", r.f.get("artist_id"));
                if (a == null) return json(404, "message", "Artist not found.", "status", "fail");
                Predicate<JsonObject> by = x -> n(x, "artist_id") == n(a, "id");
                return ok("albums", list(albums(uid, by.and(x -> "audio".equals(s(x, "album_type"))))), "artist", artistView(a, uid, false),
                        "base_url", media(), "follow_status", follow(a, uid), "mv_albums", list(albums(uid, by.and(x -> "video".equals(s(x, "album_type"))))),
                        "status", "success", "total_followed", mark("follow:artist:" + n(a, "id")).size());
            }
            case "/api/artists/follow": {
                JsonObject a = byId("artists", r.f.get("artist_id"));
                if (a == null) return json(404, "message", "Artist not found.", "status", "fail");
                toggle("follow:artist:" + n(a, "id"), uid);
                return ok("follow_status", follow(a, uid), "total_followed", mark("follow:artist:" + n(a, "id")).size());
            }
            case "/api/all_karaoke": {
                List<JsonObject> l = where("karaoke", k -> matches(s(k, "title"), r.f.get("song_name")));
                return ok("base_url", media(), "songs", list(slice(l, r).stream().map(this::karaokeView).collect(Collectors.toList())),
                        "last_page", lastPage(l), "current_page", page(r));
            }
            case "/api/entertainment/list": {
                List<JsonObject> l = all("entertainment");
                return ok("base_url", media(), "entertainment", list(slice(l, page(r)).stream().map(e -> etmView(e, uid)).collect(Collectors.toList())),
                        "last_page", lastPage(l));
            }
            case "/api/entertainment/like": {
                JsonObject e = byId("entertainment", r.f.get("entertainment_id"));
                if (e == null) return json(404, "message", "Not found.", "status", "fail");
                boolean on = toggle("like:etm:" + n(e, "id"), uid);
                return ok("like_status", on ? "liked" : "unliked", "status", "success", "total_liked", mark("like:etm:" + n(e, "id")).size());
            }
            case "/api/entertainment/save_video_viewer": {
                JsonObject e = byId("entertainment", r.f.get("entertainment_id"));
                if (e == null) return json(404, "message", "Not found.", "status", "fail");
                e.addProperty("videoviewcounter", n(e, "videoviewcounter") + 1);
                return ok("status", "success", "total_view", n(e, "videoviewcounter"));
            }
            case "/api/payment_method": return ok("payment_method", data.get("payment_methods"));
            case "/api/payment/2c2p/pay":
            case "/api/payment/coda/pay": {
                JsonObject a = byId("albums", r.f.get("album_id"));
                System.out.println("[stub-backend] gateway " + p + " for album " + r.f.get("album_id") + ": unpaid");
                return ok("status", "unpaid", "message", "The payment was not completed.", "album_id", a == null ? null : n(a, "id"),
                        "album_status", a == null ? null : status(a, uid));
            }
            case "/api/manual_payment": {
                Map<String, List<String>> e = required(r, "amount", "album_id", "payment_method_id");
                JsonObject a = byId("albums", r.f.get("album_id"));
                byte[] slip = r.files.get("payment_screenshot");
                if (a == null && !e.containsKey("album_id")) err(e, "album_id", "The selected album id is invalid.");
                if (a != null && !"Buy".equals(status(a, uid))) err(e, "album_id", "This album is already " + status(a, uid).toLowerCase() + ".");
                if (!blank(r.f.get("amount")) && !r.f.get("amount").trim().matches("\\d+(\\.\\d+)?")) err(e, "amount", "The amount must be a number.");
                if (byId("payment_methods", r.f.get("payment_method_id")) == null && !e.containsKey("payment_method_id"))
                    err(e, "payment_method_id", "The selected payment method id is invalid.");
                if (slip == null) err(e, "payment_screenshot", "The payment screenshot field is required.");
                else if (!isImage(slip)) err(e, "payment_screenshot", "The payment screenshot must be an image.");
                if (!e.isEmpty()) return ok("messages", e, "status", "fail");
                String name = "uploads/slip_" + uid + "_" + n(a, "id") + "_" + System.currentTimeMillis() + ((slip[0] & 0xff) == 0x89 ? ".png" : ".jpg");
                uploads.put(name, slip);
                if (!r.user.has("pending")) r.user.add("pending", new JsonArray());
                r.user.getAsJsonArray("pending").add(n(a, "id"));
                payments.add(obj("user_id", uid, "album_id", n(a, "id"), "amount", r.f.get("amount"), "payment_method_id", r.f.get("payment_method_id"), "slip", name));
                System.out.println("[stub-backend] manual payment waiting for review: " + payments.get(payments.size() - 1));
                return ok("status", "success");
            }
            default: return json(404, "message", "Not Found");
        }
    }

    private static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; } }
}
