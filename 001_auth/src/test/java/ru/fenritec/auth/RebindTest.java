/*
 * After the console unbinds Steve's device, the next join asks for the password. Entering it logs
 * Steve in and binds this device again, so info reports one bound device.
 */
package ru.fenritec.auth;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RebindTest {

    @Test
    void afterUnbindThePasswordLoginBindsTheDeviceAgain(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        Game.shows(game.run("cmd console lauth unbind Steve"),
                "console: Устройство отвязано от Steve — при следующем входе нужен пароль");
        game.run("leave Steve");

        // The screen is titled for login rather than registration, since the account exists.
        Game.shows(game.run("join Steve"), "screen: Вход — Fenritec", "Вход в аккаунт Steve");
        Game.shows(game.until("Steve: joined the game", "type secret1", "key enter"),
                "Steve: ✔ Вход выполнен, аккаунт перепривязан на это устройство.");
        Game.shows(game.run("cmd console lauth info Steve"), "console: Steve: привязано устройств — 1");
    }
}
