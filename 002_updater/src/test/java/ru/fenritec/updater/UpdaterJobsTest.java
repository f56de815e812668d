/*
 * Checks updater jobs that run on top of the main file sync: optional client mods, strict pruning
 * of unknown jars, switching on pack resource packs, a one-time Punchy setting, replacing the
 * updater jar, and progress reports. Each test starts a PackServer with a pack version, adds
 * entries with add(kind, path, content), and builds a game folder with pack.game, optionally
 * passing settings lines. It then runs update one or more times, changing files between runs, and
 * checks the game folder and the updater's home folder, Home.of(game).
 */
package ru.fenritec.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Клиентские моды, строгая очистка, ресурспаки, Punchy, самообновление и прогресс поверх основной синхронизации. */
class UpdaterJobsTest {
    @TempDir
    Path dir;

    /**
     * Fails the test at once if UpdaterTest.update returns false, so every update call in these
     * tests has to succeed.
     */
    private static void update(Path game) throws Exception {
        assertTrue(UpdaterTest.update(game));
    }

    /**
     * Reads the raw settings.properties from the updater's home for this game, so checks can look
     * for plain key=value lines.
     */
    private static String settings(Path game) throws Exception {
        return Files.readString(Home.of(game).resolve("settings.properties"));
    }

    @Test
    void clientModsFollowThePlayersChoice() throws Exception {
        try (PackServer pack = new PackServer("1")) {
            Path game = pack.game(dir);
            pack.add("sync", "mods/core.jar", "core");
            pack.add("client", "mods/map.jar", "map1");
            // Appends a tab and the name minimap to the last pack line, the client entry just
            // added; that name later appears in client-removed.txt.
            pack.lines.set(pack.lines.size() - 1, pack.lines.get(pack.lines.size() - 1) + "\tminimap");

            // Без окна выбора — полная сборка, вопрос останется на следующий запуск.
            update(game);
            assertTrue(Files.exists(game.resolve("mods/map.jar")));
            // When no choice has been made yet, either an empty client_mods value or no key at all
            // passes.
            assertTrue(settings(game).contains("client_mods=\n") || !settings(game).contains("client_mods"));

            Updater.saveClientChoice(game, true);
            // Once a choice is saved, deleting the client mod counts as the player removing it:
            // the next update does not bring it back and records minimap in client-removed.txt.
            Files.delete(game.resolve("mods/map.jar"));
            update(game);
            assertFalse(Files.exists(game.resolve("mods/map.jar")));
            assertTrue(Files.readString(Home.of(game).resolve("client-removed.txt")).contains("minimap"));

            // A file put back by hand is treated as installed again and is overwritten with the
            // pack content map1.
            Files.writeString(game.resolve("mods/map.jar"), "old");
            update(game);
            assertEquals("map1", Files.readString(game.resolve("mods/map.jar")));

            // With the choice set to false, the client mod is removed even though it is present,
            // while the sync entry core.jar stays.
            Updater.saveClientChoice(game, false);
            assertTrue(settings(game).contains("client_mods=false"));
            update(game);
            assertFalse(Files.exists(game.resolve("mods/map.jar")));
            assertTrue(Files.exists(game.resolve("mods/core.jar")));
        }
    }

    @Test
    void strictPruningMovesUnknownJarsAside() throws Exception {
        try (PackServer pack = new PackServer("1")) {
            // Turns on strict pruning and passes keep=xaeros*, a pattern that protects
            // xaeros-map.jar.
            Path game = pack.game(dir, "prune_unknown_mods=true", "keep=xaeros*");
            // Adds sync=mods to the pack lines; with strict pruning on, the test expects unknown
            // jars in mods to be moved.
            pack.lines.add("sync=mods");
            pack.add("sync", "mods/core.jar", "core");
            Files.createDirectories(game.resolve("mods"));
            // Creates one unknown jar, one jar matching the keep pattern, the updater's own jar
            // and a non-jar file; only stray.jar is expected to move.
            for (String name : List.of("stray.jar", "xaeros-map.jar", "fenritec-updater.jar", "notes.txt")) {
                Files.writeString(game.resolve("mods").resolve(name), name);
            }
            update(game);
            // A pruned jar is moved into removed/ under the updater's home rather than deleted.
            assertTrue(Files.exists(Home.of(game).resolve("removed/stray.jar")));
            assertFalse(Files.exists(game.resolve("mods/stray.jar")));
            for (String kept : List.of("xaeros-map.jar", "fenritec-updater.jar", "notes.txt", "core.jar")) {
                assertTrue(Files.exists(game.resolve("mods").resolve(kept)), kept);
            }
        }
    }

    @Test
    void packResourcePacksAreSwitchedOnOnce() throws Exception {
        try (PackServer pack = new PackServer("1")) {
            Path game = pack.game(dir);
            pack.add("sync", "resourcepacks/fenritec.zip", "zip");
            update(game);
            Path options = game.resolve("options.txt");
            // After the first sync, the pack zip is added after vanilla in the resourcePacks list
            // in options.txt.
            assertTrue(Files.readString(options).contains("resourcePacks:[\"vanilla\",\"file/fenritec.zip\"]"));

            // The player rewrites the list without the pack; the second update must leave it as it
            // is, so the pack is switched on only once.
            Files.writeString(options, "lang:ru_ru\nresourcePacks:[\"vanilla\"]\n");
            update(game);
            assertTrue(Files.readString(options).contains("resourcePacks:[\"vanilla\"]\n"));
        }
    }

    @Test
    void punchySleevesDefaultIsWrittenOnceOnlyWithPunchy() throws Exception {
        try (PackServer pack = new PackServer("1")) {
            Path game = pack.game(dir);
            Path marker = Home.of(game).resolve("punchy-armor-sleeves-v1");
            Path config = game.resolve("config/punchy/punchy_config.json");
            pack.add("sync", "mods/core.jar", "core");
            update(game);
            // Without a Punchy jar in mods, no marker is written.
            assertFalse(Files.exists(marker));

            Files.writeString(game.resolve("mods/punchy-1.0.jar"), "punchy");
            Files.createDirectories(config.getParent());
            // A config that is a JSON array rather than an object leaves the marker unwritten, so
            // the change is tried again on a later update.
            Files.writeString(config, "[1]");
            update(game);
            assertFalse(Files.exists(marker));

            // With an object config, only renderArmorArmsFP is set to false, other keys stay, and
            // the marker is written.
            Files.writeString(config, "{\"renderArmorArmsFP\":true,\"other\":5}");
            update(game);
            assertEquals("{\"renderArmorArmsFP\":false,\"other\":5}", Files.readString(config));
            assertTrue(Files.exists(marker));
        }
    }

    @Test
    void selfEntryReplacesTheUpdaterAndProgressReachesTheListener() throws Exception {
        List<String> stages = new ArrayList<>();
        List<Double> fractions = new ArrayList<>();
        try (PackServer pack = new PackServer("1")) {
            Path game = pack.game(dir);
            Files.createDirectories(game.resolve("mods"));
            Files.writeString(game.resolve("mods/fenritec-updater.jar"), "old");
            pack.add("self", "mods/fenritec-updater.jar", "new");
            // The listener is a static field, so the finally block resets it to null; otherwise it
            // would stay set for other tests.
            Progress.listener = (stage, fraction) -> {
                stages.add(stage);
                fractions.add(fraction);
            };
            update(game);
            assertEquals("new", Files.readString(game.resolve("mods/fenritec-updater.jar")));
        } finally {
            Progress.listener = null;
        }
        assertTrue(stages.contains("Проверка файлов: 1/1"), stages.toString());
        assertTrue(stages.contains("Установка обновления"), stages.toString());
        // The last report has fraction -1.0 and a message naming the version passed to PackServer.
        assertEquals(-1.0, fractions.get(fractions.size() - 1));
        assertEquals("Fenritec: сборка обновлена до 1", stages.get(stages.size() - 1));
    }
}
