/*
 * Checks that after login the client holds the server's launcher table, with this player's entry
 * equal to the id LauncherDetect reports locally. Leaving clears the table, and rejoining brings
 * the entry back.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fenritec.auth.client.LauncherDetect;
import ru.fenritec.auth.client.LauncherIcons;

class LauncherTableTest {

    @Test
    void theServerSendsTheLauncherTableAndForgetsAPlayerWhoLeft(@TempDir Path dir) throws Exception {
        // The UUID is built like a vanilla offline-mode UUID, from "OfflinePlayer:" plus the name,
        // so that it matches the one the server assigns Steve.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        assertEquals(LauncherDetect.id(), LauncherIcons.of(steve));
        game.run("leave Steve");
        assertFalse(LauncherIcons.any());
        // Сервер забыл лаунчер вышедшего игрока, поэтому при новом входе таблица приходит снова.
        game.until("Steve: joined the game", "join Steve");
        assertEquals(LauncherDetect.id(), LauncherIcons.of(steve));
    }
}
