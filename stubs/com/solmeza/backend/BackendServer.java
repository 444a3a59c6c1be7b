/*
 * Stand-in for the app's backend server (nothing public serves it). A small HTTP server on
 * 127.0.0.1 with its data in memory, loaded from a JSON seed: {"table": [rows...], ...,
 * "sessions": [{"sess_id", "userid"}]}. It reads the app's requests (query string, urlencoded
 * or multipart body, file parts) and answers in the app's envelope
 * {"code":200,"message":...,"data":...}; 201 for a missing or unknown sess_id; 500 with a
 * message when an action fails. Routes (path -> action over a named table) are in Routes.
 * Uploaded files are kept in a temp dir and served under /files/; /static/* serves the content of
 * the seed's "static" rows ({"path": "/static/x.html", "content": text}: the pages and the update
 * package that the rows' links point at), a placeholder for any other image and 404 for the rest.
 * A picture path's thumbnail suffix ("x.png!100", as ImageLoader asks for T_100) names that picture.
 * In seed strings, "{base}" becomes the server's base URL.
 *
 * In a test: BackendServer s = new BackendServer(seedJsonText | InputStream | File).start(0);
 * point Globals.Session.sessionId at s.baseUrl(); look at s.table("orders") etc. for what requests
 * stored; s.verifyCode(mobile) gives the last code made; s.openSession(userid) or a seed
 * "sessions" row gives a sess_id without logging in; s.stop() at the end.
 * Start: java com.solmeza.backend.BackendServer [port (8080) [seed.json]] (the shipped seed is
 * stubs/com/solmeza/backend/seed.json, read from the class path or from that path under the
 * working directory; BackendServer.shippedSeed() opens it).
 */
package com.solmeza.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BackendServer {
    /** One request as the actions see it. */
    public static final class Req {
        public final BackendServer srv;
        public final String path;
        public final String method;
        /** Text fields (query string and body); the first value of a repeated name. */
        public final Map<String, String> p = new LinkedHashMap<>();
        /** Uploaded files: part name -> URLs under this server. */
        public final Map<String, List<String>> files = new LinkedHashMap<>();
        /** The logged-in user's row, when the request's sess_id is known. */
        public Map<String, Object> user;
        /** Message sent with a successful answer. */
        public String message = "操作成功";

        Req(BackendServer srv, String path, String method) {
            this.srv = srv;
            this.path = path;
            this.method = method;
        }

        public String p(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        public boolean has(String k) {
            return !p(k).isEmpty();
        }

        /** The current user; answers 201 when there is none. */
        public Map<String, Object> me() {
            if (user == null) throw new Fail(201, "请重新登录");
            return user;
        }

        public String myId() {
            return str(me().get("userid"));
        }

        /** URLs of every uploaded file, in order (parts "file", "file[]", "photo[]", ...). */
        public List<String> allFiles() {
            List<String> l = new ArrayList<>();
            for (List<String> v : files.values()) l.addAll(v);
            return l;
        }
    }

    /** An action's failure: answered as {"code":code,"message":message}. */
    public static final class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }

        public Fail(String message) {
            this(500, message);
        }
    }

    public interface Action {
        Object run(Req q);
    }

    private static final String PNG_1PX = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOYN28eAAO4AdvUX8G3AAAAAElFTkSuQmCC";

    final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> counters = new HashMap<>();
    private final Map<String, Routes.Route> routes;
    private final Random random = new Random();
    private final String seedText;
    private HttpServer http;
    private File uploadDir;
    private String base = "";

    public BackendServer(String seedJson) {
        this.seedText = seedJson;
        this.routes = Routes.table();
    }

    public BackendServer(InputStream seed) throws IOException {
        this(readAll(seed));
    }

    public BackendServer(File seed) throws IOException {
        this(new FileInputStream(seed));
    }

    /** Starts on 127.0.0.1:port (0 = a free port) and loads the seed; returns this. */
    public synchronized BackendServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        uploadDir = Files.createTempDirectory("backend-files").toFile();
        load(seedText);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        // Not under the lock: stopping waits for a request in progress, which needs the lock.
        HttpServer h;
        synchronized (this) {
            h = http;
            http = null;
        }
        if (h != null) h.stop(0);
    }

    /** The URL the app puts in front of every path, e.g. http://127.0.0.1:8080. */
    public String baseUrl() {
        return base;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The rows of a table (live), for tests to look at what requests stored. */
    public synchronized List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> t = tables.get(name);
        if (t == null) tables.put(name, t = new ArrayList<>());
        return t;
    }

    /** The last verification code made for a mobile number, or null. */
    public synchronized String verifyCode(String mobile) {
        return codes.get(mobile);
    }

    /** Opens a session for a user (as login does) and gives its sess_id. */
    public synchronized String openSession(String userid) {
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(sessions.size());
        sessions.put(sid, userid);
        return sid;
    }

    /** The paths the app has asked for, in order (what a screen asked the server). */
    public final List<String> requested = java.util.Collections.synchronizedList(new ArrayList<String>());

    public File uploadDir() {
        return uploadDir;
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    private void load(String text) {
        tables.clear();
        sessions.clear();
        counters.clear();
        Object seed = Json.parse(text.replace("{base}", base));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed).entrySet()) {
            if (e.getKey().startsWith("_")) continue;
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object r : (List<Object>) e.getValue()) rows.add((Map<String, Object>) r);
            if (e.getKey().equals("sessions")) {
                for (Map<String, Object> r : rows) sessions.put(str(r.get("sess_id")), str(r.get("userid")));
            } else {
                tables.put(e.getKey(), rows);
            }
        }
    }

    String idCol(String table) {
        String c = Routes.ID_COLUMNS.get(table);
        return c == null ? "id" : c;
    }

    /** Next id of a table: one above the largest numeric id seen. */
    String nextId(String table) {
        long max = counters.containsKey(table) ? counters.get(table) : 0;
        String col = idCol(table);
        for (Map<String, Object> r : table(table)) {
            try {
                max = Math.max(max, Long.parseLong(str(r.get(col))));
            } catch (NumberFormatException ignored) {
            }
        }
        counters.put(table, max + 1);
        return String.valueOf(max + 1);
    }

    /** Stores a row, stamping its id (and the table's alias id columns) when missing. */
    Map<String, Object> insert(String table, Map<String, Object> row) {
        String col = idCol(table);
        if (str(row.get(col)).isEmpty()) row.put(col, nextId(table));
        String[] aliases = Routes.ID_ALIASES.get(table);
        if (aliases != null) for (String a : aliases) if (!row.containsKey(a)) row.put(a, row.get(col));
        table(table).add(row);
        return row;
    }

    Map<String, Object> find(String table, String col, Object value) {
        String v = str(value);
        for (Map<String, Object> r : table(table)) if (str(r.get(col)).equals(v)) return r;
        return null;
    }

    Map<String, Object> byId(String table, Object id) {
        return find(table, idCol(table), id);
    }

    Map<String, Object> user(Object userid) {
        return find("users", "userid", userid);
    }

    String newCode(String mobile) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(mobile, code);
        return code;
    }

    /** Wall-clock seconds (through Date: Robolectric rewrites System.currentTimeMillis in app classes to its own clock). */
    static long now() {
        return new java.util.Date().getTime() / 1000;
    }

    static String str(Object o) {
        return o == null ? "" : o instanceof Double && ((Double) o) == Math.rint((Double) o)
                ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String picture = path.replaceFirst("!\\d+$", "");
            if (guessType(picture).startsWith("image/")) path = picture;
            if (path.startsWith("/files/")) {
                File f = new File(uploadDir, new File(path.substring(7)).getName());
                if (f.isFile()) send(ex, 200, guessType(f.getName()), Files.readAllBytes(f.toPath()));
                else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/static/")) {
                Map<String, Object> file;
                synchronized (this) {
                    file = find("static", "path", path);
                }
                if (file != null) send(ex, 200, guessType(path), str(file.get("content")).getBytes(StandardCharsets.UTF_8));
                else if (guessType(path).startsWith("image/")) send(ex, 200, "image/png", Base64.getDecoder().decode(PNG_1PX));
                else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req q = new Req(this, path, ex.getRequestMethod());
            readParams(q, ex);
            requested.add(path);
            Map<String, Object> env = new LinkedHashMap<>();
            synchronized (this) {
                Routes.Route r = routes.get(path.toLowerCase());
                try {
                    if (r == null) throw new Fail("没有这个接口: " + path);
                    String sid = q.p("sess_id");
                    if (sessions.containsKey(sid)) q.user = user(sessions.get(sid));
                    if (!r.open && q.user == null) throw new Fail(201, "登录已失效，请重新登录");
                    Object data = r.action.run(q);
                    env.put("code", 200);
                    env.put("message", q.message);
                    env.put("data", data == null ? "" : data);
                } catch (Fail f) {
                    env.put("code", f.code);
                    env.put("message", f.getMessage());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    env.put("code", 500);
                    env.put("message", "服务器错误: " + e);
                }
            }
            send(ex, 200, "application/json; charset=UTF-8", Json.write(env).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String guessType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html; charset=UTF-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private void readParams(Req q, HttpExchange ex) throws IOException {
        parseUrlEncoded(q, ex.getRequestURI().getRawQuery());
        byte[] body = readAllBytes(ex.getRequestBody());
        if (body.length == 0) return;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(q, body, type);
        } else {
            parseUrlEncoded(q, new String(body, StandardCharsets.UTF_8));
        }
    }

    private static void parseUrlEncoded(Req q, String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!q.p.containsKey(k)) q.p.put(k, v);
        }
    }

    private void parseMultipart(Req q, byte[] body, String type) throws IOException {
        String boundary = null;
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > end) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(head, "name");
            String filename = headerParam(head, "filename");
            int from = headEnd + 4;
            byte[] content = new byte[Math.max(0, end - from)];
            System.arraycopy(body, from, content, 0, content.length);
            if (name != null) {
                if (filename != null) {
                    List<String> l = q.files.get(name);
                    if (l == null) q.files.put(name, l = new ArrayList<>());
                    l.add(storeFile(filename, content));
                } else if (!q.p.containsKey(name)) {
                    q.p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private synchronized String storeFile(String filename, byte[] content) throws IOException {
        String safe = new File(filename).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isEmpty()) safe = "upload";
        if (!safe.contains(".")) safe += ".jpg";
        String name = nextId("_files") + "_" + safe;
        Files.write(new File(uploadDir, name).toPath(), content);
        return base + "/files/" + name;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String readAll(InputStream in) throws IOException {
        return new String(readAllBytes(in), StandardCharsets.UTF_8);
    }

    /** Starts the server: args [port (default 8080)] [seed file (default: the shipped seed)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s;
        if (args.length > 1) {
            s = new BackendServer(new File(args[1]));
        } else {
            InputStream in = BackendServer.class.getResourceAsStream("seed.json");
            File f = new File("stubs/com/solmeza/backend/seed.json");
            s = in != null ? new BackendServer(in) : new BackendServer(f);
        }
        s.start(port);
        System.out.println("backend stand-in on " + s.baseUrl());
    }

    /** The shipped seed, from the class path or the source tree. */
    public static InputStream shippedSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        return in != null ? in : new FileInputStream("stubs/com/solmeza/backend/seed.json");
    }
}
