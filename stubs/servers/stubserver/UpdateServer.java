/*
 * Stand-in for the update service that AppDownloadManager talks to (updates.example:9535).
 * Its folder holds package files, APKs (*.apk) or H5 zips (*.zip), each with a small file beside
 * it, NAME.json: {"versionCode": N, "versionName": "...", "description": "...", "ready": true}.
 * versionDesc answers vcs 0 with the package's size, chunk count and md5 when a ready package is
 * newer than the version asked about (appVersionCode for an APK, h5VersionCode for a zip), vcs 1
 * when the newer one is not ready, vcs 2 when none is newer; downloadChunk serves chunk i of a
 * package with its md5 in the chunk-md5 header.
 * Run: javac -d /tmp/stubs stubs/servers/stubserver/*.java
 *      java -cp /tmp/stubs stubserver.UpdateServer 9535 DIR [CHUNK_BYTES]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    private static final String API = "/appUpdate/";

    private final Path dir;
    private final int chunkSize;

    private UpdateServer(Path dir, int chunkSize) {
        this.dir = dir;
        this.chunkSize = chunkSize;
    }

    public static HttpServer start(int port, Path dir, int chunkSize) throws IOException {
        UpdateServer server = new UpdateServer(dir, chunkSize);
        return StubHttp.listen(port, API, server::handle);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 512 * 1024);
        System.out.println("update service on 127.0.0.1:" + args[0] + ", folder " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, String> q = StubHttp.query(exchange);
        if ("versionDesc".equals(call)) {
            versionDesc(exchange, q);
        } else if ("downloadChunk".equals(call)) {
            Path file = StubHttp.child(dir, q.get("fileId"));
            byte[] chunk = file == null || !Files.isRegularFile(file) ? null
                    : StubHttp.slice(file, Long.parseLong(q.get("index")), chunkSize);
            if (chunk == null) {
                StubHttp.send(exchange, 404, "text/plain", "no such chunk".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("chunk-md5", StubHttp.md5(chunk));
            StubHttp.send(exchange, 200, "application/octet-stream", chunk);
        } else {
            StubHttp.send(exchange, 404, "text/plain", "unknown call".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void versionDesc(HttpExchange exchange, Map<String, String> q) throws IOException {
        int vcs = 2;
        try (DirectoryStream<Path> packages = Files.newDirectoryStream(dir, "*.{apk,zip}")) {
            for (Path pkg : packages) {
                String name = pkg.getFileName().toString();
                String format = name.substring(name.lastIndexOf('.') + 1);
                String meta = new String(Files.readAllBytes(dir.resolve(name + ".json")), StandardCharsets.UTF_8);
                String asked = q.get("apk".equals(format) ? "appVersionCode" : "h5VersionCode");
                int versionCode = Integer.parseInt(field(meta, "versionCode"));
                if (asked != null && asked.matches("\\d+") && versionCode <= Integer.parseInt(asked)) {
                    continue;
                }
                if (!"true".equals(field(meta, "ready"))) {
                    vcs = 1;
                    continue;
                }
                long size = Files.size(pkg);
                StubHttp.reply(exchange, 200, "ok", "{\"vcs\":0,\"fi\":" + StubHttp.quote(name)
                        + ",\"ff\":" + StubHttp.quote(format) + ",\"fm\":" + StubHttp.quote(StubHttp.md5(pkg))
                        + ",\"size\":" + size + ",\"dn\":" + (size + chunkSize - 1) / chunkSize
                        + ",\"nvc\":" + versionCode + ",\"nvn\":" + StubHttp.quote(field(meta, "versionName"))
                        + ",\"d\":" + StubHttp.quote(field(meta, "description")) + "}");
                return;
            }
        }
        StubHttp.reply(exchange, 200, "ok", "{\"vcs\":" + vcs + "}");
    }

    /** the value of a flat JSON field: a number, true/false or a string without quotes in it */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[\\w.]+)").matcher(json);
        if (!m.find()) {
            return "";
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }
}
