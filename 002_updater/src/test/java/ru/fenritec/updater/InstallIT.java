package ru.fenritec.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Установка из собранного jar под каждый вид лаунчера (HOME — временная папка). */
class InstallIT {
    private final String home = System.getProperty("user.home");
    private final Install install = new Install(line -> { });

    @TempDir
    Path dir;

    @BeforeEach
    void fakeHome() throws Exception {
        System.setProperty("user.home", dir.toString());
        Files.createDirectories(dir.resolve("Downloads"));
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    private Install.Launcher detected(String name) {
        return Install.detect().stream().filter(l -> l.name().equals(name)).findFirst().orElseThrow();
    }

    /** Папка игры с уже поставленным NeoForge — скачивать установщик не нужно. */
    private static void neoForge(Path gameDir) throws Exception {
        Path json = gameDir.resolve("versions/neoforge-21.1.265/neoforge-21.1.265.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{}");
    }

    private static void assertUpdater(Path gameDir) throws Exception {
        assertArrayEquals(Files.readAllBytes(Install.selfJar()), Files.readAllBytes(gameDir.resolve("mods/fenritec-updater.jar")));
    }

    @Test
    void officialLauncherGetsProfileWithBackup() throws Exception {
        Path mc = dir.resolve(".minecraft");
        neoForge(mc);
        Files.writeString(mc.resolve("launcher_accounts.json"), "{}");
        String before = "{\"profiles\":{\"vanilla\":{\"name\":\"Vanilla\"}},\"version\":3}";
        Files.writeString(mc.resolve("launcher_profiles.json"), before);

        Install.Result result = install.install(detected("Minecraft Launcher"), 6);
        assertEquals(dir.resolve(".fenritec"), result.gameDir());
        assertUpdater(result.gameDir());
        assertEquals(before, Files.readString(mc.resolve("launcher_profiles.json.bak-fenritec")));
        Map<?, ?> profiles = (Map<?, ?>) ((Map<?, ?>) Json.parse(Files.readString(mc.resolve("launcher_profiles.json")))).get("profiles");
        Map<?, ?> ours = (Map<?, ?>) profiles.get("fenritec");
        assertEquals("neoforge-21.1.265", ours.get("lastVersionId"));
        assertEquals(result.gameDir().toString(), ours.get("gameDir"));
        assertTrue(ours.get("javaArgs").toString().startsWith("-Xmx6G "));
        assertTrue(profiles.containsKey("vanilla"));
    }

    @Test
    void multiMcInstanceInTheConfiguredFolderIsCreatedThenReused() throws Exception {
        Path root = dir.resolve(".local/share/PrismLauncher");
        Files.createDirectories(root.resolve("inst/Fenritec"));
        Files.writeString(root.resolve("prismlauncher.cfg"), "InstanceDir=inst\n");

        Path gameDir = install.install(detected("Prism Launcher"), 8).gameDir();
        Path instance = root.resolve("inst/Fenritec-2");
        assertEquals(instance.resolve("minecraft"), gameDir);
        assertTrue(Files.readString(instance.resolve("instance.cfg")).contains("MaxMemAlloc=8192"));
        assertTrue(Files.readString(instance.resolve("mmc-pack.json")).contains("\"21.1.265\""));
        assertTrue(Files.exists(root.resolve("icons/fenritec.png")));
        assertUpdater(gameDir);
        assertEquals(gameDir, install.install(detected("Prism Launcher"), 8).gameDir());
    }

    @Test
    void tlauncherGameFolderComesFromItsProperties() throws Exception {
        Path gameDir = dir.resolve("tl-game");
        neoForge(gameDir);
        Path props = dir.resolve(".local/share/.tlauncher/tlauncher-2.0.properties");
        Files.createDirectories(props.getParent());
        Files.writeString(props, "minecraft.gamedir=" + gameDir + "\n");

        assertEquals(gameDir, install.install(detected("TLauncher"), 6).gameDir());
        assertUpdater(gameDir);
    }

    @Test
    void importPacksCarryTheUpdaterInOverrides() throws Exception {
        Files.createDirectories(dir.resolve(".local/share/ModrinthApp"));
        Files.createDirectories(dir.resolve("curseforge/minecraft"));
        install.install(detected("Modrinth App"), 6);
        install.install(detected("CurseForge"), 6);
        for (String[] pack : List.of(new String[] {"Fenritec.mrpack", "modrinth.index.json", "\"neoforge\":\"21.1.265\""},
                new String[] {"Fenritec-CurseForge.zip", "manifest.json", "\"id\":\"neoforge-21.1.265\""})) {
            try (ZipFile zip = new ZipFile(dir.resolve("Downloads").resolve(pack[0]).toFile())) {
                assertTrue(new String(zip.getInputStream(zip.getEntry(pack[1])).readAllBytes()).contains(pack[2]), pack[0]);
                assertArrayEquals(Files.readAllBytes(Install.selfJar()),
                        zip.getInputStream(zip.getEntry("overrides/mods/fenritec-updater.jar")).readAllBytes());
            }
        }
    }

    @Test
    void customFolderWithPredownloadGetsThePack() throws Exception {
        try (PackServer pack = new PackServer("4.2")) {
            pack.add("sync", "mods/core.jar", "core");
            Path gameDir = pack.game(dir.resolve("my-game"));
            // Как рабочий поток установщика: установка, выбор модов, сборка через Updater.
            Install.Result result = install.install(new Install.Launcher(Install.Kind.CUSTOM, "Своя папка", gameDir, ""), 6);
            Updater.saveClientChoice(result.gameDir(), true);
            assertTrue(UpdaterTest.update(result.gameDir()));
            assertUpdater(gameDir);
            assertEquals("core", Files.readString(gameDir.resolve("mods/core.jar")));
        }
    }
}
