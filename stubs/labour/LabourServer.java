package labour;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the labour server, on 127.0.0.1. It answers the plug-in's calls from the files in
 * its data folder: version.json (the face model's updateNo and file), the model file,
 * persons.json (the face library, written as persons are enrolled), uploads/ (uploaded photos),
 * records.json (the attendance records received) and app-release.apk (the app update).
 * Every call but the file downloads needs a token header.
 *
 * Run on its own: java -cp ... labour.LabourServer [data folder] [port]
 */
public class LabourServer {
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private final File dir;
    private final HttpServer server;
    private long lastUpdate;

    public LabourServer(File dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/labour");
        LabourServer server = new LabourServer(dir, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("labour server on " + server.getBaseUrl() + " with data in " + dir.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public File getDataDir() {
        return dir;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Adds a person to the face library. The person's fields are those the library lists
     * (personnelId, name, idCard, faceFeature, ...); the face photo is kept and served as faceUrl.
     */
    public synchronized JSONObject enroll(JSONObject person, byte[] facePhoto) throws IOException {
        JSONArray persons = readArray("persons.json");
        String fileId = save(person.getString("name") + ".jpg", facePhoto);
        person.put("id", UUID.randomUUID().toString());
        person.put("faceUrl", getBaseUrl() + "labour/file/" + fileId);
        lastUpdate = Math.max(System.currentTimeMillis(), lastUpdate + 1000);
        person.put("updateTime", new SimpleDateFormat(TIME).format(new Date(lastUpdate)));
        persons.add(person);
        write("persons.json", persons.toJSONString().getBytes(StandardCharsets.UTF_8));
        return person;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("labour/model/") || path.startsWith("labour/file/") && !path.equals("labour/file/upload")
                    || path.startsWith("labour/app/")) {
                File file = new File(new File(dir, path.startsWith("labour/file/") ? "uploads" : ""),
                        path.substring(path.lastIndexOf('/') + 1));
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                send(exchange, Files.readAllBytes(file.toPath()), "application/octet-stream");
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("token");
            // Any non-empty token header passes, because this stub keeps no logins, so the
            // expired-login reply with code 401 comes only when the header is missing or empty.
            if (token == null || token.isEmpty()) {
                reply(exchange, 401, "登录已过期，请重新登录", null);
            } else if (path.equals("labour/humanfaceVersion/query")) {
                JSONObject version = JSON.parseObject(read("version.json"));
                JSONObject data = new JSONObject();
                data.put("updateNo", version.getIntValue("updateNo"));
                data.put("versionIresnet", getBaseUrl() + "labour/model/" + version.getString("model"));
                reply(exchange, 200, "success", data);
            } else if (path.equals("labour/api/appFaceFeture/getFretureList")) {
                personList(exchange);
            } else if (path.equals("labour/file/upload")) {
                upload(exchange);
            } else if (path.equals("labour/attendance/record")) {
                record(exchange);
            } else {
                reply(exchange, 404, "接口不存在: " + path, null);
            }
        } catch (IOException | RuntimeException e) {
            reply(exchange, 500, "服务器错误: " + e.getMessage(), null);
        } finally {
            exchange.close();
        }
    }

    /**
     * The whole library, a page at a time, when anyone changed after lastUpdateTime.
     */
    private synchronized void personList(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String since = request.getString("lastUpdateTime") == null ? "" : request.getString("lastUpdateTime");
        JSONArray persons = readArray("persons.json");
        String newest = since;
        for (int i = 0; i < persons.size(); i++) {
            String updateTime = persons.getJSONObject(i).getString("updateTime");
            if (updateTime.compareTo(newest) > 0) {
                newest = updateTime;
            }
        }
        String query = exchange.getRequestURI().getQuery();
        int pageIndex = Math.max(1, Integer.parseInt(param(query, "pageIndex", "1")));
        int pageSize = Math.max(1, Integer.parseInt(param(query, "pageSize", "20")));
        long from = (long) (pageIndex - 1) * pageSize;
        JSONObject data = new JSONObject();
        data.put("needUpdate", !newest.equals(since));
        data.put("data", persons.subList((int) Math.min(from, persons.size()), (int) Math.min(from + pageSize, persons.size())));
        data.put("lastUpdateTime", newest);
        reply(exchange, 200, "success", data);
    }

    private static String param(String query, String name, String fallback) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return fallback;
    }

    /**
     * Keeps the multipart part "file" and answers its fileId.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        if (part < 0) {
            reply(exchange, 400, "没有上传文件", null);
            return;
        }
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        JSONObject data = new JSONObject();
        data.put("fileId", save("upload.jpg", Arrays.copyOfRange(body, start, end)));
        reply(exchange, 200, "success", data);
    }

    /**
     * Keeps an attendance record whose workers' photos were uploaded here.
     */
    private synchronized void record(HttpExchange exchange) throws IOException {
        JSONObject record = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray workers = record.getJSONArray("labAttendanceDtlList");
        if (workers == null || workers.isEmpty()) {
            reply(exchange, 400, "考勤人员为空", null);
            return;
        }
        for (int i = 0; i < workers.size(); i++) {
            String photo = workers.getJSONObject(i).getString("capturePhotoUrl");
            if (photo == null || !new File(new File(dir, "uploads"), photo).isFile()) {
                reply(exchange, 400, "抓拍照片不存在", null);
                return;
            }
        }
        JSONArray records = readArray("records.json");
        records.add(record);
        write("records.json", records.toJSONString().getBytes(StandardCharsets.UTF_8));
        reply(exchange, 200, "success", null);
    }

    /**
     * The attendance records received so far.
     */
    public synchronized JSONArray getRecords() {
        try {
            return readArray("records.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String save(String name, byte[] bytes) throws IOException {
        String fileId = UUID.randomUUID() + "-" + name;
        File uploads = new File(dir, "uploads");
        uploads.mkdirs();
        Files.write(new File(uploads, fileId).toPath(), bytes);
        return fileId;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private JSONArray readArray(String name) throws IOException {
        return new File(dir, name).isFile() ? JSON.parseArray(read(name)) : new JSONArray();
    }

    private void write(String name, byte[] bytes) throws IOException {
        Files.write(new File(dir, name).toPath(), bytes);
    }

    private static void reply(HttpExchange exchange, int code, String msg, Object data) throws IOException {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        send(exchange, body.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
