/*
 * Runs /changepassword as a logged-in player. The command needs both the old and the new password,
 * and it rejects a wrong old one or a too-short new one. After a change, only the new password
 * works as the old one.
 */
package ru.fenritec.auth;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangePasswordTest {

    @Test
    void thePasswordChangesOnlyWithTheOldOne(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        Game.shows(game.run("cmd Steve changepassword secret1"), "Steve: Использование: /changepassword <старый> <новый>");
        Game.shows(game.run("cmd Steve changepassword wrong secret2"), "Steve: Старый пароль неверный");
        Game.shows(game.run("cmd Steve changepassword secret1 short"), "Steve: Новый пароль слишком короткий");
        // The leading slash is accepted the same as the bare command name.
        Game.shows(game.run("cmd Steve /changepassword secret1 secret2"), "Steve: Пароль изменён");
        Game.shows(game.run("cmd Steve changepassword secret1 secret3"), "Steve: Старый пароль неверный");
        Game.shows(game.run("cmd Steve changepassword secret2 secret3"), "Steve: Пароль изменён");
    }
}
