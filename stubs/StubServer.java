/*
 * STAND-IN, not the real servers: a small HTTPS server on this machine that replaces the game's
 * server (accounts, profile, avatar, password, location, leaderboard, scores), its update files
 * (version.json and the APK) and the ccMixter query and track download, for tests and local runs.
 * Everything is held in memory and lost when it stops.
 *
 * Start: java [-Dstub.key=value ...] stubs/StubServer.java [port]   (default port 18443)
 *        java stubs/StubServer.java keys   only makes the TLS files and exits.
 * Settings (system properties): stub.tls (folder of the self-signed keystore and truststore that
 * keytool makes here, default target/stub-tls), stub.province, stub.city (the region that the
 * location lookup answers), stub.versionCode, stub.versionName, stub.notes, stub.apkUrl (what
 * version.json offers; only app.apk is served).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves each request from a pool of four threads: the APK path is streamed outside any lock, and
 * every other path goes through the synchronized handle, so the in-memory maps are only touched
 * one request at a time. Register and login each hand out a new random token and record it in
 * usersByToken, and the profile, avatar, password and me routes find their user only through a
 * Bearer header carrying such a token. Every submitted score is filed under the one configured
 * province and city, which the rank count and the leaderboard filter then read. Any exception a
 * handler throws is answered with a 500 JSON error before the exchange is closed.
 */
public final class StubServer {
    private static final String PASS = "changeit";
    private static final String API = "/api/jumpjump";

    private final String base;
    private final String province = System.getProperty("stub.province", "浙江省");
    private final String city = System.getProperty("stub.city", "杭州市");
    private final Map<String, Map<String, Object>> usersByEmail = new HashMap<>();
    private final Map<String, Map<String, Object>> usersByToken = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final List<Map<String, Object>> scores = new ArrayList<>();
    private final Map<String, byte[]> tracks = new LinkedHashMap<>();
    private final byte[] apk = buildApk();
    private long nextId = 1;

    private StubServer(int port) {
        base = "https://localhost:" + port;
        tracks.put("night_market.mp3", mpegFrames(1600));
        tracks.put("island_breeze.mp3", mpegFrames(1300));
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("stub.tls", "target/stub-tls"));
        File keystore = makeKeys(dir);
        if (args.length > 0 && args[0].equals("keys")) return;
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubServer stub = new StubServer(port);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().equals("/jumpjump/app.apk")) {
                    stub.sendApk(exchange);
                } else {
                    stub.handle(exchange);
                }
            } catch (Exception e) {
                stub.send(exchange, 500, "{\"error\":\"" + esc(String.valueOf(e)) + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stub server on " + stub.base);
    }

    /** A self-signed certificate for localhost and 127.0.0.1, and a truststore holding it. */
    private static File makeKeys(File dir) throws Exception {
        File keystore = new File(dir, "server.p12");
        if (keystore.isFile()) return keystore;
        dir.mkdirs();
        File cert = new File(dir, "stub.crt");
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-rfc", "-alias", "stub", "-file", cert.getPath(),
                "-keystore", keystore.getPath(), "-storepass", PASS);
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-keystore", new File(dir, "trust.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASS);
        return keystore;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + args[0]);
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        Map<String, Object> body = ex.getRequestMethod().equals("POST")
                ? parseJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : new HashMap<>();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> me = auth != null && auth.startsWith("Bearer ")
                ? usersByToken.get(auth.substring(7)) : null;
        switch (path) {
            case API + "/auth/register": {
                String email = str(body, "email").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    send(ex, 400, "{\"error\":\"邮箱格式不正确\"}");
                } else if (str(body, "password").length() < 6) {
                    send(ex, 400, "{\"error\":\"密码太短\"}");
                } else if (str(body, "nickname").trim().isEmpty()) {
                    send(ex, 400, "{\"error\":\"请填写昵称\"}");
                } else if (usersByEmail.containsKey(email)) {
                    send(ex, 409, "{\"error\":\"该邮箱已注册\"}");
                } else {
                    Map<String, Object> user = new HashMap<>();
                    user.put("id", nextId++);
                    user.put("email", email);
                    user.put("nickname", str(body, "nickname").trim());
                    user.put("password", str(body, "password"));
                    user.put("avatar", "");
                    usersByEmail.put(email, user);
                    sendAuth(ex, user);
                }
                return;
            }
            case API + "/auth/login": {
                Map<String, Object> user = usersByEmail.get(str(body, "email").trim().toLowerCase());
                if (user == null || !user.get("password").equals(str(body, "password"))) {
                    send(ex, 401, "{\"error\":\"邮箱或密码错误\"}");
                } else {
                    sendAuth(ex, user);
                }
                return;
            }
            case API + "/location":
                send(ex, 200, "{\"ok\":true,\"province\":\"" + esc(province) + "\",\"city\":\"" + esc(city) + "\"}");
                return;
            case API + "/score":
                submit(ex, body);
                return;
            case API + "/leaderboard":
                board(ex, query);
                return;
            case "/jumpjump/version.json":
                send(ex, 200, "{\"versionCode\":" + System.getProperty("stub.versionCode", "8")
                        + ",\"versionName\":\"" + esc(System.getProperty("stub.versionName", "1.7"))
                        + "\",\"apkUrl\":\"" + esc(System.getProperty("stub.apkUrl", "app.apk"))
                        + "\",\"notes\":\"" + esc(System.getProperty("stub.notes", "")) + "\"}");
                return;
            case "/api/query":
                ccMixterQuery(ex, query);
                return;
            default:
                break;
        }
        if (path.startsWith("/content/") && tracks.containsKey(path.substring(9))) {
            sendBytes(ex, "audio/mpeg", tracks.get(path.substring(9)));
        } else if (path.startsWith("/avatars/") && avatars.containsKey(path.substring(9))) {
            sendBytes(ex, "image/jpeg", avatars.get(path.substring(9)));
        } else if (!path.startsWith(API + "/")) {
            send(ex, 404, "{\"error\":\"not found\"}");
        } else if (me == null) {
            send(ex, 401, "{\"error\":\"登录已失效\"}");
        } else if (path.equals(API + "/me")) {
            send(ex, 200, "{\"ok\":true,\"user\":" + userJson(me) + "}");
        } else if (path.equals(API + "/profile")) {
            String nickname = str(body, "nickname").trim();
            if (nickname.isEmpty()) {
                send(ex, 400, "{\"error\":\"请填写昵称\"}");
                return;
            }
            me.put("nickname", nickname);
            send(ex, 200, "{\"ok\":true,\"user\":" + userJson(me) + "}");
        } else if (path.equals(API + "/avatar")) {
            String image = str(body, "image");
            int comma = image.indexOf(',');
            if (!image.startsWith("data:image/") || comma < 0) {
                send(ex, 400, "{\"error\":\"图片格式不正确\"}");
                return;
            }
            String name = me.get("id") + "_" + (avatars.size() + 1) + ".jpg";
            avatars.put(name, Base64.getDecoder().decode(image.substring(comma + 1)));
            me.put("avatar", base + "/avatars/" + name);
            send(ex, 200, "{\"ok\":true,\"user\":" + userJson(me) + "}");
        } else if (path.equals(API + "/auth/password")) {
            if (!me.get("password").equals(str(body, "oldPassword"))) {
                send(ex, 400, "{\"error\":\"原密码不正确\"}");
            } else if (str(body, "newPassword").length() < 6) {
                send(ex, 400, "{\"error\":\"新密码太短\"}");
            } else {
                me.put("password", str(body, "newPassword"));
                send(ex, 200, "{\"ok\":true,\"message\":\"密码已更新\"}");
            }
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private void sendAuth(HttpExchange ex, Map<String, Object> user) throws IOException {
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        send(ex, 200, "{\"ok\":true,\"token\":\"" + token + "\",\"user\":" + userJson(user) + "}");
    }

    private static String userJson(Map<String, Object> user) {
        return "{\"id\":" + user.get("id") + ",\"email\":\"" + esc((String) user.get("email"))
                + "\",\"nickname\":\"" + esc((String) user.get("nickname"))
                + "\",\"avatar\":\"" + esc((String) user.get("avatar")) + "\"}";
    }

    private void submit(HttpExchange ex, Map<String, Object> body) throws IOException {
        if (!(body.get("score") instanceof Number)) {
            send(ex, 400, "{\"error\":\"成绩无效\"}");
            return;
        }
        int score = ((Number) body.get("score")).intValue();
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", str(body, "name"));
        entry.put("score", score);
        entry.put("device", str(body, "device"));
        entry.put("province", province);
        entry.put("city", city);
        scores.add(entry);
        int rankCity = 1;
        int rankProvince = 1;
        for (Map<String, Object> other : scores) {
            if ((int) other.get("score") <= score || !province.equals(other.get("province"))) continue;
            rankProvince++;
            if (city.equals(other.get("city"))) rankCity++;
        }
        send(ex, 200, "{\"ok\":true,\"rankCity\":" + rankCity + ",\"rankProvince\":" + rankProvince
                + ",\"province\":\"" + esc(province) + "\",\"city\":\"" + esc(city) + "\"}");
    }

    private void board(HttpExchange ex, Map<String, String> query) throws IOException {
        String wantProvince = query.getOrDefault("province", "").isEmpty() ? province : query.get("province");
        String wantCity = query.getOrDefault("city", "").isEmpty() ? city : query.get("city");
        boolean byCity = "city".equals(query.get("scope"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> entry : scores) {
            if (wantProvince.equals(entry.get("province")) && (!byCity || wantCity.equals(entry.get("city")))) {
                list.add(entry);
            }
        }
        list.sort((a, b) -> (int) b.get("score") - (int) a.get("score"));
        StringBuilder out = new StringBuilder("{\"ok\":true,\"province\":\"" + esc(wantProvince)
                + "\",\"city\":\"" + esc(wantCity) + "\",\"scores\":[");
        for (int i = 0; i < Math.min(limit, list.size()); i++) {
            Map<String, Object> entry = list.get(i);
            out.append(i > 0 ? "," : "").append("{\"name\":\"").append(esc((String) entry.get("name")))
                    .append("\",\"score\":").append(entry.get("score"))
                    .append(",\"city\":\"").append(esc((String) entry.get("city")))
                    .append("\",\"device\":\"").append(esc((String) entry.get("device"))).append("\"}");
        }
        send(ex, 200, out.append("]}").toString());
    }

    /** The ccMixter query: one upload per held track, each with its one MP3 file. */
    private void ccMixterQuery(HttpExchange ex, Map<String, String> query) throws IOException {
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        StringBuilder out = new StringBuilder("[");
        int index = 0;
        for (Map.Entry<String, byte[]> track : tracks.entrySet()) {
            if (index == limit) break;
            String name = track.getKey();
            int seconds = (int) (track.getValue().length / 417L * 1152L / 44100L);
            String title = name.substring(0, name.length() - 4).replace('_', ' ');
            out.append(index++ > 0 ? "," : "").append("{\"upload_name\":\"").append(title)
                    .append("\",\"user_name\":\"stand-in\",\"license_name\":\"Attribution (3.0)\"")
                    .append(",\"license_url\":\"http://creativecommons.org/licenses/by/3.0/\"")
                    .append(",\"files\":[{\"download_url\":\"").append(base).append("/content/").append(name)
                    .append("\",\"file_name\":\"").append(name)
                    .append("\",\"file_rawsize\":").append(track.getValue().length)
                    .append(",\"file_format_info\":{\"mime_type\":\"audio/mpeg\",\"ps\":\"")
                    .append(seconds / 60).append(':').append(String.format("%02d", seconds % 60))
                    .append("\"}}]}");
        }
        send(ex, 200, out.append("]").toString());
    }

    /** MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz, 417 bytes each, with silent bodies. */
    private static byte[] mpegFrames(int count) {
        byte[] data = new byte[count * 417];
        for (int i = 0; i < count; i++) {
            data[i * 417] = (byte) 0xFF;
            data[i * 417 + 1] = (byte) 0xFB;
            data[i * 417 + 2] = (byte) 0x90;
            data[i * 417 + 3] = (byte) 0x64;
        }
        return data;
    }

    /** A zip (an APK's container) of 200 KB, so a download reports progress. */
    private static byte[] buildApk() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write("<manifest package=\"com.lorvino.jumpjump\"/>".getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("classes.dex"));
                byte[] filler = new byte[200_000];
                new Random(8).nextBytes(filler);
                zip.write(filler);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The APK goes out in 16 KB pieces over about a second, as over a real network. */
    private void sendApk(HttpExchange ex) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, apk.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = 0; at < apk.length; at += 16384) {
                out.write(apk, at, Math.min(16384, apk.length - at));
                out.flush();
                Thread.sleep(80);
            }
        }
    }

    private void sendBytes(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value instanceof String ? (String) value : "";
    }

    private static String esc(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** Reads one flat JSON object whose values are strings, numbers, booleans or null. */
    private static Map<String, Object> parseJson(String text) {
        Map<String, Object> out = new HashMap<>();
        int[] at = {text.indexOf('{') + 1};
        while (true) {
            skip(text, at);
            if (at[0] >= text.length() || text.charAt(at[0]) == '}') return out;
            String key = readString(text, at);
            skip(text, at);
            at[0]++; // ':'
            skip(text, at);
            char c = text.charAt(at[0]);
            if (c == '"') {
                out.put(key, readString(text, at));
            } else {
                int start = at[0];
                while (at[0] < text.length() && ",}".indexOf(text.charAt(at[0])) < 0) at[0]++;
                String word = text.substring(start, at[0]).trim();
                out.put(key, word.matches("-?\\d+") ? (Object) Long.parseLong(word)
                        : word.equals("true") ? (Object) Boolean.TRUE : word.equals("false") ? Boolean.FALSE : null);
            }
            skip(text, at);
            if (at[0] < text.length() && text.charAt(at[0]) == ',') at[0]++;
        }
    }

    private static void skip(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) at[0]++;
    }

    private static String readString(String text, int[] at) {
        StringBuilder out = new StringBuilder();
        at[0]++; // opening quote
        while (text.charAt(at[0]) != '"') {
            char c = text.charAt(at[0]++);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = text.charAt(at[0]++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                default: out.append(e);
            }
        }
        at[0]++;
        return out.toString();
    }
}
