/*
 * Walks through the registration screen with keystrokes. Enter moves focus from the password field
 * to the repeat field. Empty, short and mismatched passwords are rejected on the screen. A valid
 * pair creates the account, closes the screen and adds a line to accounts.tsv.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistrationTest {

    @Test
    void theLoginScreenChecksThePasswordThenTheAccountIsCreated(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        Game.shows(game.run("join Steve"), "screen: Регистрация — Fenritec", "Регистрация: Steve", "focus: Пароль");
        // Enter в поле пароля переводит на повтор, пустой пароль не уходит на сервер.
        Game.shows(game.run("key enter"), "focus: Пароль ещё раз");
        Game.shows(game.run("key enter"), "| Введите пароль |");
        Game.shows(game.run("key tab", "key tab", "key tab", "type abc", "key enter", "type abc", "key enter"),
                "Пароль слишком короткий — нужно от 6 символов");
        Game.shows(game.run("key tab", "key tab", "key tab", "type def", "key enter", "type xyz", "key enter"),
                "Пароли не совпадают");

        // Three backspaces erase "xyz" in the repeat field, so typing "def" makes both fields
        // match.
        String out = game.until("Steve: joined the game", "key backspace", "key backspace", "key backspace",
                "type def", "key enter");
        Game.shows(out, "Steve: ✔ Аккаунт создан и привязан к этому устройству. Дальше вход без пароля.",
                "screen: closed");
        // The stored line starts with the lowercased name as its key, followed by the display
        // name, separated by tabs.
        assertTrue(Files.readString(game.server.resolve("config/fenritec/auth/accounts.tsv")).contains("\nsteve\tSteve\t"));
    }
}
