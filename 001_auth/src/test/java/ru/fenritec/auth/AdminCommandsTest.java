/*
 * Drives the lauth admin command through the test host. A player gets the vanilla unknown-command
 * reply, while the console can look up accounts in any letter case and unregister them. After
 * that, the player's next join opens the registration screen again.
 */
package ru.fenritec.auth;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {

    @Test
    void onlyOperatorsSeeAccountsAndRemoveThem(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        // A player without operator rights gets the same reply as for a command that does not
        // exist.
        Game.shows(game.run("cmd Steve lauth info Steve"), "Steve: Unknown or incomplete command: lauth info Steve");
        Game.shows(game.run("cmd console lauth info Nobody"), "console: Nobody: не зарегистрирован");
        Game.shows(game.run("cmd console lauth info steve"), "console: Steve: привязано устройств — 1, создан 20");
        Game.shows(game.run("cmd console lauth unregister Nobody"), "console: Аккаунт Nobody не найден");
        Game.shows(game.run("cmd console lauth unregister Steve"),
                "console: Аккаунт Steve удалён — игрок зарегистрируется заново");
        Game.shows(game.run("leave Steve", "join Steve"), "screen: Регистрация — Fenritec");
    }
}
