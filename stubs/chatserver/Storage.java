// Stand-in for the chat server (not available here): its HTTP storage, as CloudStorageController,
// Picasso and the download tasks use it. POST .../upload/app/<type>/<id> takes the multipart part "file"
// and answers only the stored name; GET /file/<name> returns the bytes.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Storage implements HttpHandler {

    // Stored names are generated: a uuid and the original extension. Anything else (.., /) is refused.
    private static final String SAFE_NAME = "[\\w-]+(\\.\\w+)?";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern FILE_PART = Pattern.compile("[;\\s]name=\"file\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"");

    private final File dir;
    private final HttpServer server;

    Storage(File dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    void delete(String name) {
        if (name.matches(SAFE_NAME)) new File(dir, name).delete();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The app's URL has a doubled slash ("//upload/..."), which URI reads as a host, so the path is
        // taken from the request line as sent
        String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
        try {
            if (exchange.getRequestMethod().equals("POST") && path.matches("/upload/app/[^/]+/[^/]+")) {
                String name = upload(exchange);
                if (name == null) reply(exchange, 400, "text/plain", "no part named file".getBytes(StandardCharsets.UTF_8));
                else reply(exchange, 200, "text/plain", name.getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/file/")
                    && path.substring(6).matches(SAFE_NAME) && new File(dir, path.substring(6)).isFile()) {
                String name = path.substring(6);
                String type = URLConnection.guessContentTypeFromName(name);
                reply(exchange, 200, type == null ? "application/octet-stream" : type,
                        Files.readAllBytes(new File(dir, name).toPath()));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            System.err.println("chatserver: " + path + ": " + e);
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Stores the part named "file" (of a multipart/form-data or multipart/mixed body) and returns its
     * new name, or null when there is no such part.
     */
    private String upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) return null;
        byte[] body = readAll(exchange.getRequestBody());
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        // Each part follows a delimiter line: headers, a blank line, then the content up to the next delimiter
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            int contentStart = indexOf(body, headersEnd, start);
            int end = contentStart < 0 ? -1 : indexOf(body, delimiter, contentStart + 4);
            if (end < 0) return null;
            String headers = new String(body, start, contentStart - start, StandardCharsets.ISO_8859_1);
            if (FILE_PART.matcher(headers).find()) {
                Matcher filename = FILENAME.matcher(headers);
                String extension = filename.find() && filename.group(1) != null ? filename.group(1) : "";
                String name = UUID.randomUUID() + extension;
                Files.write(new File(dir, name).toPath(), Arrays.copyOfRange(body, contentStart + 4, end));
                return name;
            }
            start = end + 2;
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
