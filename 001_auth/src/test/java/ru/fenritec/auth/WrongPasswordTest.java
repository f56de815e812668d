/*
 * Runs with maxLoginAttempts=3. Each wrong password shows the attempts left, and the third one
 * disconnects the player and bans the IP. A later join from that IP is refused as banned, while
 * another address still gets the login screen.
 */
package ru.fenritec.auth;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WrongPasswordTest {

    @Test
    void wrongPasswordsCountDownThenTheIpIsBanned(@TempDir Path dir) throws Exception {
        Game game = new Game(dir, "maxLoginAttempts=3");
        game.register("Steve", "secret1");
        // Unbinding makes the next join ask for a password instead of logging in by device.
        game.run("cmd console lauth unbind Steve", "leave Steve");

        game.run("join Steve 127.0.0.2");
        Game.shows(game.run("type wrong", "key enter"), "Неверный пароль (осталось попыток: 2)");
        // Счёт идёт по IP, а не по соединению.
        game.run("leave Steve", "join Steve 127.0.0.2");
        Game.shows(game.run("type wrong", "key enter"), "Неверный пароль (осталось попыток: 1)");
        Game.shows(game.run("type wrong", "key enter"),
                "Steve: disconnected: Слишком много неверных паролей. IP заблокирован на 30 минут.");

        Game.shows(game.run("join Steve 127.0.0.2"),
                "Steve: disconnected: multiplayer.disconnect.banned_ip.reason: Слишком много неверных паролей");
        // С другого адреса окно входа открывается.
        Game.shows(game.run("join Steve 127.0.0.3"), "screen: Вход — Fenritec");
    }
}
