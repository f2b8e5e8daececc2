/*
 * Stand-in for the file service that FileServiceManager talks to (fileserver.example:8221).
 * It serves the five calls the app makes: shardRule, generateIdByFileMd5, uploadFileV2 (each
 * shard's md5 is checked; the shards of a file are assembled into its folder once all are in and
 * the whole file's md5 matches), selectFileInfoById and downLoadFile (the files in its folder,
 * uploaded or placed there; fileToken is the file's name).
 * Run: javac -d /tmp/stubs stubs/servers/stubserver/*.java
 *      java -cp /tmp/stubs stubserver.FileServer 8221 DIR [SHARD_BYTES]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileServer {
    private static final String API = "/shyService/fileUpload/";

    private final Path dir;
    private final int shardSize;
    /** fileId -> {md5, size} of files being uploaded */
    private final Map<String, String[]> uploads = new ConcurrentHashMap<>();

    private FileServer(Path dir, int shardSize) {
        this.dir = dir;
        this.shardSize = shardSize;
    }

    public static HttpServer start(int port, Path dir, int shardSize) throws IOException {
        Files.createDirectories(dir.resolve(".parts"));
        FileServer server = new FileServer(dir, shardSize);
        return StubHttp.listen(port, API, server::handle);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 1024 * 1024);
        System.out.println("file service on 127.0.0.1:" + args[0] + ", folder " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, String> q = StubHttp.query(exchange);
        String token = exchange.getRequestHeaders().getFirst("shy_token");
        if (token == null || token.isEmpty()) {
            StubHttp.reply(exchange, 401, "no token", "null");
            return;
        }
        switch (call) {
            case "shardRule":
                StubHttp.reply(exchange, 200, "ok", "{\"id\":\"rule-" + shardSize + "\",\"shardRule\":" + shardSize + "}");
                break;
            case "generateIdByFileMd5": {
                String md5 = q.get("fileMd5");
                String fileId = md5 + "-" + q.get("fileSize");
                uploads.put(fileId, new String[] {md5, q.get("fileSize")});
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                StubHttp.reply(exchange, 200, "ok", "{\"fileId\":" + StubHttp.quote(fileId) + ",\"createTime\":" + StubHttp.quote(time) + "}");
                break;
            }
            case "uploadFileV2":
                upload(exchange);
                break;
            case "selectFileInfoById": {
                Path file = StubHttp.child(dir, q.get("fileToken"));
                if (file == null || !Files.isRegularFile(file)) {
                    StubHttp.reply(exchange, 404, "file not found", "null");
                    return;
                }
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Files.getLastModifiedTime(file).toMillis()));
                StubHttp.reply(exchange, 200, "ok", "{\"id\":" + StubHttp.quote(file.getFileName().toString())
                        + ",\"name\":" + StubHttp.quote(file.getFileName().toString())
                        + ",\"size\":" + Files.size(file) + ",\"time\":" + StubHttp.quote(time)
                        + ",\"fileMd5\":" + StubHttp.quote(StubHttp.md5(file)) + "}");
                break;
            }
            case "downLoadFile": {
                Path file = StubHttp.child(dir, q.get("fileId"));
                int rule = Integer.parseInt(q.get("shardRuleId").substring("rule-".length()));
                byte[] shard = file == null || !Files.isRegularFile(file) ? null
                        : StubHttp.slice(file, Long.parseLong(q.get("shardNum")), rule);
                if (shard == null) {
                    StubHttp.send(exchange, 404, "text/plain", "no such shard".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                exchange.getResponseHeaders().set("file-md5", StubHttp.md5(shard));
                StubHttp.send(exchange, 200, "application/octet-stream", shard);
                break;
            }
            default:
                StubHttp.send(exchange, 404, "text/plain", "unknown call".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = multipart(exchange.getRequestBody().readAllBytes(),
                type.substring(type.indexOf("boundary=") + 9), parts);
        String fileId = new String(parts.get("fileId"), StandardCharsets.UTF_8);
        String[] upload = uploads.get(fileId);
        byte[] shard = parts.get("file");
        if (upload == null || shard == null) {
            StubHttp.reply(exchange, 404, "unknown file id", "false");
            return;
        }
        if (!StubHttp.md5(shard).equals(new String(parts.get("shardMd5"), StandardCharsets.UTF_8))) {
            StubHttp.reply(exchange, 400, "shard md5 mismatch", "false");
            return;
        }
        Path partsDir = Files.createDirectories(dir.resolve(".parts").resolve(fileId));
        Files.write(partsDir.resolve(new String(parts.get("index"), StandardCharsets.UTF_8)), shard);
        long size = Long.parseLong(upload[1]);
        long count = (size + shardSize - 1) / shardSize;
        for (long i = 0; i < count; i++) {
            if (!Files.exists(partsDir.resolve(String.valueOf(i)))) {
                StubHttp.reply(exchange, 200, "ok", "true");
                return;
            }
        }
        // every shard is in: assemble them once
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (long i = 0; i < count; i++) {
            whole.write(Files.readAllBytes(partsDir.resolve(String.valueOf(i))));
        }
        String name = new String(Base64.getDecoder().decode(URLDecoder.decode(fileName, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        Path target = StubHttp.child(dir, Paths.get(name).getFileName().toString());
        if (target == null || !StubHttp.md5(whole.toByteArray()).equals(upload[0])) {
            StubHttp.reply(exchange, 400, "file md5 mismatch", "false");
            return;
        }
        Files.write(target, whole.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        uploads.remove(fileId);
        StubHttp.reply(exchange, 200, "ok", "true");
    }

    /** Splits a multipart/form-data body into its fields; returns the file field's file name. */
    private static String multipart(byte[] body, String boundary, Map<String, byte[]> fields) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String fileName = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headerStart = pos + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = between(headers, "name=\"");
            byte[] value = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, value, 0, value.length);
            fields.put(name, value);
            if (headers.contains("filename=\"")) {
                fileName = between(headers, "filename=\"");
            }
            pos = next;
        }
        return fileName;
    }

    private static String between(String text, String start) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
