package ru.fenritec.auth.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Определяет, каким лаунчером запущена игра: по метке лаунчера, по файлам рядом с папкой игры,
 * по путям, classpath и командным строкам родительских процессов.
 */
public final class LauncherDetect {
    private static final Logger LOG = LoggerFactory.getLogger("FenritecAuth");
    /** Результат определения; {@code unknown}, если лаунчер определить не удалось. */
    private static volatile String cached;

    /** Первый элемент — id лаунчера, остальные — маркеры, которые ищутся в собранных строках. */
    private static final String[][] RULES = {
            {"legacy", ".tlauncher/legacy", "legacylauncher", "legacy launcher",
                    "llaun.ch", "tl legacy", "tl-legacy", "tllegacy"},
            {"tlauncher", "tlauncher"},
            {"elyprism", "elyprism"},
            {"pollymc", "pollymc"},
            {"ultimmc", "ultimmc"},
            {"fjord", "fjordlauncher", "fjord launcher"},
            {"freesm", "freesmlauncher", "freesm launcher"},
            {"prism", "prismlauncher", "prism launcher"},
            {"polymc", "polymc"},
            {"multimc", "multimc"},
            {"modrinth", "modrinthapp", "modrinth app", "com.modrinth.theseus", "theseus"},
            {"atlauncher", "atlauncher"},
            {"gdlauncher", "gdlauncher"},
            {"curseforge", "curseforge", "overwolf"},
            {"ftb", "ftb app", "ftb-app", "ftbapp", "/.ftba/", "feed the beast"},
            {"hmcl", "hmcl", "hello minecraft! launcher"},
            {"pcl", "plain craft launcher", "pcl2", "pcl-ce", "pcl ce", "/pcl.exe"},
            {"bakaxl", "bakaxl"},
            {"xmcl", "xmcl", "x minecraft launcher", "x-minecraft-launcher"},
            {"sklauncher", "sklauncher"},
            {"technic", "/.technic/", "technic launcher", "technicplatform", "technic-launcher"},
            {"shiginima", "shiginima"},
            // Официальный — последним, чтобы сторонние лаунчеры проверялись раньше.
            {"official", "minecraftlauncher", "minecraft launcher", "microsoft.4297127d64ec6",
                    "minecraft-launcher"},
    };

    private LauncherDetect() {}

    /** Определить лаунчер заранее на фоновом потоке; дальше {@link #id} берёт результат из кеша. */
    public static void warmup() {
        // id is serialized on the class lock, so a later caller either gets the cache or waits for
        // this run; detection never runs twice.
        Thread t = new Thread(LauncherDetect::id, "fenritec-launcher-detect");
        t.setDaemon(true);
        t.start();
    }

    /** Id лаунчера или {@code unknown}. Считается один раз, дальше из кеша. */
    public static String id() {
        String result = cached;
        if (result != null) return result;
        synchronized (LauncherDetect.class) {
            if (cached != null) return cached;
            try {
                // Any Throwable becomes "unknown" and is cached too, so a failed detection is not
                // retried.
                result = detect();
            } catch (Throwable t) {
                LOG.warn("Не удалось определить лаунчер", t);
                result = "unknown";
            }
            cached = result;
            return result;
        }
    }

    private static String detect() {
        String brand = prop("minecraft.launcher.brand").toLowerCase(Locale.ROOT);
        Path dir = gameDir();

        // Свой лаунчер: по метке, системному свойству или пути к папке игры.
        if (brand.equals("fenritec") || Boolean.getBoolean("fenritec.launcher.managed")
                || norm(dir.toString()).contains("/.fenritec-launcher/")) {
            return found("fenritec", "метка лаунчера Fenritec");
        }

        // Файлы рядом с папкой игры надёжнее, чем слова в путях.
        String byFile = byFiles(dir);
        if (byFile != null) return found(byFile, "файлы рядом с папкой игры");

        // Все источники сшиваются в одну строку, в которой ищутся маркеры из RULES.
        List<String> sources = new ArrayList<>();
        sources.add(brand);
        sources.add(dir.toString());
        sources.add(prop("java.home"));
        sources.add(prop("java.library.path"));
        sources.add(prop("java.class.path"));
        sources.add(prop("legacyClassPath"));
        sources.add(prop("libraryDirectory"));
        sources.add(prop("user.dir"));
        sources.addAll(parents());
        // Домашняя папка заменяется на «~», чтобы имя пользователя не давало ложных совпадений.
        String userDir = norm(prop("user.home"));
        StringBuilder haystackBuilder = new StringBuilder();
        for (String source : sources) {
            String value = norm(source);
            // Paths of three characters or fewer, such as a drive root "c:/", are not replaced,
            // since that would turn nearly every path into "~".
            if (!userDir.isEmpty() && userDir.length() > 3) value = value.replace(userDir, "~");
            // The newline keeps a marker from matching across the end of one source and the start
            // of the next.
            haystackBuilder.append(value).append('\n');
        }
        String blob = haystackBuilder.toString();
        for (String[] rule : RULES) {
            for (int i = 1; i < rule.length; i++) {
                if (blob.contains(rule[i])) {
                    return found(rule[0], "«" + rule[i] + "»");
                }
            }
        }

        // Метка официального лаунчера.
        if (brand.equals("minecraft-launcher") || brand.equals("java-minecraft-launcher")) {
            return found("official", "метка minecraft-launcher");
        }

        LOG.info("Лаунчер не определён (метка «{}»)", brand);
        return "unknown";
    }

    private static String found(String id, String evidence) {
        LOG.info("Лаунчер: {} (по признаку: {})", id, evidence);
        return id;
    }

    /**
     * Поиск файлов лаунчера рядом с папкой игры:
     * <li>{@code TlauncherProfiles.json} в папке игры — TLauncher;
     * <li>{@code instance.cfg} в родительской папке — сборка MultiMC-подобного лаунчера,
     *     который опознаётся по своему {@code *.cfg} двумя уровнями выше.
     */
    private static String byFiles(Path dir) {
        try {
            if (Files.isRegularFile(dir.resolve("TlauncherProfiles.json"))) return "tlauncher";
            Path instance = dir.getParent();
            if (instance != null && Files.isRegularFile(instance.resolve("instance.cfg"))) {
                // For <root>/instances/<name>/minecraft, instance is <name> and its grandparent is
                // <root>.
                Path launcherRoot = instance.getParent() != null ? instance.getParent().getParent() : null;
                if (launcherRoot != null) {
                    for (String[] check : new String[][] {
                            {"elyprismlauncher.cfg", "elyprism"}, {"pollymc.cfg", "pollymc"},
                            {"ultimmc.cfg", "ultimmc"}, {"fjordlauncher.cfg", "fjord"},
                            {"freesmlauncher.cfg", "freesm"}, {"prismlauncher.cfg", "prism"},
                            {"polymc.cfg", "polymc"}, {"multimc.cfg", "multimc"}}) {
                        if (Files.isRegularFile(launcherRoot.resolve(check[0]))) return check[1];
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // нет доступа к файлам — просто продолжить другими признаками
        }
        return null;
    }

    /** Команды и командные строки до шести родительских процессов JVM (строки обрезаются до 4000 символов). */
    private static List<String> parents() {
        ArrayList<String> result = new ArrayList<>();
        try {
            Optional<ProcessHandle> parent = ProcessHandle.current().parent();
            // At most six ancestors. Stops early when no parent is visible.
            for (int depth = 0; depth < 6 && parent.isPresent(); depth++) {
                ProcessHandle.Info info = parent.get().info();
                info.command().ifPresent(result::add);
                info.commandLine().ifPresent(line -> result.add(line.length() > 4000 ? line.substring(0, 4000) : line));
                parent = parent.get().parent();
            }
        } catch (RuntimeException ignored) {
        }
        return result;
    }

    /** Папка игры от FML, а если она недоступна — рабочая папка. */
    private static Path gameDir() {
        try {
            return FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        } catch (Throwable ignored) {
            return Path.of(prop("user.dir")).toAbsolutePath();
        }
    }

    private static String prop(String name) {
        String value = System.getProperty(name);
        return value == null ? "" : value.strip();
    }

    /** Прямые слэши, нижний регистр и завершающий слэш. */
    private static String norm(String value) {
        // Example: "C:\Games\MC" becomes "c:/games/mc/". null gives "".
        return value == null ? "" : value.replace('\\', '/').toLowerCase(Locale.ROOT)
                + (value.endsWith("/") ? "" : "/");
    }
}
