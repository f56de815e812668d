/*
 * Starts the server with its data only in the old fenritec-auth folder. The test checks that
 * settings gain a 24-hex-digit serverId, that the old account keeps its creation time, and that a
 * vanilla client is refused with the updater link.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {

    @Test
    void oldDataMovesAndAClientWithoutTheModpackIsRefused(@TempDir Path dir) throws Exception {
        Path old = dir.resolve("server/fenritec-auth");
        Files.createDirectories(old);
        // The last tab-separated column is a creation time in epoch milliseconds, which info later
        // reports as a calendar date.
        Files.writeString(old.resolve("accounts.tsv"), "steve\tSteve\tAAAA\tAAAA\t1\t\t1700000000000\n");
        Game game = new Game(dir, "fenritec-auth", new String[0]);

        // Данные переехали в config/fenritec/auth, serverId создан и записан.
        Path settings = game.server.resolve("config/fenritec/auth/settings.properties");
        assertTrue(Files.readString(settings).matches("(?s).*\nserverId=[0-9a-f]{24}\n.*requireLatestModpack=false\n.*"));
        Game.shows(game.run("cmd console lauth info Steve"), "Steve: привязано устройств — 0, создан 2023-11-14");

        Game.shows(game.run("join-vanilla Alex"), "Alex: disconnected: На сервер Fenritec можно зайти только через сборку.",
                "Скачайте установщик: " + ServerAuth.UPDATER_URL);
    }
}
