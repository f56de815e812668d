/*
 * Keeps a game folder in step with a text manifest fetched over HTTP. run reads settings from the
 * updater's home folder, fetches and parses the manifest, applies the player's client-mods choice,
 * and hands the entries to update. update compares each entry's SHA-1 with the local file, using a
 * size-and-mtime hash cache kept in State. It then downloads the needed blobs in parallel into
 * tmp, deletes or moves aside stale files, installs, and calls finish to save state and enable
 * bundled resource packs. state and filesBase are set by update and read by hash, fetchBlob and
 * finish, so those only work after update has started. A one-time config migration runs after
 * every attempt, and ok and needRestart report the outcome to the caller.
 */
package ru.fenritec.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

final class Updater {
    /**
     * Logged at start and sent in the User-Agent header of every request.
     */
    static final String VERSION = "1.6.14";
    static final String DEFAULT_URL = "https://modpack.example/modpack/manifest.txt";
    /**
     * Jar name of the updater itself: never pruned, and used for the staged copy name in
     * selfUpdate and cleanupLeftovers.
     */
    static final String SELF_NAME = "fenritec-updater.jar";

    /**
     * Size of the download pool; each pool thread fetches one blob at a time.
     */
    private static final int THREADS = 4;
    /**
     * Attempts per blob; pauses between them grow 1 s, 2 s, 3 s, 4 s, with none after the last.
     */
    private static final int RETRIES = 5;

    /**
     * Сервисы, которые загрузчик читает до модов из mods/. Jar с такими
     * сервис-записями ставим, но для него нужен перезапуск игры.
     */
    private static final Set<String> SERVICE_LAYER = Set.of(
            "cpw.mods.modlauncher.api.ITransformationService",
            "net.neoforged.neoforgespi.locating.IModFileCandidateLocator",
            "net.neoforged.neoforgespi.locating.IModFileReader",
            "net.neoforged.neoforgespi.locating.IDependencyLocator",
            "net.neoforged.neoforgespi.earlywindow.GraphicsBootstrapper",
            "net.neoforged.neoforgespi.earlywindow.ImmediateWindowProvider");

    private final Path gameDir;
    /**
     * Updater's own folder holding settings, state, log, tmp and removed; resolve refuses any
     * manifest path that lands inside it.
     */
    private final Path home;
    /**
     * Downloaded blobs are stored here under their SHA-1 name until finish deletes the folder.
     */
    private final Path tmpDir;
    /**
     * Loaded at the start of update; hash and finish read it, so it is null before that.
     */
    private State state;
    /**
     * Blob URIs are this base resolved against a SHA-1, so blobs are addressed by content rather
     * than by path.
     */
    private URI filesBase;
    /**
     * Set when an installed jar has a service entry listed in SERVICE_LAYER.
     */
    private boolean needRestart;
    private boolean pruneUnknownMods;
    /**
     * Stays false when the manifest cannot be fetched, the download fails, or any install fails.
     */
    private boolean ok;
    /**
     * Written as the "version:" line only when options.txt does not exist yet.
     */
    private static final int OPTIONS_DATA_VERSION = 3955;

    /**
     * Only resolves paths; no file or network work happens until run or runManaged.
     */
    Updater(Path gameDir) {
        this.gameDir = gameDir;
        this.home = Home.of(gameDir);
        this.tmpDir = home.resolve("tmp");
    }

    /** Сборка уже актуальна или обновлена без ошибок. */
    boolean ok() {
        return ok;
    }

    /** Установлен jar, который грузится до модов, — нужен перезапуск. */
    boolean needRestart() {
        return needRestart;
    }

    void run() throws IOException {
        // Logging starts first so that settings and manifest failures are recorded too.
        Log.init(home.resolve("updater.log"));
        Log.info("Fenritec Updater " + VERSION + ", папка игры: " + gameDir);

        Properties settings = loadSettings();
        // Missing key means enabled; any value other than "true" (case-insensitive) turns updating
        // off, and this return also skips the config migration below.
        if (!Boolean.parseBoolean(settings.getProperty("enabled", "true").strip())) {
            Log.info("Обновление выключено в config/fenritec/updater/settings.properties");
            return;
        }
        // Precedence: the system property, then the url setting, then DEFAULT_URL.
        String url = System.getProperty("fenritec.updater.url",
                settings.getProperty("url", DEFAULT_URL)).strip();
        List<Pattern> keep = globs(settings.getProperty("keep", ""));
        pruneUnknownMods = Boolean.parseBoolean(settings.getProperty("prune_unknown_mods", "false").strip());

        // Runs before any download, so files left by an earlier deferred self-replace are cleared
        // first.
        cleanupLeftovers();

        var progress = Progress.open("Fenritec: проверка сборки", "Fenritec: checking modpack");
        try {
            URI manifestUri = URI.create(url);
            Manifest manifest;
            try {
                // Any IOException, from the fetch or from parsing, ends the run without updating;
                // the finally block still closes progress and runs the migration.
                manifest = Manifest.parse(fetchText(manifestUri), manifestUri);
            } catch (IOException e) {
                Log.warn("Не удалось получить манифест " + url + ": " + e);
                Progress.message(
                        "Fenritec: сервер сборки недоступен — запуск без обновления",
                        "Fenritec: update server unavailable, starting without update");
                return;
            }
            Log.info("Сборка на сервере: " + manifest.version + ", файлов: " + manifest.entries.size());

            // Must come before update: it drops or rewrites the "client" entries, and update only
            // knows the sync, self, config and once modes.
            applyClientChoice(manifest, settings);
            update(manifest, keep, progress);
        } finally {
            progress.close();
            // Inside finally so it runs whether the update succeeded, failed or threw; its own
            // errors are logged and never hide the update's exception.
            try {
                migratePunchyArmorSleeves();
            } catch (IOException | RuntimeException e) {
                Log.error("Could not apply the Punchy armor sleeve default", e);
            }
        }
    }

    /**
     * Запуск, когда сборкой управляет лаунчер: обновление не выполняется,
     * только одноразовая миграция конфигов (опции Punchy).
     */
    void runManaged() throws IOException {
        // Same log file as run, so managed and unmanaged starts share one log.
        Log.init(home.resolve("updater.log"));
        Log.info("Fenritec Updater " + VERSION + ", папка игры: " + gameDir
                + " — сборкой управляет лаунчер");
        try {
            migratePunchyArmorSleeves();
        } catch (IOException | RuntimeException e) {
            Log.error("Could not apply the Punchy armor sleeve default", e);
        }
    }

    /**
     * Однократно выключает в Punchy отрисовку брони на руках от первого лица,
     * если мод установлен. Маркер ставится только после успешной записи.
     */
    @SuppressWarnings("unchecked") // конфиг — произвольный JSON; не объект — ошибка
    private void migratePunchyArmorSleeves() throws IOException {
        // Marker that records the migration as done; it is written only at the very end.
        Path marker = home.resolve("punchy-armor-sleeves-v1");
        Path modsDir = gameDir.resolve("mods");
        // With no mods folder nothing is written, not even the marker, so a later start with mods
        // installed still migrates.
        if (Files.exists(marker) || !Files.isDirectory(modsDir)) return;
        // Only the presence of a matching jar matters; if none is found the method returns without
        // the marker and checks again next start.
        try (var jars = Files.newDirectoryStream(modsDir, "punchy-*.jar")) {
            if (!jars.iterator().hasNext()) return;
        }
        Path config = gameDir.resolve("config/punchy/punchy_config.json");
        // A missing config starts as an empty object, so the file is created holding just the one
        // key.
        Object root = Files.exists(config) ? Json.parse(Files.readString(config)) : new LinkedHashMap<>();
        // Anything other than a JSON object aborts the migration before the marker is written, so
        // it is retried next start.
        if (!(root instanceof Map<?, ?> object)) {
            throw new IOException("Punchy config must be a JSON object");
        }
        Map<String, Object> json = (Map<String, Object>) object;
        // Writes only when the key is not already false; the marker is written either way.
        if (!Boolean.FALSE.equals(json.get("renderArmorArmsFP"))) {
            json.put("renderArmorArmsFP", false);
            Files.createDirectories(config.getParent());
            // Temp file in the same folder so the atomic move stays on one filesystem.
            var temporary = Files.createTempFile(config.getParent(), "punchy-", ".tmp");
            try {
                Files.writeString(temporary, Json.write(json));
                Files.move(temporary, config, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move this finds nothing; after a failed write or move it
                // removes the partial temp file.
                Files.deleteIfExists(temporary);
            }
        }
        Files.createDirectories(home);
        Files.writeString(marker, "");
    }

    private void update(Manifest manifest, List<Pattern> keep, Progress progress) throws IOException {
        // State from the previous run: installed records (sha1 and mode per manifest path) and the
        // hash cache.
        state = State.load(home.resolve("state.tsv"));
        filesBase = manifest.filesBase;

        Set<String> seenPaths = new HashSet<>();
        List<Manifest.Entry> toDownload = new ArrayList<>();
        int checked = 0;
        for (var file : manifest.entries) {
            checked++;
            progress.update(
                    "Проверка файлов: " + checked + "/" + manifest.entries.size(),
                    "Checking files: " + checked + "/" + manifest.entries.size(),
                    (double) checked / manifest.entries.size());
            // Entries with unsafe paths are skipped and left out of seenPaths.
            Path local = resolve(file.path());
            if (local == null) {
                Log.warn("Пропускаю подозрительный путь из манифеста: " + file.path());
                continue;
            }
            seenPaths.add(file.path());

            // null means the file is absent or not a regular file, which every mode treats as
            // missing.
            String localHash = Files.isRegularFile(local) ? hash(file.path(), local) : null;
            State.Installed installed = state.installed.get(file.path());
            // Example for config: manifest A, local B, record B means the player has not edited it
            // since install, so it is replaced; record A with local B means it was edited and
            // stays; no record means it is replaced.
            boolean need = switch (file.mode()) {
                case "sync", "self" -> !file.sha1().equals(localHash);
                // Изменённый игроком конфиг не перезаписываем; отсутствующий ставим заново.
                case "config" -> localHash == null
                        || !file.sha1().equals(localHash)
                        && (installed == null || installed.sha1().equals(localHash));
                // once files are installed only if absent and never recorded, so a file the player
                // deleted stays deleted.
                case "once" -> localHash == null && installed == null;
                default -> {
                    Log.warn("Неизвестный режим " + file.mode() + " у " + file.path());
                    yield false;
                }
            };
            // A file that differs from the manifest but is not downloaded, such as an edited
            // config, keeps its old record.
            if (need) {
                toDownload.add(file);
            } else if (file.sha1().equals(localHash)) {
                // совпавший с манифестом файл записываем в state
                state.installed.put(file.path(), new State.Installed(file.sha1(), file.mode()));
            }
        }

        // файлы, убранные из сборки; правленные игроком (кроме sync) не трогаем, забываем только запись
        List<Path> toDelete = new ArrayList<>();
        // Any record whose path is not in the current manifest is stale.
        var stale = state.installed.entrySet().iterator();
        while (stale.hasNext()) {
            var entry = stale.next();
            String path = entry.getKey();
            var previous = entry.getValue();
            if (seenPaths.contains(path)) continue;
            // The record is dropped even when the file is kept, so an edited file becomes the
            // player's own.
            stale.remove();
            Path local = resolve(path);
            if (local == null || !Files.isRegularFile(local)) continue;

            // sync files are removed even if edited; other modes only if they still match the
            // recorded hash; self is never deleted.
            if (previous.mode().equals("sync") || previous.sha1().equals(hash(path, local))) {
                if (!previous.mode().equals("self")) toDelete.add(local);
            }
        }
        List<Path> removedMods = new ArrayList<>();
        // Off by default; unknown jars are moved into removed, not deleted.
        if (pruneUnknownMods) {
            // Строгая чистка: сторонние jar из синхронизируемых папок уходят в removed.
            for (String dir : manifest.syncDirs) {
                Path directory = resolve(dir);
                if (directory == null || !Files.isDirectory(directory)) continue;
                try (var listing = Files.list(directory)) {
                    for (Path candidate : listing.toList()) {
                        String name = candidate.getFileName().toString();
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        // Skips non-jars, the updater's own jar, manifest files (keyed as dir/name
                        // with forward slashes), files already marked for deletion, and names
                        // matching a keep pattern.
                        if (!Files.isRegularFile(candidate)
                                || !lowerName.endsWith(".jar")
                                || lowerName.equals(SELF_NAME)
                                || seenPaths.contains(dir + "/" + name)
                                || toDelete.contains(candidate)
                                || keep.stream().anyMatch(pattern -> pattern.matcher(name).matches())) {
                            continue;
                        }
                        removedMods.add(candidate);
                    }
                }
            }
        }

        // Nothing to change, but finish still runs so refreshed hash-cache entries and version.txt
        // are saved.
        if (toDownload.isEmpty() && toDelete.isEmpty() && removedMods.isEmpty()) {
            Log.info("Сборка актуальна");
            finish(manifest);
            ok = true;
            return;
        }

        // Returns before any delete or install, so a failed download leaves the old pack untouched
        // and state.tsv unsaved.
        if (!download(toDownload, progress)) {
            Progress.message(
                    "Fenritec: не удалось скачать обновление — запуск со старой сборкой",
                    "Fenritec: download failed, starting the previous version");
            return;
        }

        progress.update("Установка обновления", "Installing update", 1.0);
        for (Path deleted : toDelete) {
            Log.detail("Удаляю: " + gameDir.relativize(deleted));
            Files.deleteIfExists(deleted);
            // state.cache is keyed by the forward-slash path that key builds.
            state.cache.remove(key(deleted));
        }
        Path removedDir = home.resolve("removed");
        for (Path removedMod : removedMods) {
            Files.createDirectories(removedDir);
            Log.detail("Убираю лишний мод в config/fenritec/updater/removed: "
                    + removedMod.getFileName());
            // A jar of the same name already in removed is overwritten.
            Files.move(removedMod, removedDir.resolve(removedMod.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
            state.cache.remove(key(removedMod));
        }
        int failedInstall = 0;
        for (var file : toDownload) {
            // Entries with the same SHA-1 share one blob, downloaded once.
            Path blob = tmpDir.resolve(file.sha1());
            Path target = resolve(file.path());
            try {
                Files.createDirectories(target.getParent());
                if (file.mode().equals("self")) {
                    selfUpdate(blob, target);
                } else {
                    Files.copy(blob, target, StandardCopyOption.REPLACE_EXISTING);
                    // Only installed jars are checked for early-loading service entries.
                    if (target.getFileName().toString().endsWith(".jar") && isServiceLayerJar(target)) {
                        Log.info(file.path() + " грузится до модов — нужен перезапуск");
                        needRestart = true;
                    }
                }
                Log.detail("Установлен: " + file.path());
                // Record and cache change only after a successful copy, so a failed file is
                // retried next run.
                state.installed.put(file.path(), new State.Installed(file.sha1(), file.mode()));
                state.cache.remove(file.path());
            } catch (IOException e) {
                // One failed file does not stop the rest from installing.
                failedInstall++;
                Log.error("Не удалось установить " + file.path(), e);
            }
        }

        Log.info("Установлено: " + (toDownload.size() - failedInstall)
                + ", удалено: " + toDelete.size()
                + ", убрано в removed: " + removedMods.size()
                + ", ошибок: " + failedInstall);
        // ok is true only when every file installed.
        if (failedInstall > 0) {
            Progress.message(
                    "Fenritec: " + failedInstall + " файл(ов) не удалось обновить"
                            + ", подробности в config/fenritec/updater/updater.log",
                    "Fenritec: " + failedInstall + " file(s) failed to update"
                            + ", see config/fenritec/updater/updater.log");
        } else {
            Progress.message(
                    "Fenritec: сборка обновлена до " + manifest.version,
                    "Fenritec: modpack updated to " + manifest.version);
            ok = true;
        }
        // Runs after partial failures too, so records for the files that did install are saved.
        finish(manifest);
    }

    private void finish(Manifest manifest) throws IOException {
        // записи кеша для файлов, которых больше нет, бесполезны
        state.cache.keySet().removeIf(path -> {
            Path p = resolve(path);
            return p == null || !Files.isRegularFile(p);
        });
        state.save();
        Files.writeString(home.resolve("version.txt"), manifest.version + "\n", StandardCharsets.UTF_8);
        // Blobs are no longer needed once copied into place.
        deleteTree(tmpDir);
        try {
            // A broken options.txt must not fail the update, so errors are only logged.
            enableResourcePacks(manifest);
        } catch (IOException | RuntimeException e) {
            Log.error("Не удалось включить ресурспаки в options.txt", e);
        }
    }

    /**
     * Включает в options.txt ресурспаки сборки, которые ещё не включались: новые
     * добавляются в конец списка. Уже учтённые в resourcepacks.txt не трогаем.
     */
    private void enableResourcePacks(Manifest manifest) throws IOException {
        // Only zips directly in resourcepacks/ count: "resourcepacks/a.zip" becomes "file/a.zip",
        // while "resourcepacks/x/a.zip" is skipped.
        List<String> bundled = new ArrayList<>();
        for (var entry : manifest.entries) {
            String path = entry.path();
            if (path.startsWith("resourcepacks/") && path.endsWith(".zip")
                    && path.indexOf('/', "resourcepacks/".length()) < 0) {
                bundled.add("file/" + path.substring("resourcepacks/".length()));
            }
        }
        // Every pack enabled before is recorded here, so a pack the player turned off is not
        // turned on again.
        Path record = home.resolve("resourcepacks.txt");
        Set<String> known = new HashSet<>();
        if (Files.isRegularFile(record)) known.addAll(Files.readAllLines(record, StandardCharsets.UTF_8));

        List<String> added = bundled.stream().filter(pack -> !known.contains(pack)).toList();
        if (added.isEmpty()) return;

        Path options = gameDir.resolve("options.txt");
        // Lines are copied into a mutable list because a line may be replaced or appended below.
        List<String> lines = Files.isRegularFile(options)
                ? new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8))
                // options.txt ещё нет — начинаем с минимального набора
                : new ArrayList<>(List.of("version:" + OPTIONS_DATA_VERSION, "lang:ru_ru"));

        int line = -1;
        List<Object> packs = new ArrayList<>();
        // If several resourcePacks lines exist, their lists are merged and the last one is
        // rewritten; a value that is not a JSON list contributes nothing.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("resourcePacks:")) {
                line = i;
                if (Json.parse(lines.get(i).substring("resourcePacks:".length())) instanceof List<?> parsed) {
                    packs.addAll(parsed);
                }
            }
        }
        // vanilla goes first when absent, and new packs are appended after existing ones in
        // manifest order.
        if (!packs.contains("vanilla")) packs.add(0, "vanilla");
        for (String pack : added) {
            if (!packs.contains(pack)) packs.add(pack);
        }

        // Example result: resourcePacks:["vanilla","file/a.zip"]; only double quotes inside names
        // are escaped.
        StringBuilder ours = new StringBuilder("resourcePacks:[");
        for (int i = 0; i < packs.size(); i++) {
            ours.append(i > 0 ? "," : "").append('"')
                    .append(String.valueOf(packs.get(i)).replace("\"", "\\\"")).append('"');
        }
        ours.append(']');
        if (line >= 0) {
            lines.set(line, ours.toString());
        } else {
            lines.add(ours.toString());
        }

        // Writes a side file and moves it over options.txt, so a failed write never leaves
        // options.txt half written.
        Path swap = gameDir.resolve("options.txt.fenritec-tmp");
        Files.write(swap, lines, StandardCharsets.UTF_8);
        Files.move(swap, options, StandardCopyOption.REPLACE_EXISTING);
        known.addAll(added);
        // Rewritten from a HashSet, so line order is not preserved.
        Files.write(record, new ArrayList<>(known), StandardCharsets.UTF_8);
        Log.info("Включены ресурспаки: " + String.join(", ", added));
    }

    private boolean download(List<Manifest.Entry> entries, Progress progress) {
        // Nothing to fetch counts as success.
        if (entries.isEmpty()) return true;
        // Sums the sizes of all entries, duplicates included; this total drives the progress
        // fraction.
        long totalSize = entries.stream().mapToLong(Manifest.Entry::size).sum();
        Log.info("Скачиваю " + entries.size() + " файл(ов), " + mb(totalSize));

        AtomicLong downloaded = new AtomicLong();
        ExecutorService pool = Executors.newFixedThreadPool(THREADS, runnable -> {
            Thread thread = new Thread(runnable, "fenritec-updater-download");
            // Daemon threads, so a stuck download cannot keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        try {
            Files.createDirectories(tmpDir);
            List<Future<Boolean>> tasks = new ArrayList<>();
            Set<String> queued = new HashSet<>();
            for (var file : entries) {
                // Set.add returns false for a SHA-1 already queued, so each blob is submitted
                // once.
                if (queued.add(file.sha1())) { // один блоб на случай одинаковых файлов в манифесте
                    tasks.add(pool.submit(() -> fetchBlob(file, downloaded)));
                }
            }
            pool.shutdown();
            // shutdown lets queued tasks finish; polling every 200 ms keeps the progress bar
            // moving until they end.
            while (!pool.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                progress.update(
                        "Загрузка сборки: " + mb(downloaded.get()) + " / " + mb(totalSize),
                        "Downloading modpack: " + mbEn(downloaded.get()) + " / " + mbEn(totalSize),
                        totalSize == 0 ? 1.0 : (double) downloaded.get() / totalSize);
            }
            boolean ok = true;
            // &= evaluates every task, and get rethrows a task's exception, which the catch turns
            // into false.
            for (var task : tasks) ok &= task.get();
            return ok;
        } catch (Exception e) {
            Log.error("Ошибка загрузки", e);
            return false;
        } finally {
            // Interrupts still-running downloads when the wait or a get failed.
            pool.shutdownNow();
        }
    }

    /** Скачивает блоб файла в tmp под именем его sha1, сверяет sha1 и размер, повторяет при сбое. */
    private boolean fetchBlob(Manifest.Entry file, AtomicLong downloaded) {
        Path blob = tmpDir.resolve(file.sha1());
        // Blobs are fetched by SHA-1 name, relative to filesBase.
        URI href = filesBase.resolve(file.sha1());
        for (int attempt = 1; attempt <= RETRIES; attempt++) {
            // Reset each attempt so a failure subtracts only that attempt's bytes.
            long appended = 0;
            try {
                HttpURLConnection connection = open(href);
                var sha1 = MessageDigest.getInstance("SHA-1");
                try (InputStream from = connection.getInputStream();
                     OutputStream to = Files.newOutputStream(blob)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = from.read(buffer)) > 0; ) {
                        to.write(buffer, 0, read);
                        sha1.update(buffer, 0, read);
                        appended += read;
                        downloaded.addAndGet(read);
                    }
                }
                String got = HexFormat.of().formatHex(sha1.digest());
                // Both hash and byte count must match the manifest, so a truncated or altered body
                // is retried.
                if (!got.equals(file.sha1()) || appended != file.size()) {
                    throw new IOException("контрольная сумма не совпала (" + got + ", " + appended + " байт)");
                }
                return true;
            } catch (IOException | NoSuchAlgorithmException e) {
                // скачанное за неудачную попытку не должно оставаться в счёте
                downloaded.addAndGet(-appended);
                Log.warn("Загрузка " + file.path() + ", попытка " + attempt + "/" + RETRIES + ": " + e);
                if (attempt < RETRIES) pause(attempt);
            }
        }
        return false;
    }

    private String fetchText(URI uri) throws IOException {
        IOException last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            // уникальный query, чтобы обойти кеши
            URI fresh = URI.create(uri + (uri.getQuery() == null ? "?" : "&") + "t=" + System.currentTimeMillis());
            try (InputStream in = open(fresh).getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                last = e;
                Log.warn("Манифест, попытка " + attempt + "/3: " + e);
                // Also pauses after the third failure, 1 + 2 + 3 = 6 s in all, before throwing.
                pause(attempt);
            }
        }
        // The loop always runs three times, so last is set when this line is reached.
        throw last;
    }

    /**
     * Linear backoff: attempt n waits n seconds; on interrupt it restores the flag and returns at
     * once.
     */
    private static void pause(int attempt) {
        try {
            Thread.sleep(1000L * attempt);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static HttpURLConnection open(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // Connect timeout 10 s; the 30 s read timeout applies to each read, not to the whole
        // transfer.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "FenritecUpdater/" + VERSION);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Any status but 200 is a failure; the connection is closed before throwing so it is not
        // left open.
        int code = connection.getResponseCode();
        if (code != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " для " + uri);
        }
        return connection;
    }

    private void selfUpdate(Path blob, Path target) throws IOException {
        try {
            // Direct replacement works when the running jar is not locked; the new code takes
            // effect on the next start.
            Files.copy(blob, target, StandardCopyOption.REPLACE_EXISTING);
            Log.info("Апдейтер обновлён, новая версия заработает со следующего запуска");
        } catch (IOException e) {
            // файл не удалось заменить: отложенная замена после остановки JVM
            Path staging = home.resolve(SELF_NAME + ".new");
            Path helper = home.resolve("helper.jar");
            // staging holds the new jar to put in place; helper is a second copy run as its own
            // classpath, so the locked target is not in use by the child.
            Files.copy(blob, staging, StandardCopyOption.REPLACE_EXISTING);
            Files.copy(blob, helper, StandardCopyOption.REPLACE_EXISTING);
            // Same java executable as this process, falling back to "java" on PATH.
            String java = ProcessHandle.current().info().command().orElse("java");
            long pid = ProcessHandle.current().pid();
            // The hook starts SelfReplace with this process's pid, the staged file and the target,
            // logging to self-replace.log; cleanupLeftovers later removes helper.jar and the
            // staged copy once it matches the installed jar.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder(java, "-cp", helper.toString(),
                            SelfReplace.class.getName(), String.valueOf(pid),
                            staging.toString(), target.toString())
                            .redirectErrorStream(true)
                            .redirectOutput(home.resolve("self-replace.log").toFile())
                            .start();
                } catch (IOException ex) {
                    // запустить не удалось — замена не выполнится
                }
            }, "fenritec-updater-self-replace"));
            Log.info("Апдейтер заменится после закрытия игры (" + e + ")");
        }
    }

    /** Удаляет остатки прошлых запусков. */
    private void cleanupLeftovers() {
        try {
            Files.deleteIfExists(home.resolve("helper.jar"));
            Files.deleteIfExists(home.resolve("relaunch.jar"));
            Files.deleteIfExists(home.resolve("relaunch.args"));
            Files.deleteIfExists(home.resolve("relaunch.log"));
            Path staged = home.resolve(SELF_NAME + ".new");
            // Installed location is fixed as mods/ plus SELF_NAME here, whatever path the manifest
            // gave.
            Path installed = gameDir.resolve("mods").resolve(SELF_NAME);
            // mismatch returns -1 for identical content, meaning the staged replacement has
            // already been applied.
            if (Files.isRegularFile(staged) && Files.isRegularFile(installed)
                    && Files.mismatch(staged, installed) == -1) {
                Files.delete(staged);
            }
        } catch (IOException ignored) {
            // мусор в config — не повод падать
        }
    }

    /**
     * Creates the file with defaults on first run; client_mods is left empty so the player is
     * asked.
     */
    private Properties loadSettings() throws IOException {
        Path file = home.resolve("settings.properties");
        if (!Files.isRegularFile(file)) {
            Files.createDirectories(home);
            Files.writeString(file, """
                    # Настройки автообновления сборки Fenritec
                    # Выключить обновление: enabled=false
                    enabled=true
                    # Откуда брать сборку
                    url=%s
                    # Убирать сторонние моды, которых нет в сборке (по умолчанию сохраняются)
                    prune_unknown_mods=false
                    # Исключения для строгой очистки (через запятую, * - любые символы)
                    # Пример: keep=xaeros*,journeymap*
                    keep=
                    # Клиентские моды Fenritec (графика, миникарта и т.п.): true - ставить, false - только серверные.
                    # Пусто - спросить при запуске.
                    client_mods=
                    """.formatted(DEFAULT_URL), StandardCharsets.UTF_8);
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Read through a UTF-8 reader, so non-ASCII values and comments survive.
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Применяет выбор клиентских модов: при пустой настройке спрашивает игрока
     * и сохраняет ответ. Без клиентских модов они выкидываются из списка,
     * иначе ставятся как обычные sync-файлы.
     */
    private void applyClientChoice(Manifest manifest, Properties settings) throws IOException {
        // Manifests without client entries never show the dialog.
        if (manifest.entries.stream().noneMatch(entry -> entry.mode().equals("client"))) return;

        boolean installClientMods;
        String value = settings.getProperty("client_mods", "").strip();
        if (value.isEmpty()) {
            // null means no choice was made: the full pack is installed and nothing is saved, so
            // the question comes back next start.
            Boolean answer = Dialogs.askClientMods();
            if (answer == null) {
                Log.info("Выбор клиентских модов не сделан — ставлю полную сборку");
                installClientMods = true;
            } else {
                installClientMods = answer;
                saveSetting("client_mods", String.valueOf(installClientMods));
                Log.info("Игрок выбрал: " + (installClientMods
                        ? "серверные + клиентские моды"
                        : "только серверные моды"));
            }
        } else {
            // A saved value other than "true" (case-insensitive) means server mods only.
            installClientMods = Boolean.parseBoolean(value);
        }

        // Runs while entries still carry the "client" mode, which is what it filters on.
        if (installClientMods) skipRemovedClientMods(manifest);
        manifest.entries.removeIf(entry -> entry.mode().equals("client") && !installClientMods);
        // Converted entries are recorded as sync, so switching later to server-only makes their
        // records stale and update deletes those files even if edited.
        manifest.entries.replaceAll(entry -> entry.mode().equals("client")
                ? new Manifest.Entry(entry.sha1(), entry.size(), "sync", entry.path()) : entry);
    }

    /**
     * Не ставит клиентские моды, которые игрок удалил сам; учёт ведётся в
     * client-removed.txt. Возвращённый игроком мод снова обновляется.
     */
    private void skipRemovedClientMods(Manifest manifest) throws IOException {
        // Player-editable list of skipped client mod ids; blank lines and lines starting with #
        // are ignored.
        Path record = home.resolve("client-removed.txt");
        Set<String> skipped = new LinkedHashSet<>();
        if (Files.isRegularFile(record)) {
            for (String line : Files.readAllLines(record, StandardCharsets.UTF_8)) {
                String id = line.strip();
                if (!id.isEmpty() && !id.startsWith("#")) skipped.add(id);
            }
        }
        // Loaded separately here because update only loads state after this runs.
        State previousState = State.load(home.resolve("state.tsv"));
        boolean changed = false;
        var entries = manifest.entries.iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            if (!entry.mode().equals("client")) continue;
            // id falls back to the path when the manifest gives no client id.
            String id = manifest.clientIds.getOrDefault(entry.path(), entry.path());
            Path target = resolve(entry.path());
            // A skipped mod whose file is present again is taken off the list and updated as
            // usual.
            if (skipped.contains(id) && target != null && Files.isRegularFile(target)) {
                skipped.remove(id);
                changed = true;
                Log.info("Клиентский мод " + entry.path() + " возвращён игроком — снова обновляю");
            }
            // Absent now but installed before means the player deleted it, so it is added to the
            // skip list.
            if (!skipped.contains(id) && target != null && !Files.exists(target)
                    && previousState.installed.containsKey(entry.path())) {
                skipped.add(id);
                changed = true;
                Log.info("Клиентский мод " + entry.path() + " удалён игроком — больше не ставлю");
            }
            // Skipped ids leave the manifest, so update neither installs nor tracks them.
            if (skipped.contains(id)) entries.remove();
        }
        // Rewritten only when the list changed, header comments first, ids in insertion order.
        if (changed) {
            var lines = new ArrayList<String>();
            lines.add("# Клиентские моды, которые вы удалили, — апдейтер их больше не ставит.");
            lines.add("# Чтобы вернуть мод, удалите его строку (или весь файл) и перезапустите игру.");
            lines.addAll(skipped);
            Files.write(record, lines, StandardCharsets.UTF_8);
        }
    }

    /** Сохраняет выбор клиентских модов в settings.properties. */
    static void saveClientChoice(Path gameDir, boolean installClientMods) throws IOException {
        // Static entry point: builds an updater only to reach its settings file; loadSettings
        // creates the file if missing, since saveSetting reads it first.
        var updater = new Updater(gameDir.toAbsolutePath().normalize());
        updater.loadSettings();
        updater.saveSetting("client_mods", String.valueOf(installClientMods));
    }

    /** Игрок закрыл окно выбора модов. */
    static final class Cancelled extends RuntimeException {
        Cancelled() {
            super("Игрок закрыл окно выбора модов");
        }
    }

    /**
     * Edits the file line by line instead of through Properties.store, so the other lines and
     * comments stay as they are.
     */
    private void saveSetting(String key, String value) throws IOException {
        Path file = home.resolve("settings.properties");
        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            // Matches "key=" or "key " after stripping; every matching line is replaced, and lines
            // starting with # never match.
            if (line.startsWith(key + "=") || line.startsWith(key + " ")) {
                lines.set(i, key + "=" + value);
                replaced = true;
            }
        }
        // With no matching line, appends a comment and the key at the end.
        if (!replaced) {
            lines.add("# Клиентские моды Fenritec (графика, миникарта и т.п.): true - ставить, false - только серверные.");
            lines.add(key + "=" + value);
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** Путь из манифеста внутри папки игры и вне папки апдейтера; иначе null. */
    private Path resolve(String path) {
        // Rejects empty, absolute, colon-bearing (such as drive letters) and ".." paths before
        // resolving.
        if (path.isEmpty() || path.startsWith("/") || path.contains(":") || path.contains("..")) return null;
        Path target = gameDir.resolve(path).normalize();
        // Example: "mods/a.jar" becomes gameDir/mods/a.jar; the game folder itself or anything
        // under home gives null.
        if (!target.startsWith(gameDir) || target.equals(gameDir) || target.startsWith(home)) return null;
        return target;
    }

    private String key(Path file) {
        // Backslashes become slashes so keys match the manifest's forward-slash paths on any
        // platform.
        return gameDir.relativize(file).toString().replace('\\', '/');
    }

    private String hash(String path, Path file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        long mtime = attributes.lastModifiedTime().toMillis();
        State.Cached cached = state.cache.get(path);
        // Cache hit only when both size and mtime match; otherwise the file is rehashed and the
        // cache updated.
        if (cached != null && cached.size() == attributes.size() && cached.mtime() == mtime) {
            return cached.sha1();
        }
        try (InputStream in = Files.newInputStream(file)) {
            var sha1 = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) > 0; ) sha1.update(buffer, 0, read);
            String hash = HexFormat.of().formatHex(sha1.digest());
            // The new entry is saved to disk only when finish calls state.save.
            state.cache.put(path, new State.Cached(attributes.size(), mtime, hash));
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Есть ли в jar сервис-записи, читаемые до mods/ (см. SERVICE_LAYER). */
    private static boolean isServiceLayerJar(Path jar) {
        // A jar that cannot be opened as a zip counts as not early-loading.
        try (var zip = new ZipFile(jar.toFile())) {
            // A jar counts as early-loading if it has a META-INF/services file for any name in
            // SERVICE_LAYER.
            return SERVICE_LAYER.stream().anyMatch(binding -> zip.getEntry("META-INF/services/" + binding) != null);
        } catch (IOException e) {
            return false;
        }
    }

    /** Шаблоны keep (* и ?) в регулярки; шаблон без точки совпадает по началу имени. */
    private static List<Pattern> globs(String spec) {
        List<Pattern> patterns = new ArrayList<>();
        // Comma-separated; blank items are ignored.
        for (String item : spec.split(",")) {
            item = item.strip();
            if (item.isEmpty()) continue;
            var pattern = new StringBuilder();
            for (char c : item.toCharArray()) {
                pattern.append(switch (c) {
                    case '*' -> ".*";
                    case '?' -> ".";
                    default -> Pattern.quote(String.valueOf(c));
                });
            }
            // Example: "journeymap" becomes journeymap.* and matches "JourneyMap-1.2.jar", while
            // "a.jar" must match the whole name; all matching ignores case.
            if (!item.contains(".")) pattern.append(".*");
            patterns.add(Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE));
        }
        return patterns;
    }

    private static String mb(long bytes) {
        // Example: 1048576 bytes gives "1.0 МБ"; Locale.ROOT keeps the decimal point whatever the
        // system locale.
        return String.format(Locale.ROOT, "%.1f МБ", bytes / 1024.0 / 1024.0);
    }

    /**
     * English label for the same value as mb.
     */
    private static String mbEn(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

    private static void deleteTree(Path dir) {
        if (!Files.isDirectory(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Deepest paths first, so files and subfolders go before their parent folder.
            walk.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                            // полупустая tmp не помешает
                        }
                    });
        } catch (IOException ignored) {
        }
    }
}
