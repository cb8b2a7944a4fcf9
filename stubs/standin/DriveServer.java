// Stand-in for Google's Drive v2 server (www.googleapis.com/drive/v2): a small HTTP server over a
// local folder with the calls that GoogleDriveAdaptor and the served Drive client make: about,
// files list ("'<id>' in parents and trashed=false" and "title contains '<name>' and mimeType =
// '<folder>' and trashed=false", with maxResults/pageToken), files get, insert of a folder,
// resumable media insert (uploadType=resumable, as MediaHttpUploader speaks it) and download by
// downloadUrl (alt=media). File ids are paths relative to the folder, URL-safe Base64; the folder
// itself is "root". Requests need an "Authorization: Bearer <account>" header (401 otherwise).
// Start: mvn -q compile exec:java -Dexec.mainClass=standin.DriveServer -Dexec.args="<folder> <port>",
// then run the app with -Ddrive.url=http://127.0.0.1:<port>.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents and trashed=false");
    private static final Pattern TITLE_CONTAINS = Pattern.compile(
            "title contains '((?:[^'\\\\]|\\\\.)*)' and mimeType = '" + FOLDER_MIME + "' and trashed=false");

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger uploadCount = new AtomicInteger();
    /** While set, the calls whose "METHOD path" starts with it fail with 503, as an unreachable server's would. */
    public volatile String failing;

    /** A resumable upload in progress: where it goes and the bytes received so far. */
    private static class Upload {
        File target;
        File temp;
        long received;
    }

    public DriveServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The URL to give the app as drive.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: DriveServer <folder> <port>");
            System.exit(2);
        }
        DriveServer driveServer = new DriveServer(new File(args[0]), Integer.parseInt(args[1]));
        driveServer.start();
        System.out.println("Drive stand-in over " + driveServer.root + " at " + driveServer.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                sendError(ex, 401, "Login Required");
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (failing != null && (method + " " + path).startsWith(failing)) {
                sendError(ex, 503, "Service Unavailable");
                return;
            }
            if (method.equals("GET") && path.equals("/drive/v2/about")) {
                JsonObject about = new JsonObject();
                about.addProperty("kind", "drive#about");
                about.addProperty("name", auth.substring(7));
                about.addProperty("rootFolderId", "root");
                sendJson(ex, 200, about);
            } else if (method.equals("GET") && path.equals("/drive/v2/files")) {
                list(ex, query);
            } else if (method.equals("GET") && path.startsWith("/drive/v2/files/")) {
                File file = fileOf(path.substring("/drive/v2/files/".length()));
                if (file == null || !file.exists()) {
                    sendError(ex, 404, "File not found: " + path);
                } else if ("media".equals(query.get("alt"))) {
                    download(ex, file);
                } else {
                    sendJson(ex, 200, toJson(ex, file));
                }
            } else if (method.equals("POST") && path.equals("/drive/v2/files")) {
                JsonObject meta = readJson(ex);
                File file = targetOf(meta);
                if (file == null) {
                    sendError(ex, 404, "Parent not found");
                    return;
                }
                if (meta.has("mimeType") && FOLDER_MIME.equals(meta.get("mimeType").getAsString())) {
                    file.mkdirs();
                } else if (!file.exists()) {
                    Files.write(file.toPath(), new byte[0]);
                }
                sendJson(ex, 200, toJson(ex, file));
            } else if (method.equals("POST") && path.equals("/upload/drive/v2/files")
                    && "resumable".equals(query.get("uploadType"))) {
                startUpload(ex);
            } else if (method.equals("PUT") && path.equals("/upload/drive/v2/files")
                    && query.containsKey("upload_id")) {
                putChunk(ex, query.get("upload_id"));
            } else {
                sendError(ex, 400, "Unsupported call: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        String q = query.get("q");
        List<File> found = new ArrayList<>();
        Matcher m;
        if (q != null && (m = IN_PARENTS.matcher(q)).matches()) {
            File dir = fileOf(m.group(1));
            if (dir == null || !dir.isDirectory()) {
                sendError(ex, 404, "File not found: " + m.group(1));
                return;
            }
            found.addAll(children(dir));
        } else if (q != null && (m = TITLE_CONTAINS.matcher(q)).matches()) {
            String name = m.group(1).replaceAll("\\\\(.)", "$1");
            List<File> queue = new ArrayList<>(children(root));
            for (int i = 0; i < queue.size(); i++) {
                File f = queue.get(i);
                if (f.isDirectory()) {
                    if (f.getName().contains(name)) found.add(f);
                    queue.addAll(children(f));
                }
            }
        } else {
            sendError(ex, 400, "Invalid query: " + q);
            return;
        }
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 100;
        int end = Math.min(found.size(), start + max);
        JsonArray items = new JsonArray();
        for (File f : found.subList(Math.min(start, end), end)) {
            items.add(toJson(ex, f));
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        list.add("items", items);
        if (end < found.size()) list.addProperty("nextPageToken", String.valueOf(end));
        sendJson(ex, 200, list);
    }

    private void download(HttpExchange ex, File file) throws IOException {
        ex.getResponseHeaders().set("Content-Type", mimeOf(file));
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private void startUpload(HttpExchange ex) throws IOException {
        File target = targetOf(readJson(ex));
        if (target == null) {
            sendError(ex, 404, "Parent not found");
            return;
        }
        Upload upload = new Upload();
        upload.target = target;
        upload.temp = File.createTempFile("drive-upload", ".part");
        String id = String.valueOf(uploadCount.incrementAndGet());
        uploads.put(id, upload);
        ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
        ex.sendResponseHeaders(200, -1);
    }

    /** Content-Range is "bytes first-last/total", "bytes first-last/*" or "bytes * /total". */
    private void putChunk(HttpExchange ex, String id) throws IOException {
        Upload upload = uploads.get(id);
        if (upload == null) {
            sendError(ex, 404, "No such upload: " + id);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String[] parts = range == null ? new String[] {"*", "*"} : range.replace("bytes ", "").trim().split("/");
        byte[] body = readBody(ex);
        if (!parts[0].equals("*")) {
            long first = Long.parseLong(parts[0].split("-")[0]);
            try (RandomAccessFile raf = new RandomAccessFile(upload.temp, "rw")) {
                raf.seek(first);
                raf.write(body);
            }
            upload.received = Math.max(upload.received, first + body.length);
        }
        if (!parts[1].equals("*") && upload.received >= Long.parseLong(parts[1])) {
            uploads.remove(id);
            Files.move(upload.temp.toPath(), upload.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            sendJson(ex, 200, toJson(ex, upload.target));
        } else {
            if (upload.received > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.received - 1));
            ex.sendResponseHeaders(308, -1);
        }
    }

    /** The local file that an insert's metadata (title, mimeType, parents) names; null when the parent is unknown. */
    private File targetOf(JsonObject meta) {
        JsonArray parents = meta.has("parents") ? meta.getAsJsonArray("parents") : new JsonArray();
        File dir = parents.size() == 0 ? root : fileOf(parents.get(0).getAsJsonObject().get("id").getAsString());
        if (dir == null || !dir.isDirectory() || !meta.has("title")) return null;
        String title = meta.get("title").getAsString();
        if (title.isEmpty() || title.contains("/") || title.equals("..") || title.equals(".")) return null;
        return new File(dir, title);
    }

    private List<File> children(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new ArrayList<>();
        Arrays.sort(files);
        return new ArrayList<>(Arrays.asList(files));
    }

    private String idOf(File file) {
        String rel = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        if (rel.isEmpty()) return "root";
        return Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    /** The file an id names, or null when the id is not one of this server's. */
    private File fileOf(String id) {
        if (id.equals("root")) return root;
        try {
            String rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
            if (Arrays.asList(rel.split("/")).contains("..")) return null;
            return new File(root, rel);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JsonObject toJson(HttpExchange ex, File file) {
        JsonObject json = new JsonObject();
        String id = idOf(file);
        json.addProperty("kind", "drive#file");
        json.addProperty("id", id);
        json.addProperty("title", file.equals(root) ? "My Drive" : file.getName());
        json.addProperty("mimeType", file.isDirectory() ? FOLDER_MIME : mimeOf(file));
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.addProperty("modifiedDate", rfc3339.format(new Date(file.lastModified())));
        JsonArray parents = new JsonArray();
        if (!file.equals(root)) {
            File parent = file.getParentFile();
            JsonObject ref = new JsonObject();
            ref.addProperty("id", idOf(parent));
            ref.addProperty("isRoot", parent.equals(root));
            parents.add(ref);
        }
        json.add("parents", parents);
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", false);
        json.add("labels", labels);
        if (file.isFile()) {
            json.addProperty("fileSize", String.valueOf(file.length()));
            json.addProperty("downloadUrl", "http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/drive/v2/files/" + id + "?alt=media");
        }
        return json;
    }

    private static String mimeOf(File file) {
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        return mime != null ? mime : "application/octet-stream";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private JsonObject readJson(HttpExchange ex) throws IOException {
        byte[] body = readBody(ex);
        JsonElement json = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendError(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(ex, code, body);
    }
}
