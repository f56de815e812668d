package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import example.host.Host;
import example.mojang.MojangApi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Сервер и клиент через пример хоста в этой JVM, Mojang — заглушка с ником Notch.
 * Состояние мода статично, поэтому surefire даёт каждому классу тестов свою JVM.
 */
final class Game {
    final Path server;
    final MojangApi mojang;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Host host = new Host(new PrintStream(printed, true, StandardCharsets.UTF_8));
    private int read;

    /** settings — строки settings.properties сервера поверх тестовых по умолчанию. */
    Game(Path dir, String... settings) throws Exception {
        this(dir, "config/fenritec/auth", settings);
    }

    /** folder — где в папке сервера лежат данные мода до старта. */
    Game(Path dir, String folder, String[] settings) throws Exception {
        server = dir.resolve("server");
        Path file = server.resolve(folder).resolve("settings.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "requireLatestModpack=false\n" + String.join("\n", settings) + "\n");
        mojang = MojangApi.start(0, "Notch");
        System.setProperty("fenritec.mojang.api", mojang.url());
        System.setProperty("fenritec.mojang.session", mojang.url());
        // Так публикует версию сервис апдейтера при запуске игры; самого апдейтера здесь нет.
        System.setProperty("fenritec.updater.version", "1.6.14");
        run("server " + server, "client " + dir.resolve("client"));
    }

    /** Выполняет действия хоста и возвращает, что они напечатали. */
    String run(String... actions) {
        for (String action : actions) {
            host.perform(action);
        }
        String all = printed.toString(StandardCharsets.UTF_8);
        String out = all.substring(read);
        read = all.length();
        return out;
    }

    /** Как run, но ждёт (до 10 с), пока не появится text. */
    String until(String text, String... actions) {
        StringBuilder out = new StringBuilder(run(actions));
        long end = System.currentTimeMillis() + 10_000;
        while (out.indexOf(text) < 0 && System.currentTimeMillis() < end) {
            out.append(run("wait 50"));
        }
        shows(out.toString(), text);
        return out.toString();
    }

    /** Регистрация через экран входа; игрок в игре. */
    String register(String name, String password) {
        return until("✔ Аккаунт создан", "join " + name,
                "type " + password, "key enter", "type " + password, "key enter");
    }

    static void shows(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), "нет «" + text + "» в:\n" + out);
        }
    }
}
