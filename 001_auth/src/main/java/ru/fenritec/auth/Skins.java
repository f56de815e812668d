package ru.fenritec.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Хранилище скинов игроков: имя → подписанное значение свойства {@code textures} профиля,
 * взятое у реальной учётки Mojang.
 * <p>
 * Хранение — текстовый файл (TSV, по строке: имя, источник, base64-текстура, base64-подпись,
 * время получения). Содержимое держится в памяти, файл пишется атомарно через временный.
 */
final class Skins {
    /**
     * Six hours in milliseconds: 6 × 3,600,000 = 21,600,000.
     */
    static final long MAX_AGE_MS = 6 * 3600_000L; // обновить скин старше 6 часов

    record Skin(String source, String value, String signature, long fetchedAt) {}

    private final Path file;
    /**
     * Sorted by key, so save writes lines in a stable order. get, put and remove pass the login
     * through Accounts.key, but load stores the file's first column as is, so the file must
     * already hold those keys.
     */
    private final Map<String, Skin> byName = new TreeMap<>();

    Skins(Path file) {
        this.file = file;
    }

    synchronized void load() throws IOException {
        byName.clear();
        if (!Files.isRegularFile(file)) return;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Limit -1 keeps trailing empty fields, so a line with an empty signature still has
            // five parts. Lines with another field count, and the '#' header that save writes, are
            // skipped. A non-numeric time throws and stops the load with the map partly filled.
            String[] p = line.split("\t", -1);
            if (p.length == 5 && !line.startsWith("#")) {
                byName.put(p[0], new Skin(p[1], p[2], p[3], Long.parseLong(p[4])));
            }
        }
    }

    synchronized void save() throws IOException {
        StringBuilder sb = new StringBuilder("# Скины игроков Fenritec (подписанные текстуры Mojang)\n");
        byName.forEach((n, s) -> sb.append(n).append('\t').append(s.source).append('\t')
                .append(s.value).append('\t').append(s.signature).append('\t').append(s.fetchedAt).append('\n'));
        // The file path must have a parent directory.
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // The temp file sits in the same folder, so the replacing move stays on one file system
        // and readers never see a half-written file.
        Files.writeString(tmp, sb, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    synchronized Skin get(String login) {
        return byName.get(Accounts.key(login));
    }

    synchronized void put(String login, Skin s) {
        byName.put(Accounts.key(login), s);
    }

    synchronized void remove(String login) {
        byName.remove(Accounts.key(login));
    }

    /**
     * Takes the lock through get. Without a stored skin, the name itself is the source.
     */
    String sourceFor(String name) {
        Skin s = get(name);
        return s != null ? s.source : name;
    }

    /** Заменить свойство {@code textures} в профиле сессии (или очистить, если скина нет). */
    static void apply(GameProfile profile, Skin skin) {
        // Old textures are always dropped first, so a null skin or empty value leaves no stale
        // skin on the profile.
        profile.getProperties().removeAll("textures");
        if (skin != null && !skin.value.isEmpty()) {
            profile.getProperties().put("textures", new Property("textures", skin.value, skin.signature));
        }
    }

    /**
     * Узнать реальный ник учётки Mojang и взять её подписанный текстур-пропертис.
     * @return пусто, если учётка не существует или у неё нет подписанных текстур
     */
    static Optional<Skin> fetch(String name) throws IOException {
        // 1) имя → UUID. GET users/profiles/minecraft/{name}: 200 — есть, 204/404 — такой учётки нет.
        JsonObject user = getJson(System.getProperty("fenritec.mojang.api", "https://api.mojang.com")
                + "/users/profiles/minecraft/" + name);
        // null means 204 or 404: there is no such account.
        if (user == null || !user.has("id")) return Optional.empty();
        // 2) UUID → профиль сессии с подписанными текстурами.
        JsonObject profile = getJson(System.getProperty("fenritec.mojang.session", "https://sessionserver.mojang.com")
                + "/session/minecraft/profile/" + user.get("id").getAsString() + "?unsigned=false");
        if (profile == null) return Optional.empty();
        // An absent "properties" key gives null here.
        JsonArray props = profile.getAsJsonArray("properties");
        if (props == null) return Optional.empty();
        for (var e : props) {
            JsonObject p = e.getAsJsonObject();
            // Only a signed textures property counts. An unsigned one is treated like no skin. The
            // source prefers the account's own spelling of the name from the session profile.
            if ("textures".equals(p.get("name").getAsString()) && p.has("signature")) {
                String source = profile.has("name") ? profile.get("name").getAsString() : name;
                return Optional.of(new Skin(source, p.get("value").getAsString(),
                        p.get("signature").getAsString(), System.currentTimeMillis()));
            }
        }
        return Optional.empty(); // скин по умолчанию (без textures-пропертис)
    }

    /** GET → JSON-объект; {@code null} при 204/404 (учётки нет), исключение — при сбое сети/API. */
    private static JsonObject getJson(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setRequestProperty("User-Agent", "FenritecAuth");
        int code = c.getResponseCode();
        // Any status other than 200, 204 or 404 becomes an IOException, so callers can tell an API
        // failure from a missing account.
        if (code == 204 || code == 404) return null; // такой учётки нет
        if (code != 200) throw new IOException("Mojang API: HTTP " + code);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
