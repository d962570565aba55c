// Stand-in for the radio API server, the release server and the stream proxy, which can't be had here:
// a small working replacement for development and tests, serving from its own data files in stubs/radio-api/data.
//
// Run:   java stubs/radio-api/ru/landator/tv/stub/RadioApiStub.java [port (8080)] [dataDir (stubs/radio-api/data)]
// Tests: new RadioApiStub(dataDir).start(0), then baseUrl(), and stop() at the end.
// Data:  accounts.tsv (email, password, premium), tracks.tsv (station id, title, artist, cover file),
//        covers/*.png, release.properties (version_code, version_name, notes, apk), device.properties
//        (lifetime_seconds, interval_seconds); all UTF-8.
package ru.landator.tv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;

public final class RadioApiStub {
    private record Account(String email, String password, boolean premium) {}
    private record Track(String title, String artist, String cover) {}

    private static final class DeviceCode { // times from System.nanoTime(), durations in nanoseconds
        String deviceCode, userCode, state = "pending", email;
        long issued, lifetime, interval, lastPoll;
        boolean polled;

        boolean expired(long now) { return now - issued >= lifetime; }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final String USER_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int SAMPLE_RATE = 44100, FRAMES_PER_CHUNK = SAMPLE_RATE / 10; // 100 ms of audio

    private final Path dataDir;
    private final Map<String, Account> accounts = new HashMap<>(); // lower-case email -> account
    private final Map<String, Track> tracks = new HashMap<>(); // station id -> current track
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> email
    private final Map<String, DeviceCode> byDeviceCode = new HashMap<>(), byUserCode = new HashMap<>(); // guarded by this
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public int deviceLifetimeSeconds, deviceIntervalSeconds; // from device.properties; tests may shorten them
    /** Release data as loaded; version_name and notes are served from here. */
    public Properties release = new Properties();
    /** Served APK file name (in dataDir) and version code; initialised from release, tests may change them. */
    public String releaseApk;
    public int releaseVersionCode;

    public RadioApiStub(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String[] a : readTsv(dataDir.resolve("accounts.tsv")))
            accounts.put(a[0].toLowerCase(Locale.ROOT), new Account(a[0], a[1], Boolean.parseBoolean(a[2])));
        for (String[] t : readTsv(dataDir.resolve("tracks.tsv"))) tracks.put(t[0], new Track(t[1], t[2], t[3]));
        release = readProperties(dataDir.resolve("release.properties"));
        releaseApk = release.getProperty("apk");
        releaseVersionCode = Integer.parseInt(release.getProperty("version_code").trim());
        Properties device = readProperties(dataDir.resolve("device.properties"));
        deviceLifetimeSeconds = Integer.parseInt(device.getProperty("lifetime_seconds").trim());
        deviceIntervalSeconds = Integer.parseInt(device.getProperty("interval_seconds").trim());
    }

    public RadioApiStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/radio-api/data");
        System.out.println(new RadioApiStub(dir).start(port).baseUrl());
    }

    // ---- routing ----

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            boolean get = method.equals("GET"), post = method.equals("POST");
            if (get && path.startsWith("/proxy/")) stream(ex, path.substring("/proxy/".length()));
            else if (post && path.equals("/api/auth/login")) login(ex);
            else if (get && path.equals("/api/session")) session(ex);
            else if (post && path.equals("/api/device/code")) deviceCode(ex);
            else if (post && path.equals("/api/device/token")) deviceToken(ex);
            else if (post && path.equals("/api/device/approve")) deviceApprove(ex);
            else if (post && path.equals("/api/device/deny")) deviceDeny(ex);
            else if (get && path.matches("/api/stations/[^/]+/metadata")) metadata(ex, path.split("/")[3]);
            else if (get && path.startsWith("/covers/")) cover(ex, path.substring("/covers/".length()));
            else if (get && path.equals("/api/tv/release")) releaseInfo(ex);
            else if (get && path.startsWith("/releases/")) apk(ex, path.substring("/releases/".length()));
            else error(ex, 404, "Не найдено");
        } catch (Exception e) { // bad JSON or other trouble; if the response already started, nothing to do
            boolean bad = e instanceof IllegalArgumentException;
            try { error(ex, bad ? 400 : 500, bad ? "Некорректный запрос" : String.valueOf(e)); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    // ---- accounts and sessions ----

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> body = body(ex);
        String email = body.get("email");
        if (email == null || email.isBlank()) { error(ex, 400, "Укажите email"); return; }
        Account account = account(email, body.get("password"));
        if (account == null) error(ex, 401, "Неверный email или пароль");
        else json(ex, 200, "token", newSession(account.email()));
    }

    private void session(HttpExchange ex) throws IOException {
        Account account = sessionAccount(ex);
        if (account == null) error(ex, 401, "Сессия недействительна");
        else json(ex, 200, "email", account.email(), "premium", account.premium());
    }

    private Account account(String email, String password) {
        Account a = email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
        return a != null && a.password().equals(password) ? a : null;
    }

    private String newSession(String email) {
        String token = hex(16);
        sessions.put(token, email);
        return token;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    private Account sessionAccount(HttpExchange ex) {
        String token = bearer(ex);
        String email = token == null ? null : sessions.get(token);
        return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
    }

    // ---- device (TV) login ----

    private synchronized void deviceCode(HttpExchange ex) throws IOException {
        StringBuilder userCode = new StringBuilder();
        for (int i = 0; i < 8; i++) userCode.append(USER_CODE_CHARS.charAt(random.nextInt(USER_CODE_CHARS.length())));
        DeviceCode d = new DeviceCode();
        d.deviceCode = hex(16);
        d.userCode = userCode.toString();
        d.issued = System.nanoTime();
        d.lifetime = deviceLifetimeSeconds * 1_000_000_000L;
        d.interval = deviceIntervalSeconds * 1_000_000_000L;
        byDeviceCode.put(d.deviceCode, d);
        byUserCode.put(d.userCode, d);
        json(ex, 200, "device_code", d.deviceCode, "user_code", d.userCode,
                "verification_url", baseUrl() + "/device",
                "verification_url_complete", baseUrl() + "/device?user_code=" + d.userCode,
                "expires_in", deviceLifetimeSeconds, "interval", deviceIntervalSeconds);
    }

    private synchronized void deviceToken(HttpExchange ex) throws IOException {
        DeviceCode d = byDeviceCode.get(body(ex).get("device_code"));
        long now = System.nanoTime();
        if (d == null || d.expired(now)) { error(ex, 400, "expired_token"); return; }
        boolean tooSoon = d.polled && now - d.lastPoll < d.interval;
        d.polled = true;
        d.lastPoll = now;
        switch (d.state) {
            case "approved" -> {
                byDeviceCode.remove(d.deviceCode);
                byUserCode.remove(d.userCode);
                json(ex, 200, "access_token", newSession(d.email));
            }
            case "denied" -> error(ex, 400, "access_denied");
            default -> error(ex, 400, tooSoon ? "slow_down" : "authorization_pending");
        }
    }

    private synchronized void deviceApprove(HttpExchange ex) throws IOException {
        Map<String, String> body = body(ex);
        DeviceCode d = byUserCode.get(normaliseUserCode(body.get("user_code")));
        Account account = account(body.get("email"), body.get("password"));
        if (d == null) error(ex, 404, "Код не найден");
        else if (account == null) error(ex, 401, "Неверный email или пароль");
        else if (d.expired(System.nanoTime()) || !d.state.equals("pending")) error(ex, 410, "Код истёк");
        else {
            d.state = "approved";
            d.email = account.email();
            json(ex, 200);
        }
    }

    private synchronized void deviceDeny(HttpExchange ex) throws IOException {
        DeviceCode d = byUserCode.get(normaliseUserCode(body(ex).get("user_code")));
        if (d == null) { error(ex, 404, "Код не найден"); return; }
        d.state = "denied";
        json(ex, 200);
    }

    private static String normaliseUserCode(String code) {
        return code == null ? "" : code.replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
    }

    // ---- metadata, covers, releases ----

    private void metadata(HttpExchange ex, String stationId) throws IOException {
        Track t = tracks.get(stationId);
        if (t == null) { error(ex, 404, "Станция не найдена"); return; }
        Account account = sessionAccount(ex);
        boolean premium = account != null && account.premium();
        json(ex, 200, "title", premium ? t.title() : null, "artist", premium ? t.artist() : null,
                "premium", premium, "cover_url", baseUrl() + "/covers/" + t.cover());
    }

    private void cover(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve("covers").resolve(name);
        if (!name.matches("[\\w-][\\w.-]*") || !Files.isRegularFile(file)) error(ex, 404, "Не найдено");
        else send(ex, 200, "image/png", Files.readAllBytes(file));
    }

    private void releaseInfo(HttpExchange ex) throws Exception {
        byte[] apk = Files.readAllBytes(dataDir.resolve(releaseApk));
        json(ex, 200, "version_code", releaseVersionCode, "version_name", release.getProperty("version_name"),
                "notes", release.getProperty("notes"), "apk_url", baseUrl() + "/releases/" + releaseApk,
                "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }

    private void apk(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve(releaseApk);
        if (!name.equals(releaseApk) || !Files.isRegularFile(file)) error(ex, 404, "Не найдено");
        else send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    // ---- stream proxy: endless generated WAV, never contacts the upstream ----

    private static void stream(HttpExchange ex, String upstream) throws IOException {
        double f = 220 + Math.floorMod(upstream.hashCode(), 441); // 220..660 Hz, per mount
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 4)
                .putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        ByteBuffer chunk = ByteBuffer.allocate(FRAMES_PER_CHUNK * 4).order(ByteOrder.LITTLE_ENDIAN);
        try {
            out.write(header.array());
            long frame = 0, start = System.nanoTime();
            for (long n = 1; ; n++) {
                chunk.clear();
                for (int i = 0; i < FRAMES_PER_CHUNK; i++, frame++) {
                    double w = 2 * Math.PI * f * frame / SAMPLE_RATE;
                    chunk.putShort((short) Math.round(0.5 * Math.sin(w) * Short.MAX_VALUE));
                    chunk.putShort((short) Math.round(0.3 * Math.sin(1.5 * w) * Short.MAX_VALUE));
                }
                out.write(chunk.array());
                out.flush();
                // A burst on connect, as live servers send, then real time: at most 5 s ahead.
                long ahead = n * 100 - (System.nanoTime() - start) / 1_000_000 - 5_000;
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (IOException | InterruptedException e) {
            // client went away or the server stopped: end quietly
        }
    }

    // ---- tiny JSON and I/O helpers ----

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Sends a flat JSON object built from key/value pairs (values: String, Number, Boolean or null). */
    private static void json(HttpExchange ex, int code, Object... kv) throws IOException {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            quote(sb, (String) kv[i]).append(':');
            Object v = kv[i + 1];
            if (v instanceof String s) quote(sb, s);
            else sb.append(v); // Number, Boolean or null
        }
        send(ex, code, JSON, sb.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        json(ex, code, "error", message);
    }

    private static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c); // non-ASCII kept as is, sent as UTF-8
        }
        return sb.append('"');
    }

    /** Parses a flat JSON object of string/number/boolean/null values; values come back as strings. */
    private static Map<String, String> body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> out = new HashMap<>();
        if (s.isBlank()) return out;
        int[] pos = {0};
        expect(s, pos, '{');
        if (peek(s, pos) == '}') return out;
        while (true) {
            expect(s, pos, '"');
            String key = readString(s, pos);
            expect(s, pos, ':');
            String value;
            if (peek(s, pos) == '"') {
                pos[0]++;
                value = readString(s, pos);
            } else {
                int start = pos[0];
                while (pos[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
                value = s.substring(start, pos[0]);
                if (value.isEmpty()) throw new IllegalArgumentException("value expected");
                if (value.equals("null")) value = null;
            }
            out.put(key, value);
            char c = peek(s, pos);
            pos[0]++;
            if (c == '}') return out;
            if (c != ',') throw new IllegalArgumentException("',' or '}' expected");
        }
    }

    private static char peek(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
        if (pos[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(pos[0]);
    }

    private static void expect(String s, int[] pos, char c) {
        if (peek(s, pos) != c) throw new IllegalArgumentException("'" + c + "' expected");
        pos[0]++;
    }

    private static String readString(String s, int[] pos) { // pos is just past the opening quote
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos[0] >= s.length()) throw new IllegalArgumentException("unterminated string");
            char c = s.charAt(pos[0]++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            if (pos[0] >= s.length()) throw new IllegalArgumentException("unterminated string");
            char e = s.charAt(pos[0]++);
            int k = "bfnrt".indexOf(e);
            if (k >= 0) sb.append("\b\f\n\r\t".charAt(k));
            else if (e != 'u') sb.append(e); // \" \\ \/
            else if (pos[0] + 4 > s.length()) throw new IllegalArgumentException("bad escape");
            else sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] += 4), 16));
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static List<String[]> readTsv(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    private static Properties readProperties(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(r); }
        return p;
    }
}
