/*
 * A player who enters the world without passing the login check is disconnected right after the
 * join message.
 */
package ru.fenritec.auth;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UncheckedPlayerTest {

    @Test
    void aPlayerInTheGameWithoutTheCheckIsKicked(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        Game.shows(game.run("join-unchecked Bob"), "Bob: joined the game",
                "Bob: disconnected: Fenritec: вход не подтверждён, переподключитесь");
    }
}
