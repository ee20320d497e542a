// Stand-in for Google Drive's v3 REST API, which can't be reached here: a small server on
// 127.0.0.1 that keeps uploaded files in memory and answers the calls the app makes (list by
// name, multipart create, media update, download) with Drive's JSON shapes. A call without a
// Bearer token is refused with 401.
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStandIn {
    private final HttpServer server;
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    private int nextId = 1;

    public DriveStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The API root to put in the app's settings, e.g. http://127.0.0.1:41234 */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized int fileCount() {
        return names.size();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer token is accepted here. Drive itself checks that the token is
            // valid.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                send(ex, 401, error(401, "Request is missing required authentication credential."));
                return;
            }
            String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());

            if (method.equals("GET") && path.equals("/drive/v3/files")) {
                send(ex, 200, list(param(query, "q")));
            } else if (method.equals("GET") && path.startsWith("/drive/v3/files/") && query.contains("alt=media")) {
                byte[] data = contents.get(path.substring("/drive/v3/files/".length()));
                if (data == null) send(ex, 404, error(404, "File not found."));
                else send(ex, 200, data);
            } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
                create(ex, body);
            } else if (method.equals("PATCH") && path.startsWith("/upload/drive/v3/files/")) {
                String id = path.substring("/upload/drive/v3/files/".length());
                if (!names.containsKey(id)) {
                    send(ex, 404, error(404, "File not found: " + id));
                    return;
                }
                contents.put(id, body);
                send(ex, 200, file(id));
            } else {
                // Any other call gets 404 here, including DELETE of a file, which Drive supports.
                send(ex, 404, error(404, "Not found."));
            }
        } catch (Exception e) {
            send(ex, 400, error(400, String.valueOf(e)));
        }
    }

    /** files.list: only the "name = '...'" term of q is applied. */
    private byte[] list(String q) throws Exception {
        Matcher m = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(q == null ? "" : q);
        String name = m.find() ? m.group(1) : null;
        JSONArray files = new JSONArray();
        for (String id : names.keySet()) {
            if (name == null || name.equals(names.get(id))) files.put(new JSONObject(new String(file(id), StandardCharsets.UTF_8)));
        }
        return new JSONObject().put("kind", "drive#fileList").put("files", files).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** files.create with uploadType=multipart: a JSON metadata part, then the content part. */
    private void create(HttpExchange ex, byte[] body) throws Exception {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!m.find()) {
            send(ex, 400, error(400, "multipart body expected"));
            return;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.UTF_8);
        byte[][] parts = new byte[2][];
        int start = indexOf(body, delimiter, 0);
        for (int i = 0; i < 2; i++) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (start < 0 || next < 0) {
                send(ex, 400, error(400, "malformed multipart body"));
                return;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            parts[i] = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            start = next;
        }
        // Ids here are a counter such as "file1" and "file2". Drive returns its own opaque ids,
        // and files exist only in memory until the server stops.
        String id = "file" + nextId++;
        names.put(id, new JSONObject(new String(parts[0], StandardCharsets.UTF_8)).getString("name"));
        contents.put(id, parts[1]);
        send(ex, 200, file(id));
    }

    private byte[] file(String id) throws Exception {
        // mimeType is always "application/zip" here, whatever the upload metadata said. Drive
        // reports the type that was given or detected.
        return new JSONObject().put("kind", "drive#file").put("id", id).put("name", names.get(id))
                .put("mimeType", "application/zip").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] != '{'
                ? "application/octet-stream" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
