package ru.fenritec.updater;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Журнал апдейтера: updater.log заводится заново на каждый запуск. До {@link #init}
 * (например, на сервере) строки идут только в консоль.
 */
final class Log {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static PrintWriter file;

    private Log() {}

    /** Открывает журнал этого запуска; если файл не открылся — пишем только в консоль. */
    static synchronized void init(Path path) {
        if (file != null) file.close();
        try {
            Files.createDirectories(path.getParent());
            file = new PrintWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8), true);
        } catch (IOException e) {
            file = null;
            System.err.println("[Fenritec Updater] Не удалось открыть " + path + ": " + e);
        }
    }

    static void info(String message) {
        write("INFO", message, true);
    }

    static void warn(String message) {
        write("WARN", message, true);
    }

    /** Построчные подробности (по файлу) — только в журнал, консоль ими не засоряем. */
    static void detail(String message) {
        write("INFO", message, false);
    }

    static void error(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        write("ERROR", message + ": " + error, true);
        synchronized (Log.class) {
            if (file != null) file.print(trace);
        }
    }

    private static synchronized void write(String level, String message, boolean console) {
        String line = TIME.format(LocalTime.now()) + " [" + level + "] " + message;
        if (console || file == null) System.out.println("[Fenritec Updater] " + line);
        if (file != null) file.println(line);
    }
}
