/*
 * Installs the Fenritec modpack for whichever Minecraft launcher the user picks. detect() probes
 * OS-specific data folders for known launchers and returns Launcher records, and install()
 * dispatches on each record's Kind. Launchers that keep a game folder on disk get a copy of the
 * running JAR in a mods folder; the official and dot-minecraft kinds also get NeoForge through its
 * own installer, and the official launcher gets a profile while MultiMC-style launchers get an
 * instance. Import-only launchers instead get a .mrpack or CurseForge zip with the same JAR under
 * overrides/mods. Progress text goes out through the Consumer passed to the constructor, and
 * failures surface as IOException.
 */
package ru.fenritec.updater;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Установка сборки Fenritec под конкретный лаунчер. */
final class Install {

    /**
     * MC_VERSION and NEOFORGE feed the installer download path, the version id, the pack
     * dependencies and the user messages, so changing one here retargets all of them; VERSION_ID
     * becomes "neoforge-21.1.265", which is also the versions/ folder name that
     * installNeoForgeIfMissing checks.
     */
    static final String MC_VERSION = "1.21.1";
    static final String NEOFORGE = "21.1.265";
    static final String VERSION_ID = "neoforge-" + NEOFORGE;
    /**
     * Maven path to the installer JAR, built from NEOFORGE in both the folder part and the file
     * name.
     */
    static final String NEOFORGE_INSTALLER = "https://maven.neoforged.net/releases/net/neoforged/neoforge/"
        + NEOFORGE + "/neoforge-" + NEOFORGE + "-installer.jar";
    /**
     * Key under "profiles" in launcher_profiles.json; because the same key is used on every run,
     * installOfficial replaces its earlier profile instead of adding a second one.
     */
    static final String PROFILE_KEY = "fenritec";

    /** Виды лаунчеров. */
    enum Kind { OFFICIAL, DOT_MINECRAFT, MULTIMC, MRPACK, CURSEFORGE, CUSTOM }

    /** Найденный или ручной лаунчер. {@code dir} — папка лаунчера или игры. */
    record Launcher(Kind kind, String name, Path dir, String hint) {
        /**
         * True for the four kinds whose install path places the updater JAR into a folder on disk;
         * MRPACK and CURSEFORGE only produce import archives.
         */
        boolean canPredownload() {
            return kind == Kind.OFFICIAL || kind == Kind.DOT_MINECRAFT
                || kind == Kind.MULTIMC || kind == Kind.CUSTOM;
        }
    }

    /** Результат установки: папка игры и что делать пользователю дальше. */
    record Result(Path gameDir, String message) {}

    /**
     * JVM flags shared by the official profile's javaArgs and the MultiMC JvmArgs; they are joined
     * with single spaces, so each entry must be one whole flag without spaces inside it.
     */
    static final String GC_ARGS = String.join(" ",
        "-XX:+UseG1GC", "-XX:+ParallelRefProcEnabled", "-XX:MaxGCPauseMillis=200",
        "-XX:+UnlockExperimentalVMOptions", "-XX:+DisableExplicitGC", "-XX:+AlwaysPreTouch",
        "-XX:G1NewSizePercent=30", "-XX:G1MaxNewSizePercent=40", "-XX:G1HeapRegionSize=8M",
        "-XX:G1ReservePercent=20", "-XX:G1HeapWastePercent=5", "-XX:G1MixedGCCountTarget=4",
        "-XX:InitiatingHeapOccupancyPercent=15", "-XX:G1MixedGCLiveThresholdPercent=90",
        "-XX:G1RSetUpdatingPauseTimePercent=5", "-XX:SurvivorRatio=32",
        "-XX:+PerfDisableSharedMem", "-XX:MaxTenuringThreshold=1");

    /**
     * Sink for progress lines; every scenario reports through it, including the short lines of
     * NeoForge installer output.
     */
    private final Consumer<String> log;

    Install(Consumer<String> log) {
        this.log = log;
    }

    // ---------- Расположения данных ОС ----------

    private static boolean windows() {
        // Both OS checks are substring tests on os.name, lowercased with Locale.ROOT so locale
        // case rules cannot change the match; if the property is unset they see "" and return
        // false, which sends paths down the Linux-style branch.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean mac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private static Path home() {
        return Path.of(System.getProperty("user.home"));
    }

    /**
     * Roaming data root: APPDATA on Windows with a fallback under the home folder,
     * Library/Application Support on macOS and ~/.local/share elsewhere.
     */
    private static Path appData() {
        if (windows()) {
            String v = System.getenv("APPDATA");
            return v != null ? Path.of(v) : home().resolve("AppData/Roaming");
        }
        return mac() ? home().resolve("Library/Application Support")
            : home().resolve(".local/share");
    }

    /**
     * Callers use this on every OS; off Windows it usually resolves to a home-relative
     * AppData/Local path that does not exist, so the probes built on it simply fail.
     */
    private static Path localAppData() {
        String v = System.getenv("LOCALAPPDATA");
        return v != null ? Path.of(v) : home().resolve("AppData/Local");
    }

    /**
     * Vanilla game folder: "minecraft" without a dot under Application Support on macOS,
     * ".minecraft" under APPDATA on Windows, and ".minecraft" directly in the home folder
     * elsewhere.
     */
    static Path minecraftDir() {
        if (mac()) return appData().resolve("minecraft");
        return windows() ? appData().resolve(".minecraft") : home().resolve(".minecraft");
    }

    /** Отдельная папка для официального лаунчера — игровые данные отделены от ванили. */
    static Path officialGameDir() {
        // On macOS and Linux this folder sits directly in the home folder, not in the Application
        // Support path that minecraftDir uses on macOS.
        return windows() ? appData().resolve(".fenritec") : home().resolve(".fenritec");
    }

    // ---------- Обнаружение установленных лаунчеров ----------

    /** Существует ли хотя бы один из путей ({@code null} пропускается). */
    private static boolean any(Path... paths) {
        // Null entries let callers add platform-only candidates inline, such as the macOS app
        // bundle, without building the array conditionally.
        for (Path p : paths) {
            if (p != null && Files.exists(p)) return true;
        }
        return false;
    }

    /** Находит лаунчеры, установленные на этом ПК. */
    static List<Launcher> detect() {
        // The result follows the probe order below; several launchers can match at once, and one
        // Kind can appear more than once, since TL Legacy and TLauncher both map to DOT_MINECRAFT.
        List<Launcher> list = new ArrayList<>();
        Path mc = minecraftDir();

        // 1) Официальный лаунчер: файлы в ~/.minecraft, папки установки
        //    или пакет Microsoft Store.
        Path pf86 = Path.of(System.getenv().getOrDefault("ProgramFiles(x86)", "C:/Program Files (x86)"));
        // Both lookups default to the usual Windows locations; on other systems those paths do not
        // exist, so only the ~/.minecraft markers or the macOS bundle can match.
        Path pf = Path.of(System.getenv().getOrDefault("ProgramFiles", "C:/Program Files"));
        // Any single marker is enough, and the entry always points at minecraftDir() whichever
        // marker matched, because that folder is where launcher_profiles.json and versions are
        // read and written.
        if (any(mc.resolve("launcher_accounts.json"),
                    mc.resolve("launcher_accounts_microsoft_store.json"),
                    mc.resolve("launcher_ui_state.json"),
                    pf86.resolve("Minecraft Launcher"),
                    pf.resolve("Minecraft Launcher"),
                    Path.of("C:/XboxGames/Minecraft Launcher"),
                    localAppData().resolve("Packages/Microsoft.4297127D64EC6_8wekyb3d8bbwe"),
                    mac() ? Path.of("/Applications/Minecraft.app") : null)) {
            list.add(new Launcher(Kind.OFFICIAL, "Minecraft Launcher", mc,
                "Поставит NeoForge " + NEOFORGE + " и профиль «Fenritec» со своей папкой"));
        }

        // 2) TLauncher и его legacy-вариант.
        Path tlRoot = appData().resolve(".tlauncher");
        // The legacy variant is a subfolder of the same root, so it is probed first and is then
        // left out when deciding whether the main TLauncher is also present.
        Path tlLegacy = tlRoot.resolve("legacy");
        if (Files.isDirectory(tlLegacy)) {
            // The game folder is taken from a minecraft.gamedir setting if one is found, otherwise
            // it is the vanilla minecraftDir().
            Path gd = gameDirFromProperties(tlLegacy, mc);
            list.add(new Launcher(Kind.DOT_MINECRAFT, "TL Legacy", gd,
                    "Поставит NeoForge " + NEOFORGE + " и сборку в папку игры лаунчера"));
        }
        // The main TLauncher counts as installed if its profile file is in the vanilla folder or
        // its root holds anything besides "legacy"; for example, a root containing only "legacy"
        // yields just the TL Legacy entry.
        if (any(mc.resolve("TlauncherProfiles.json")) || hasOtherThan(tlRoot, "legacy")) {
            // Searching tlRoot skips properties files under legacy, so the two entries do not pick
            // up each other's game folder.
            Path gd = gameDirFromProperties(tlRoot, mc);
            list.add(new Launcher(Kind.DOT_MINECRAFT, "TLauncher", gd,
                    "Поставит NeoForge " + NEOFORGE + " и сборку в папку игры лаунчера"));
        }

        // 3) MultiMC-форки: Prism, PolyMC; MultiMC ищем в типовых местах.
        addMultiMc(list, "Prism Launcher",
                windows() || mac() ? appData().resolve("PrismLauncher")
                    : home().resolve(".local/share/PrismLauncher"));
        // Prism and PolyMC keep data under APPDATA or Application Support on Windows and macOS and
        // under ~/.local/share on Linux; addMultiMc adds them only when one of its markers exists.
        addMultiMc(list, "PolyMC",
                windows() || mac() ? appData().resolve("PolyMC")
                    : home().resolve(".local/share/PolyMC"));
        // Portable MultiMC has no fixed location, so several usual folders are tried and only the
        // first one holding multimc.cfg is added.
        for (Path root : List.of(home().resolve("MultiMC"), home().resolve("Desktop/MultiMC"),
                home().resolve("Downloads/MultiMC"), Path.of("C:/MultiMC"),
                localAppData().resolve("Programs/MultiMC"))) {
            if (Files.isRegularFile(root.resolve("multimc.cfg"))) {
                addMultiMc(list, "MultiMC", root);
                break;
            }
        }

        // 4) Лаунчеры с импортом .mrpack.
        for (Path root : List.of(appData().resolve("ModrinthApp"),
                appData().resolve("com.modrinth.theseus"))) {
            // Either Modrinth data folder name counts, and the break keeps the app from being
            // listed twice when both exist.
            if (Files.isDirectory(root)) {
                list.add(new Launcher(Kind.MRPACK, "Modrinth App", root,
                    "Откроет импорт сборки Fenritec.mrpack"));
                break;
            }
        }
        // A home-folder ATLauncher is detected too, but the entry always records the APPDATA path;
        // install() never reads dir for MRPACK.
        if (any(appData().resolve("ATLauncher"), home().resolve("ATLauncher"))) {
            list.add(new Launcher(Kind.MRPACK, "ATLauncher", appData().resolve("ATLauncher"),
                "Сохранит Fenritec.mrpack для импорта (вкладка «Import»)"));
        }
        if (any(appData().resolve("gdlauncher_carbon"), appData().resolve("gdlauncher_next"))) {
            list.add(new Launcher(Kind.MRPACK, "GDLauncher", appData().resolve("gdlauncher_carbon"),
                "Сохранит Fenritec.mrpack для импорта"));
        }

        // 5) CurseForge — только zip для импорта.
        if (any(home().resolve("curseforge/minecraft"), appData().resolve("CurseForge"))) {
            // Here dir only describes the launcher; the CURSEFORGE install branch does not read
            // it.
            list.add(new Launcher(Kind.CURSEFORGE, "CurseForge", home().resolve("curseforge/minecraft"),
                "Сохранит zip для «Создать профиль» → «Импорт»"));
        }
        return list;
    }

    /**
     * True when the folder has at least one entry whose name differs from keep, compared
     * case-insensitively; a missing folder or a listing error counts as false.
     */
    private static boolean hasOtherThan(Path root, String keep) {
        if (!Files.isDirectory(root)) return false;
        try (Stream<Path> s = Files.list(root)) {
            return s.anyMatch(p -> !p.getFileName().toString().equalsIgnoreCase(keep));
        } catch (IOException e) {
            return false;
        }
    }

    /** Достаёт {@code minecraft.gamedir} из *.properties в папке лаунчера (до 4 уровней вглубь). */
    static Path gameDirFromProperties(Path search, Path fallback) {
        // When the search root is not the legacy folder, paths under its legacy part are filtered
        // out so the legacy launcher's settings are not taken for the main one; when searching the
        // legacy folder itself nothing is excluded.
        boolean exclude = !search.getFileName().toString().equalsIgnoreCase("legacy");
        // Depth 4 bounds the walk, and the walk's order decides which file wins when several set
        // the key.
        try (Stream<Path> s = Files.walk(search, 4)) {
            List<Path> props = s
                .filter(p -> p.getFileName().toString().endsWith(".properties"))
                .filter(p -> !exclude
                    || !search.relativize(p).toString().toLowerCase(Locale.ROOT).startsWith("legacy"))
                .toList();
            for (Path p : props) {
                // Files over about 1 MB are skipped without being parsed.
                if (Files.size(p) > 1_000_000) continue;
                Properties pr = new Properties();
                try (InputStream in = Files.newInputStream(p)) {
                    pr.load(in);
                }
                String gd = pr.getProperty("minecraft.gamedir");
                // A value counts only if it names an existing directory; a blank value or a
                // missing path moves on to the next file.
                if (gd != null && !gd.isBlank()) {
                    Path dir = Path.of(gd.strip());
                    if (Files.isDirectory(dir)) {
                        // The result is absolute and normalized, so a relative value is resolved
                        // against the installer's working directory.
                        return dir.toAbsolutePath().normalize();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // fall through
        }
        // The catch sits outside the loop, so any read or parse error ends the whole search, not
        // just that file, and the caller's fallback is returned.
        return fallback;
    }

    private static void addMultiMc(List<Launcher> list, String name, Path root) {
        // A root qualifies if it has an instances folder or any of the three config files; the
        // file need not match the launcher name, so a Prism root with only multimc.cfg still
        // qualifies.
        if (Files.isDirectory(root.resolve("instances"))
                || Files.isRegularFile(root.resolve("prismlauncher.cfg"))
                || Files.isRegularFile(root.resolve("polymc.cfg"))
                || Files.isRegularFile(root.resolve("multimc.cfg"))) {
            list.add(new Launcher(Kind.MULTIMC, name, root, "Создаст готовый инстанс «Fenritec»"));
        }
    }

    // ---------- Диспетчер ----------

    Result install(Launcher launcher, int ramGb) throws IOException, InterruptedException {
        // Each branch yields a Result; gameDir is null for MRPACK and CURSEFORGE because nothing
        // is written into a game folder there, only an archive.
        return switch (launcher.kind()) {
            case OFFICIAL -> {
                Path gd = installOfficial(launcher.dir(), ramGb);
                yield new Result(gd, "Откройте Minecraft Launcher, выберите профиль «Fenritec» и нажмите «Играть».");
            }
            case DOT_MINECRAFT -> {
                // NeoForge goes into the launcher's game folder and the updater into its mods
                // folder; memory is left to the user, so ramGb appears only in the message.
                installNeoForgeIfMissing(launcher.dir());
                putUpdater(launcher.dir());
                yield new Result(launcher.dir(), "Откройте " + launcher.name() + ", выберите версию "
                    + "«" + VERSION_ID + "» и задайте не меньше " + ramGb + " ГБ памяти в настройках.");
            }
            case MULTIMC -> {
                Path gd = installMultiMc(launcher.dir(), ramGb);
                yield new Result(gd, "В " + launcher.name() + " появился инстанс «Fenritec»"
                    + " (если нет — перезапустите лаунчер).");
            }
            case MRPACK -> {
                Path pack = writeMrpack();
                // Only Modrinth App is handed the file through Desktop.open, and the &&
                // short-circuit means other launchers never try it; if opening fails, the file is
                // shown in the file manager and the message gives its path.
                boolean opened = launcher.name().equals("Modrinth App") && open(pack);
                if (!opened) reveal(pack);
                yield new Result(null, (opened
                    ? "В Modrinth App открылся импорт — нажмите «Установить».\n"
                    : "Файл сохранён: " + pack + "\nИмпортируйте его в " + launcher.name() + ".\n")
                    + "Задайте профилю " + ramGb + " ГБ памяти. При первом запуске сборка скачается сама.");
            }
            case CURSEFORGE -> {
                Path zip = writeCurseForgeZip();
                reveal(zip);
                yield new Result(null, "Файл сохранён: " + zip + "\n"
                    + "В CurseForge: «Minecraft» → «Создать профиль» → «Импорт» → выберите этот файл.\n"
                    + "При первом запуске сборка скачается сама.");
            }
            case CUSTOM -> {
                // The custom dir may be an instance folder or a game folder, and gameDirFor maps
                // an instance folder to its minecraft subfolder; NeoForge is not installed here,
                // so the message names the version to use.
                Path gd = gameDirFor(launcher.dir());
                putUpdater(gd);
                yield new Result(gd, "Сборка ставится в " + gd + ".\n"
                    + "Запустите её в своём лаунчере на NeoForge " + NEOFORGE + " (Minecraft " + MC_VERSION + "), указав эту папку как папку игры,\n"
                    + "и дайте игре не меньше " + ramGb + " ГБ памяти.");
            }
        };
    }

    // ---------- Сценарий: Minecraft Launcher ----------

    /** Ставит NeoForge, апдейтер в отдельную папку игры и профиль «Fenritec» в launcher_profiles.json. */
    Path installOfficial(Path dir, int ramGb) throws IOException, InterruptedException {
        // NeoForge goes first: it creates launcher_profiles.json if the file is absent, and it
        // must produce the version before the profile refers to it. The profiles file is read only
        // after the installer has run.
        installNeoForgeIfMissing(dir);
        Path gameDir = officialGameDir();
        putUpdater(gameDir);

        log.accept("Добавляю профиль «Fenritec» в launcher_profiles.json");
        Path profiles = dir.resolve("launcher_profiles.json");
        Object root;
        try {
            // A read failure is rethrown as a "damaged file" IOException that keeps the original
            // as its cause; a root that is not a JSON object stops the install before anything is
            // written.
            root = Json.parse(Files.readString(profiles, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException("launcher_profiles.json повреждён: " + e.getMessage(), e);
        }
        if (!(root instanceof Map<?, ?> r)) {
            throw new IOException("launcher_profiles.json: неожиданный формат");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> rootMap = (Map<String, Object>) r;
        Object pObj = rootMap.get("profiles");
        @SuppressWarnings("unchecked")
        Map<String, Object> profs = pObj instanceof Map ? (Map<String, Object>) pObj : new LinkedHashMap<>();
        rootMap.put("profiles", profs);

        String now = Instant.now().toString();
        Map<String, Object> prof = new LinkedHashMap<>();
        // The "created" value of an earlier Fenritec profile is kept, so re-running the install
        // does not reset it, while lastUsed is always set to now.
        prof.put("created", profs.get(PROFILE_KEY) instanceof Map<?, ?> old
            && old.get("created") != null ? old.get("created") : now);
        prof.put("gameDir", gameDir.toString());
        prof.put("icon", iconDataUri());
        // The maximum heap follows the chosen size and the initial heap is fixed at 2G; for
        // example, ramGb 6 gives "-Xmx6G -Xms2G" followed by the GC flags.
        prof.put("javaArgs", "-Xmx" + ramGb + "G -Xms2G " + GC_ARGS);
        prof.put("lastUsed", now);
        prof.put("lastVersionId", VERSION_ID);
        prof.put("name", "Fenritec");
        prof.put("type", "custom");
        profs.put(PROFILE_KEY, prof);

        // Сначала резервная копия, затем запись через временный файл и замена.
        Files.copy(profiles, dir.resolve("launcher_profiles.json.bak-fenritec"),
            StandardCopyOption.REPLACE_EXISTING);
        // The backup is overwritten on each run, so it holds the state just before the latest
        // install. The full JSON goes into a side file first, and the original is replaced only
        // after the new content has been completely written.
        Path tmp = dir.resolve("launcher_profiles.json.tmp");
        Files.writeString(tmp, Json.write(rootMap), StandardCharsets.UTF_8);
        Files.move(tmp, profiles, StandardCopyOption.REPLACE_EXISTING);
        return gameDir;
    }

    // ---------- Сценарий: NeoForge ----------

    /** Ставим установщиком NeoForge, если версии 21.1.265 ещё нет в лаунчере. */
    private void installNeoForgeIfMissing(Path dir) throws IOException, InterruptedException {
        // The folder is created first so that the empty profiles file can be written into a fresh
        // directory; the installer then receives a folder that already has a profiles file with an
        // empty profiles object.
        Files.createDirectories(dir);
        Path profiles = dir.resolve("launcher_profiles.json");
        if (!Files.isRegularFile(profiles)) {
            // Создаём пустой launcher_profiles.json, если его нет.
            Files.writeString(profiles, "{\n  \"profiles\" : {}\n}\n", StandardCharsets.UTF_8);
        }
        // The presence of versions/<id>/<id>.json is the only test for an existing install; when
        // the file exists, the download and the installer run are skipped entirely.
        Path json = dir.resolve("versions").resolve(VERSION_ID).resolve(VERSION_ID + ".json");
        if (Files.isRegularFile(json)) {
            log.accept("NeoForge " + NEOFORGE + " уже установлен");
            return;
        }
        // Each run downloads into a new temporary folder, which is also the installer's working
        // directory; the error message below points to the installer log inside it.
        Path work = Files.createTempDirectory("fenritec-neoforge");
        Path installer = work.resolve("neoforge-" + NEOFORGE + "-installer.jar");
        log.accept("Скачиваю установщик NeoForge " + NEOFORGE);
        try (InputStream in = URI.create(NEOFORGE_INSTALLER).toURL().openStream()) {
            Files.copy(in, installer);
        }
        log.accept("Устанавливаю NeoForge (скачает Minecraft " + MC_VERSION + ", это пара минут)");
        // The installer runs with this process's own Java executable when the platform reports it,
        // otherwise with "java" from the PATH.
        String java = ProcessHandle.current().info().command().orElse("java");
        Process p = new ProcessBuilder(java, "-jar", installer.toString(),
                "--install-client", dir.toString())
            .directory(work.toFile())
            .redirectErrorStream(true)
            .start();
        // Output is drained before waiting, with stderr merged into it, so the child cannot block
        // on a full pipe; blank lines and lines of 160 characters or more are not logged.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.strip();
                if (!line.isEmpty() && line.length() < 160) log.accept("NeoForge: " + line);
            }
        }
        // The read loop ends only when the stream closes, so the 20-minute wait mostly covers a
        // process that has closed its output but not yet exited.
        if (!p.waitFor(20, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IOException("Установщик NeoForge завис");
        }
        // A zero exit code alone is not enough; the version file must also exist afterwards.
        if (p.exitValue() != 0) {
            throw new IOException("Установщик NeoForge завершился с кодом " + p.exitValue()
                + " (лог: " + work.resolve(installer.getFileName() + ".log") + ")");
        }
        if (!Files.isRegularFile(json)) {
            throw new IOException("Установщик NeoForge завершился, но версия "
                + VERSION_ID + " не появилась");
        }
    }

    // ---------- Сценарий: MultiMC-like ----------

    Path installMultiMc(Path root, int ramGb) throws IOException {
        // The steps run in this order: resolve the instances folder, choose an instance folder,
        // write instance.cfg and mmc-pack.json, put the icon in the launcher root, then put the
        // updater into the instance's minecraft/mods. The return value is that minecraft game
        // folder, not the instance folder.
        Path instances = instancesDir(root);
        Path inst = pickInstanceDir(instances);
        log.accept("Создаю инстанс: " + inst);
        Path mc = inst.resolve("minecraft");
        Files.createDirectories(mc);

        // Memory values are in megabytes, so ramGb 6 gives MaxMemAlloc=6144 while the minimum
        // stays 2048; the trailing "" ends the file with a newline. The file is rewritten whole,
        // so reusing an earlier instance resets settings changed in the launcher.
        String cfg = String.join("\n",
            "[General]",
            "ConfigVersion=1.3",
            "InstanceType=OneSix",
            "name=Fenritec",
            "iconKey=fenritec",
            "OverrideMemory=true",
            "MinMemAlloc=2048",
            "MaxMemAlloc=" + ramGb * 1024,
            "OverrideJavaArgs=true",
            "JvmArgs=" + GC_ARGS,
            "");
        Files.writeString(inst.resolve("instance.cfg"), cfg, StandardCharsets.UTF_8);
        // mmc-pack.json is read from the JAR's /fenritec/ resources; resource() throws if it is
        // absent.
        try (InputStream in = resource("mmc-pack.json")) {
            Files.copy(in, inst.resolve("mmc-pack.json"), StandardCopyOption.REPLACE_EXISTING);
        }
        // Иконка — по ключу в папке icons корня лаунчера.
        Path icons = root.resolve("icons");
        Files.createDirectories(icons);
        // The file name must match iconKey=fenritec in instance.cfg. It goes into the launcher
        // root's icons folder, not the instance.
        try (InputStream in = resource("icon.png")) {
            Files.copy(in, icons.resolve("fenritec.png"), StandardCopyOption.REPLACE_EXISTING);
        }
        putUpdater(mc);
        return mc;
    }

    /** {@code InstanceDir} из *.cfg корня, иначе стандартная папка instances. */
    static Path instancesDir(Path root) {
        // The configs are tried in this fixed order, and the first non-blank InstanceDir wins; a
        // relative value resolves against the launcher root and an absolute one replaces it.
        // Unreadable files or bad escapes move on to the next config.
        for (String name : List.of("prismlauncher.cfg", "polymc.cfg", "multimc.cfg")) {
            Path cfg = root.resolve(name);
            if (!Files.isRegularFile(cfg)) continue;
            Properties pr = new Properties();
            try (BufferedReader r = Files.newBufferedReader(cfg, StandardCharsets.UTF_8)) {
                pr.load(r);
                String d = pr.getProperty("InstanceDir");
                if (d != null && !d.isBlank()) {
                    return root.resolve(d.strip());
                }
            } catch (IOException | IllegalArgumentException e) {
                // пробуем следующий cfg
            }
        }
        return root.resolve("instances");
    }

    private static Path pickInstanceDir(Path instances) {
        // The loop has no upper bound; it ends at the first name that is either free or already
        // holds minecraft/mods/fenritec-updater.jar.
        for (int n = 1; ; n++) {
            Path dir = instances.resolve(n == 1 ? "Fenritec" : "Fenritec-" + n);
            // Take the first free name, or reuse an existing folder that already holds our
            // updater. For example, if "Fenritec" belongs to something else, "Fenritec-2" is tried
            // next.
            if (!Files.exists(dir)) return dir;
            // Наш же прошлый инстанс — обновляем его, а не создаём рядом второй.
            if (Files.isRegularFile(dir.resolve("minecraft/mods/fenritec-updater.jar"))) return dir;
        }
    }

    // ---------- Сценарий: файлы сборки (.mrpack / CurseForge zip) ----------

    // Список файлов пуст: сам апдейтер кладётся в overrides/mods/.

    Path writeMrpack() throws IOException {
        // The index lists no files; the only payload is the updater JAR that writePack adds, and
        // versionId takes the updater's own version.
        String index = Json.write(Map.of(
            "formatVersion", new Json.Num("1"),
            "game", "minecraft",
            "versionId", Updater.VERSION,
            "name", "Fenritec",
            "summary", "Сборка сервера Fenritec — обновляется автоматически",
            "files", List.of(),
            "dependencies", Map.of("minecraft", MC_VERSION, "neoforge", NEOFORGE)));
        return writePack("Fenritec.mrpack", "modrinth.index.json", index);
    }

    /** Zip для импорта в CurseForge («Создать профиль» → «Импорт»). */
    Path writeCurseForgeZip() throws IOException {
        // The loader entry marks the NeoForge version id as primary; "overrides" names the same
        // overrides/ prefix that writePack uses for the JAR.
        Map<String, Object> loader = new LinkedHashMap<>();
        loader.put("id", VERSION_ID);
        loader.put("primary", Boolean.TRUE);
        Map<String, Object> mc = new LinkedHashMap<>();
        mc.put("version", MC_VERSION);
        mc.put("modLoaders", List.of(loader));
        LinkedHashMap<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("minecraft", mc);
        manifest.put("manifestType", "minecraftModpack");
        manifest.put("manifestVersion", new Json.Num("1"));
        manifest.put("name", "Fenritec");
        manifest.put("version", Updater.VERSION);
        manifest.put("author", "Fenritec");
        manifest.put("files", List.of());
        manifest.put("overrides", "overrides");
        return writePack("Fenritec-CurseForge.zip", "manifest.json",
            Json.write(manifest));
    }

    private Path writePack(String fileName, String indexName, String indexJson) throws IOException {
        // The file is saved to ~/Downloads if that folder exists, otherwise to the home folder; an
        // existing file with the same name is overwritten.
        Path downloads = home().resolve("Downloads");
        Path out = (Files.isDirectory(downloads) ? downloads : home()).resolve(fileName);
        log.accept("Сохраняю " + out);
        try (OutputStream os = Files.newOutputStream(out);
                ZipOutputStream zip = new ZipOutputStream(os)) {
            // The archive gets exactly two entries: the index at the zip root under the given
            // name, then this running JAR under overrides/mods/fenritec-updater.jar; closing the
            // streams in the try finishes the archive.
            zip.putNextEntry(new ZipEntry(indexName));
            zip.write(indexJson.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("overrides/mods/fenritec-updater.jar"));
            Files.copy(selfJar(), zip);
            zip.closeEntry();
        }
        return out;
    }

    /**
     * Throwable is caught because Desktop can be unsupported or headless, which surfaces as
     * unchecked exceptions or errors; the failure is logged and reported as false so the caller
     * can fall back.
     */
    private boolean open(Path file) {
        try {
            Desktop.getDesktop().open(file.toFile());
            return true;
        } catch (Throwable e) { // Desktop может отсутствовать или бросить исключение
            log.accept("Не удалось открыть " + file.getFileName() + " автоматически: " + e.getMessage());
            return false;
        }
    }

    private static void reveal(Path file) {
        try {
            if (windows()) {
                // On Windows, Explorer starts with /select so the file is highlighted; elsewhere
                // the containing folder is opened. The started process is not waited on, and any
                // error is ignored.
                new ProcessBuilder("explorer.exe", "/select," + file).start();
            } else {
                Desktop.getDesktop().open(file.getParent().toFile());
            }
        } catch (Throwable e) {
            // не критично: путь уже выведен в сообщении
        }
    }

    // ---------- Общее ----------

    /** Папка игры: для папки инстанса (с instance.cfg) — её подпапка minecraft, иначе сама папка. */
    static Path gameDirFor(Path dir) {
        // For example, a folder with instance.cfg and only a .minecraft subfolder maps to that
        // .minecraft; with neither subfolder it maps to a minecraft path that putUpdater will
        // create.
        if (Files.isRegularFile(dir.resolve("instance.cfg"))) {
            // игра лежит в minecraft или .minecraft рядом с instance.cfg
            for (String sub : List.of("minecraft", ".minecraft")) {
                if (Files.isDirectory(dir.resolve(sub))) return dir.resolve(sub);
            }
            return dir.resolve("minecraft");
        }
        return dir;
    }

    /** Путь к этому же JAR. */
    static Path selfJar() throws IOException {
        try {
            // When the program runs from a jar, the code source is that file; when it runs from a
            // classes folder, the location is a directory and is rejected. The IOException catch
            // rethrows it unchanged, so only other failures, such as a bad URI or a missing code
            // source, get the generic message.
            Path src = Path.of(Install.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(src)) return src;
            throw new IOException("Установщик запущен не из jar-файла: " + src);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Не удалось определить путь к fenritec-updater.jar", e);
        }
    }

    /** Кладёт этот JAR в {@code <dir>/mods/fenritec-updater.jar}. */
    private void putUpdater(Path dir) throws IOException {
        Path mods = dir.resolve("mods");
        Files.createDirectories(mods);
        Path dst = mods.resolve(Updater.SELF_NAME);
        Path self = selfJar();
        // The copy is skipped when the running JAR already sits at the target path, such as when
        // it runs from that mods folder itself; the test compares normalized absolute paths.
        if (!self.toAbsolutePath().normalize().equals(dst.toAbsolutePath().normalize())) {
            Files.copy(self, dst, StandardCopyOption.REPLACE_EXISTING);
        }
        log.accept("Апдейтер положен в " + mods);
    }

    static InputStream resource(String name) throws IOException {
        // Names are resolved under /fenritec/ on the class path, and the caller owns the returned
        // stream and must close it.
        InputStream in = Install.class.getResourceAsStream("/fenritec/" + name);
        if (in == null) throw new IOException("В jar нет ресурса " + name);
        return in;
    }

    /** Иконка профиля в виде data-URI. */
    private static String iconDataUri() throws IOException {
        // The whole PNG is read into memory and Base64-encoded into the profile's icon field,
        // which makes the stored text about four thirds of the image size.
        try (InputStream in = resource("icon.png")) {
            return "data:image/png;base64,"
                + Base64.getEncoder().encodeToString(in.readAllBytes());
        }
    }
}
