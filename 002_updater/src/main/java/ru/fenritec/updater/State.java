package ru.fenritec.updater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * Локальное состояние обновлятора (state.tsv): список установленных файлов
 * (sha1 и режим) и кэш хешей (размер + mtime → sha1). State не фатален:
 * битый файл → начинаем с пустого состояния.
 */
final class State {
    record Installed(String sha1, String mode) {
    }

    record Cached(long size, long mtime, String sha1) {
    }

    /** path → что установили */
    final Map<String, Installed> installed = new TreeMap<>();
    /** path → кэш хеша по размеру и mtime */
    final Map<String, Cached> cache = new TreeMap<>();
    private final Path file;

    private State(Path file) {
        this.file = file;
    }

    static State load(Path file) {
        State state = new State(file);
        if (!Files.isRegularFile(file)) return state;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] cols = line.split("\t");
                // Blank lines and lines with an unknown tag or column count are skipped without
                // error; an empty line splits into one column.
                if (cols.length == 4 && cols[0].equals("I")) {
                    state.installed.put(cols[1], new Installed(cols[2], cols[3]));
                } else if (cols.length == 5 && cols[0].equals("C")) {
                    state.cache.put(cols[1], new Cached(Long.parseLong(cols[2]), Long.parseLong(cols[3]), cols[4]));
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.warn("state.tsv повреждён, начинаю с чистого состояния: " + e);
            // Both maps are cleared so an error partway through parsing never leaves a half-loaded
            // state.
            state.installed.clear();
            state.cache.clear();
        }
        return state;
    }

    void save() throws IOException {
        StringBuilder text = new StringBuilder();
        installed.forEach((path, info) ->
            text.append("I\t").append(path).append('\t').append(info.sha1()).append('\t').append(info.mode()).append('\n'));
        cache.forEach((path, cached) ->
            text.append("C\t").append(path).append('\t').append(cached.size()).append('\t').append(cached.mtime()).append('\t').append(cached.sha1()).append('\n'));
        // The temporary file sits in the same directory, so the replacing move stays on one
        // filesystem and the real file is never left partly written.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
