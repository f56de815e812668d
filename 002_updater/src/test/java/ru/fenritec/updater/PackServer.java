package ru.fenritec.updater;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Сервер сборки для тестов: manifest.txt и files/<sha1> на 127.0.0.1. */
final class PackServer implements AutoCloseable {
    final List<String> lines = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private final HttpServer http;

    PackServer(String version) throws IOException {
        lines.add("version=" + version);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/manifest.txt")
                    ? String.join("\n", lines).getBytes(StandardCharsets.UTF_8)
                    : blobs.get(path.substring(path.lastIndexOf('/') + 1));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/manifest.txt";
    }

    /** Добавляет файл в манифест и его блоб; возвращает sha1. */
    String add(String mode, String path, String content) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        blobs.put(sha1, data);
        lines.add(sha1 + "\t" + data.length + "\t" + mode + "\t" + path);
        return sha1;
    }

    void drop(String path) {
        lines.removeIf(line -> line.endsWith("\t" + path));
    }

    /** Папка игры, чей settings.properties смотрит на этот сервер (и несёт строки settings). */
    Path game(Path dir, String... settings) throws IOException {
        Files.createDirectories(Home.of(dir));
        Files.writeString(Home.of(dir).resolve("settings.properties"),
                "url=" + url() + "\n" + String.join("\n", settings) + "\n");
        return dir.toAbsolutePath().normalize();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
