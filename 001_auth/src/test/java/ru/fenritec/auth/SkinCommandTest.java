/*
 * Exercises the skin command. A licensed name's skin is fetched in any letter case, and a second
 * request by the same player within the cooldown is refused. Unknown names and reset get their own
 * replies, and a stopped Mojang stub gives an unavailable message.
 */
package ru.fenritec.auth;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinCommandTest {

    @Test
    void skinOfALicenceNameWithCooldownResetAndMojangDown(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        // Asking for "notch" installs "Notch", the spelling the stub was started with.
        Game.shows(game.until("установлен", "cmd Steve skin notch"), "Steve: Ищу скин notch…",
                "Steve: ✔ Скин «Notch» установлен. Полностью применится после перезахода.");
        Game.shows(game.run("cmd Steve skin Nobody"), "Steve: Подождите немного перед следующей сменой скина");

        // Перерыв 20 секунд считается для каждого игрока отдельно.
        game.register("Alex", "secret1");
        Game.shows(game.until("нет", "cmd Alex skin Nobody"), "Alex: Лицензионного аккаунта «Nobody» нет");
        game.register("Bob", "secret1");
        Game.shows(game.until("сброшен", "cmd Bob skin reset"), "Bob: Скин сброшен: у ника «Bob» нет лицензионного скина");

        game.mojang.stop();
        game.register("Eve", "secret1");
        Game.shows(game.until("недоступен", "cmd Eve skin Notch"), "Eve: Mojang сейчас недоступен, попробуйте позже");
    }
}
