/*
 * Uses a one-second login timeout. A joining player who does nothing is disconnected and the
 * screen closes. Escape or the cancel button disconnects the player at once with a cancellation
 * message.
 */
package ru.fenritec.auth;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginWindowTest {

    @Test
    void theLoginWindowTimesOutOrIsCancelled(@TempDir Path dir) throws Exception {
        Game game = new Game(dir, "loginTimeoutSeconds=1");
        Game.shows(game.run("join Steve"), "screen: Регистрация — Fenritec");
        Game.shows(game.until("disconnected"), "Steve: disconnected: Время на вход истекло", "screen: closed");
        Game.shows(game.run("join Steve", "key escape"), "Steve: disconnected: Вход отменён");
        Game.shows(game.run("join Steve", "click Отмена"), "Steve: disconnected: Вход отменён");
    }
}
