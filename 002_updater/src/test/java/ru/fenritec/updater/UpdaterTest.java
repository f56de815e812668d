/*
 * Runs Updater three times on one game folder served by a local PackServer, then once after that
 * server has closed. Each run uses a new Updater, so the runs are linked only by the game folder
 * and the files under Home.of(game): version.txt, state.tsv and updater.log. Between runs the pack
 * is changed by dropping and re-adding entries and by rewriting its first manifest line, which
 * carries the version.
 */
package ru.fenritec.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Обновление папки игры по манифесту с локального сервера. */
class UpdaterTest {
    @TempDir
    Path dir;

    static boolean update(Path game) throws Exception {
        Updater updater = new Updater(game);
        updater.run();
        return updater.ok();
    }

    @Test
    void installsKeepsEditsDeletesDroppedAndKeepsOldInstallOnBadBlob() throws Exception {
        try (PackServer pack = new PackServer("1.0")) {
            Path game = pack.game(dir);
            pack.add("sync", "mods/a.jar", "a1");
            pack.add("sync", "mods/b.jar", "b1");
            pack.add("config", "config/a.toml", "x=1");
            pack.add("once", "options-default.txt", "once");
            // An entry that climbs out of the game folder must not be written there, yet the run
            // still succeeds.
            pack.add("sync", "../outside.txt", "evil");
            // An unknown entry kind is skipped without failing the run.
            pack.add("mystery", "mods/m.jar", "m");

            assertTrue(update(game));
            assertEquals("a1", Files.readString(game.resolve("mods/a.jar")));
            assertEquals("x=1", Files.readString(game.resolve("config/a.toml")));
            assertTrue(Files.exists(game.resolve("options-default.txt")));
            assertFalse(Files.exists(dir.resolveSibling("outside.txt")));
            assertFalse(Files.exists(game.resolve("mods/m.jar")));
            assertEquals("1.0", Files.readString(Home.of(game).resolve("version.txt")).strip());
            String state = Files.readString(Home.of(game).resolve("state.tsv"));
            assertTrue(state.contains("I\tmods/b.jar\t"), state);

            // Правка игрока в конфиге переживает новую версию конфига; удалённый once не возвращается.
            Files.writeString(game.resolve("config/a.toml"), "x=mine");
            Files.delete(game.resolve("options-default.txt"));
            // Dropping and re-adding serves a new version under the same path, while b.jar is
            // dropped for good, so the next run deletes it.
            pack.drop("config/a.toml");
            pack.add("config", "config/a.toml", "x=2");
            pack.drop("mods/b.jar");
            pack.lines.set(0, "version=1.1");
            assertTrue(update(game));
            assertEquals("x=mine", Files.readString(game.resolve("config/a.toml")));
            assertFalse(Files.exists(game.resolve("options-default.txt")));
            assertFalse(Files.exists(game.resolve("mods/b.jar")));
            assertEquals("1.1", Files.readString(Home.of(game).resolve("version.txt")).strip());

            // Блоб не совпал с sha1: ничего не трогаем, прежняя установка и state остаются.
            String before = Files.readString(Home.of(game).resolve("state.tsv"));
            pack.drop("mods/a.jar");
            // The new a.jar entry is served with bytes other than the ones it was added with.
            pack.blobs.put(pack.add("sync", "mods/a.jar", "a2"), "broken".getBytes());
            pack.lines.set(0, "version=1.2");
            assertFalse(update(game));
            assertEquals("a1", Files.readString(game.resolve("mods/a.jar")));
            assertEquals(before, Files.readString(Home.of(game).resolve("state.tsv")));
            // version.txt stays at 1.1, so the version is recorded only by a run that succeeds.
            assertEquals("1.1", Files.readString(Home.of(game).resolve("version.txt")).strip());
        }
    }

    @Test
    void unreachableServerStartsWithoutUpdate() throws Exception {
        Path game;
        try (PackServer pack = new PackServer("1.0")) {
            game = pack.game(dir);
        }
        // With nothing listening, the run returns false, creates no mods folder and logs the
        // failed manifest fetch.
        assertFalse(update(game));
        assertFalse(Files.exists(game.resolve("mods")));
        assertTrue(Files.readString(Home.of(game).resolve("updater.log")).contains("Не удалось получить манифест"));
    }
}
