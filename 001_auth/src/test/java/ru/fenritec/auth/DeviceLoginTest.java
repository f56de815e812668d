/*
 * After registration binds the device, the same player's next join is let in by the device key
 * alone. The success message appears and no login screen is printed.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceLoginTest {

    @Test
    void aBoundDeviceJoinsWithoutThePasswordScreen(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        game.run("leave Steve");

        String out = game.until("Steve: joined the game", "join Steve");
        Game.shows(out, "Steve: ✔ Вход по устройству выполнен");
        assertFalse(out.contains("screen:"), out);
    }
}
