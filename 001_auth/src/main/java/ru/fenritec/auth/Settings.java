/*
 * Server settings read from a properties file, with a default for every key and a random server id
 * generated when none is stored. load parses the file and writes it back in full with the current
 * values whenever the id was just generated or the file was absent, so a generated id survives
 * restarts. refreshLatestModpack fetches the manifest. Its only state change is latestModpack,
 * which keeps its previous value on any failure.
 */
package ru.fenritec.auth;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

/** Настройки сервера из properties-файла. */
final class Settings {

    /**
     * Generated ids are 24 lowercase hex characters.
     */
    String serverId;
    boolean requireUpdater;
    boolean requireLatestModpack;
    String manifestUrl;
    int loginTimeoutSeconds;
    int maxDevices;
    int maxLoginAttempts;
    int minPasswordLength;

    /**
     * Последняя версия сборки из манифеста; {@code volatile} — пишется и читается
     * из разных потоков.
     */
    volatile String latestModpack;

    /**
     * A missing file yields all defaults; a non-numeric integer value makes Integer.parseInt throw
     * out of load.
     */
    static Settings load(Path path) throws IOException {
        Properties props = new Properties();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        }

        Settings s = new Settings();
        s.serverId = props.getProperty("serverId", "").strip();
        boolean fresh = s.serverId.isEmpty();
        if (fresh) {
            // Генерим один раз: id участвует в подписи входа, его нельзя менять.
            byte[] seed = new byte[12];
            new SecureRandom().nextBytes(seed);
            // The 12 random bytes become 24 hex characters; for example, bytes 0x0a 0xff … start
            // with "0aff".
            s.serverId = HexFormat.of().formatHex(seed);
        }
        // Boolean.parseBoolean treats only "true" (in any case) as true, so a value like "yes"
        // turns the check off.
        s.requireUpdater = Boolean.parseBoolean(props.getProperty("requireUpdater", "true").strip());
        s.requireLatestModpack = Boolean.parseBoolean(props.getProperty("requireLatestModpack", "true").strip());
        s.manifestUrl = props.getProperty("manifestUrl",
                "https://modpack.example/manifest.txt").strip();
        s.loginTimeoutSeconds = Integer.parseInt(props.getProperty("loginTimeoutSeconds", "120").strip());
        s.maxDevices = Integer.parseInt(props.getProperty("maxDevices", "1").strip());
        s.maxLoginAttempts = Integer.parseInt(props.getProperty("maxLoginAttempts", "5").strip());
        s.minPasswordLength = Integer.parseInt(props.getProperty("minPasswordLength", "6").strip());

        // The rewrite replaces the whole file from the template, so keys or comments that are not
        // in the template are not kept.
        if (fresh || !Files.isRegularFile(path)) {
            Files.createDirectories(path.getParent());
            Files.writeString(path, """
                    # Fenritec Auth — настройки сервера
                    # Уникальный id сервера: им подписывается вход, не меняйте (иначе все устройства придётся привязать заново)
                    serverId=%s
                    # Пускать только клиентов, у которых отработал fenritec-updater
                    requireUpdater=%s
                    # Пускать только с последней опубликованной версией сборки (берётся из манифеста ниже)
                    requireLatestModpack=%s
                    manifestUrl=%s
                    # Сколько секунд даётся на /login или /register
                    loginTimeoutSeconds=%d
                    # Сколько устройств можно привязать к аккаунту (1 — вход с нового устройства по паролю перепривязывает аккаунт)
                    maxDevices=%d
                    # Сколько неверных паролей до кика
                    maxLoginAttempts=%d
                    minPasswordLength=%d
                    """.formatted(s.serverId, s.requireUpdater, s.requireLatestModpack, s.manifestUrl,
                    s.loginTimeoutSeconds, s.maxDevices, s.maxLoginAttempts, s.minPasswordLength),
                    StandardCharsets.UTF_8);
        }
        return s;
    }

    /** Подтягивает из манифеста последнюю опубликованную версию сборки. */
    void refreshLatestModpack() {
        // Сбой сети не должен ронять сервер — только предупреждение в лог.
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    URI.create(manifestUrl + "?t=" + System.currentTimeMillis()).toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", "FenritecAuth");

            // Any status other than 200 returns with latestModpack unchanged.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return;
            }
            try (var in = connection.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Only the first line starting with "version=" counts; if no such line is found,
                // latestModpack stays as it was.
                for (String line : body.split("\r?\n")) {
                    if (line.startsWith("version=")) {
                        String version = line.substring("version=".length()).strip();
                        // The first successful fetch always logs, since latestModpack starts as
                        // null.
                        if (!version.equals(latestModpack)) {
                            FenritecAuth.LOG.info("Актуальная версия сборки: {}", version);
                        }
                        latestModpack = version;
                        return;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            FenritecAuth.LOG.warn("Не удалось получить версию сборки с {}: {}", manifestUrl, e.toString());
        }
    }
}
