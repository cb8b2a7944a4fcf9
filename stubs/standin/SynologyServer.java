/*
 * Stand-in for a Synology NAS (its DSM web API under /webapi/), which can't be had here. It serves
 * the calls that SynologyManager makes: SYNO.API.Auth login (auth.cgi), and on entry.cgi
 * SYNO.FileStation.List list_share and list, SYNO.FileStation.CreateFolder create,
 * SYNO.FileStation.Download download and SYNO.FileStation.Upload upload (multipart POST). A local
 * folder is served as the share /home; one user and password come from the arguments. Answers are
 * DSM's JSON: {"success":true,"data":{...}} or {"success":false,"error":{"code":N}}, with the codes
 * 400 (no such account or incorrect password), 100 (unknown error), 101 (no parameter), 102 (no
 * such API), 103 (no such method), 119 (no session: the client logs in again), 408 (no such file
 * or directory), 414 (file exists) and 1100 (folder not made).
 * Over https it uses the key store target/stubs.jks (password "changeit", alias "stub") that the
 * build makes with keytool.
 *
 * Start: java -cp target/classes:GSON_JAR standin.SynologyServer ROOT USER PASSWORD PORT [https]
 * In tests: SynologyServer.start(root, user, password, 0, https), then getPort() and stop().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SynologyServer {

    public static final String KEYSTORE = "target/stubs.jks";
    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final String SHARE = "/home";

    private final File root;
    private final String user;
    private final String password;
    /**
     * Session ids are only ever added and are kept until the process ends, so a sid stays valid
     * with no timeout; DSM, unlike this stub, also ends sessions on logout or expiry.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public SynologyServer(File root, String user, String password) {
        this.root = root.getAbsoluteFile();
        this.user = user;
        this.password = password;
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one (see getPort). */
    public static SynologyServer start(File root, String user, String password, int port, boolean https)
            throws Exception {
        SynologyServer s = new SynologyServer(root, user, password);
        s.listen(port, https);
        return s;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: SynologyServer ROOT USER PASSWORD PORT [https]");
            System.exit(2);
        }
        boolean https = args.length > 4 && args[4].equalsIgnoreCase("https");
        SynologyServer s = start(new File(args[0]), args[1], args[2], Integer.parseInt(args[3]), https);
        System.out.println("Synology stand-in on " + (https ? "https" : "http") + "://127.0.0.1:"
                + s.getPort() + "/webapi/, " + SHARE + " = " + s.root);
    }

    public void listen(int port, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer hs = HttpsServer.create(address, 0);
            hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = hs;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/webapi/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "synology-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new HashMap<>();
            if ("POST".equals(ex.getRequestMethod())) {
                readBody(ex, p, files);
            }
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/auth.cgi")) {
                login(ex, p);
            } else if (path.endsWith("/entry.cgi")) {
                entry(ex, p, files);
            } else {
                sendError(ex, 102);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 100);
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!"SYNO.API.Auth".equals(p.get("api"))) {
            sendError(ex, 102);
        } else if (!"login".equals(p.get("method"))) {
            sendError(ex, 103);
        } else if (p.get("account") == null || p.get("passwd") == null) {
            sendError(ex, 101);
        } else if (!user.equals(p.get("account")) || !password.equals(p.get("passwd"))) {
            sendError(ex, 400);
        } else {
            byte[] b = new byte[12];
            random.nextBytes(b);
            StringBuilder sid = new StringBuilder();
            for (byte x : b) {
                sid.append(String.format("%02x", x));
            }
            sessions.add(sid.toString());
            if ("cookie".equals(p.get("format"))) {
                ex.getResponseHeaders().add("Set-Cookie", "id=" + sid + "; path=/");
            }
            JsonObject data = new JsonObject();
            data.addProperty("sid", sid.toString());
            sendData(ex, data);
        }
    }

    private boolean hasSession(HttpExchange ex, Map<String, String> p) {
        if (p.get("_sid") != null && sessions.contains(p.get("_sid"))) {
            return true;
        }
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Arrays.asList())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("id") && sessions.contains(kv[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private void entry(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String api = p.get("api"), method = p.get("method");
        if (!hasSession(ex, p)) {
            sendError(ex, 119);
        } else if ("SYNO.FileStation.List".equals(api)) {
            if ("list_share".equals(method)) {
                listShare(ex);
            } else if ("list".equals(method)) {
                list(ex, p);
            } else {
                sendError(ex, 103);
            }
        } else if ("SYNO.FileStation.CreateFolder".equals(api)) {
            if ("create".equals(method)) createFolder(ex, p); else sendError(ex, 103);
        } else if ("SYNO.FileStation.Download".equals(api)) {
            if ("download".equals(method)) download(ex, p); else sendError(ex, 103);
        } else if ("SYNO.FileStation.Upload".equals(api)) {
            if ("upload".equals(method)) upload(ex, p, files); else sendError(ex, 103);
        } else {
            sendError(ex, 102);
        }
    }

    private void listShare(HttpExchange ex) throws IOException {
        // One fixed share, /home backed by the root folder, is always listed with total 1,
        // whatever shares DSM would hold; offset, limit and the additional fields of list_share
        // are ignored.
        JsonObject share = new JsonObject();
        share.addProperty("isdir", true);
        share.addProperty("name", SHARE.substring(1));
        share.addProperty("path", SHARE);
        JsonArray shares = new JsonArray();
        shares.add(share);
        JsonObject data = new JsonObject();
        data.add("shares", shares);
        data.addProperty("offset", 0);
        data.addProperty("total", 1);
        sendData(ex, data);
    }

    private void list(HttpExchange ex, Map<String, String> p) throws IOException {
        String folder = p.get("folder_path");
        if (folder == null) {
            sendError(ex, 101);
            return;
        }
        File dir = toFile(folder);
        if (dir == null || !dir.isDirectory()) {
            sendError(ex, 408);
            return;
        }
        // Only folder_path and additional are read: offset, limit, sort_by, sort_direction,
        // pattern and filetype, which DSM's list honours, are ignored, so every entry comes back
        // in one page, sorted by File order, with offset 0.
        JsonArray additional = p.get("additional") == null ? new JsonArray() : list(p.get("additional"));
        File[] children = dir.listFiles();
        Arrays.sort(children);
        JsonArray files = new JsonArray();
        for (File f : children) {
            files.add(describe(f, additional));
        }
        JsonObject data = new JsonObject();
        data.add("files", files);
        data.addProperty("offset", 0);
        data.addProperty("total", files.size());
        sendData(ex, data);
    }

    private JsonObject describe(File f, JsonArray additional) {
        JsonObject o = new JsonObject();
        o.addProperty("isdir", f.isDirectory());
        o.addProperty("name", f.getName());
        o.addProperty("path", toPath(f));
        if (additional.size() > 0) {
            JsonObject a = new JsonObject();
            // One timestamp, the last-modified seconds, is reported as atime, mtime, ctime and
            // crtime alike, where DSM gives each its own time.
            long mtime = f.lastModified() / 1000;
            for (JsonElement e : additional) {
                String key = e.getAsString();
                if (key.equals("real_path")) {
                    // real_path is built from a fixed volume prefix and the login user, not read
                    // from the disk, so it matches no DSM volume layout unless the client expects
                    // exactly this form.
                    a.addProperty(key, "/volume1/homes/" + user + toPath(f).substring(SHARE.length()));
                } else if (key.equals("size")) {
                    a.addProperty(key, f.isDirectory() ? 0 : f.length());
                } else if (key.equals("owner")) {
                    JsonObject owner = new JsonObject();
                    owner.addProperty("user", user);
                    owner.addProperty("group", "users");
                    // Owner user, group, uid and gid are fixed values for every entry, unlike DSM,
                    // which reports each file's own owner.
                    owner.addProperty("uid", 1026);
                    owner.addProperty("gid", 100);
                    a.add(key, owner);
                } else if (key.equals("time")) {
                    JsonObject time = new JsonObject();
                    time.addProperty("atime", mtime);
                    time.addProperty("mtime", mtime);
                    time.addProperty("ctime", mtime);
                    time.addProperty("crtime", mtime);
                    a.add(key, time);
                } else if (key.equals("perm")) {
                    JsonObject perm = new JsonObject();
                    // Permissions are fixed at 755 for folders and 644 for files with ACL mode
                    // off, not taken from the file's real mode bits as DSM does.
                    perm.addProperty("posix", f.isDirectory() ? 755 : 644);
                    perm.addProperty("is_acl_mode", false);
                    a.add(key, perm);
                } else if (key.equals("mount_point_type")) {
                    a.addProperty(key, "");
                } else if (key.equals("type")) {
                    String name = f.getName();
                    int dot = name.lastIndexOf('.');
                    a.addProperty(key, f.isDirectory() || dot < 0 ? "" : name.substring(dot + 1).toUpperCase(Locale.ROOT));
                }
            }
            o.add("additional", a);
        }
        return o;
    }

    private void createFolder(HttpExchange ex, Map<String, String> p) throws IOException {
        String folder = p.get("folder_path"), name = p.get("name");
        if (folder == null || name == null) {
            sendError(ex, 101);
            return;
        }
        String parent = first(folder);
        File dir = toFile(parent);
        if (dir == null || (!dir.isDirectory() && !"true".equals(p.get("force_parent")))) {
            sendError(ex, 408);
            return;
        }
        File made = toFile(parent + "/" + first(name));
        if (made == null) {
            sendError(ex, 408);
            return;
        }
        if (!made.isDirectory() && !made.mkdirs()) {
            sendError(ex, 1100);
            return;
        }
        JsonArray folders = new JsonArray();
        folders.add(describe(made, new JsonArray()));
        JsonObject data = new JsonObject();
        data.add("folders", folders);
        sendData(ex, data);
    }

    private void download(HttpExchange ex, Map<String, String> p) throws IOException {
        String path = p.get("path");
        if (path == null) {
            sendError(ex, 101);
            return;
        }
        File f = toFile(first(path));
        if (f == null || !f.isFile()) {
            sendError(ex, 404, 408);
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if ("download".equals(p.get("mode"))) {
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        }
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(f.toPath(), os);
        }
    }

    private void upload(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String folder = p.get("path"), name = p.get("filename");
        byte[] content = files.get("file");
        if (folder == null || content == null || name == null) {
            sendError(ex, 101);
            return;
        }
        File dir = toFile(folder);
        if (dir == null || (!dir.isDirectory() && !("true".equals(p.get("create_parents")) && dir.mkdirs()))) {
            sendError(ex, 408);
            return;
        }
        File f = toFile(folder + "/" + name);
        if (f == null) {
            sendError(ex, 408);
            return;
        }
        if (f.exists() && !"true".equals(p.get("overwrite"))) {
            if ("false".equals(p.get("overwrite"))) {
                sendData(ex, new JsonObject());
            } else {
                sendError(ex, 414);
            }
            return;
        }
        Files.write(f.toPath(), content);
        sendData(ex, new JsonObject());
    }

    /** A share path ("/home/a/b") to a file under the root, or null outside the share. */
    private File toFile(String path) {
        if (path == null || !(path.equals(SHARE) || path.startsWith(SHARE + "/"))) {
            return null;
        }
        File f = new File(root, path.substring(SHARE.length())).toPath().normalize().toFile();
        return f.toPath().startsWith(root.toPath()) ? f : null;
    }

    private String toPath(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? SHARE : SHARE + "/" + rel;
    }

    /** DSM takes a single value or a JSON array of them; the first is used. */
    private static String first(String value) {
        if (value.startsWith("[")) {
            JsonArray a = list(value);
            return a.size() == 0 ? "" : a.get(0).getAsString();
        }
        return value;
    }

    private static JsonArray list(String value) {
        return JsonParser.parseString(value).getAsJsonArray();
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return p;
    }

    /** A query value as a DSM reads it: "+" is a space, "%XX" the byte it escapes. */
    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    /** Reads a multipart/form-data or url-encoded body: fields go to p, file parts to files. */
    private static void readBody(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files)
            throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            p.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            return;
        }
        String boundary = type.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || next < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    files.put(name, value);
                    p.put("filename", filename);
                } else {
                    p.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static String attribute(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String part : line.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                    return kv[1].trim().replaceAll("^\"|\"$", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void sendData(HttpExchange ex, JsonObject data) throws IOException {
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("success", true);
        send(ex, 200, o);
    }

    private static void sendError(HttpExchange ex, int code) throws IOException {
        sendError(ex, 200, code);
    }

    private static void sendError(HttpExchange ex, int status, int code) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        JsonObject o = new JsonObject();
        o.add("error", error);
        o.addProperty("success", false);
        send(ex, status, o);
    }

    private static void send(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] b = new Gson().toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
