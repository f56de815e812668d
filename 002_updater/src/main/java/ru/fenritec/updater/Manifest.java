package ru.fenritec.updater;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Манифест сборки: тот же файл читает сервер (строка version=). Формат:
 * <pre>
 * version=&lt;версия сборки&gt;
 * files=&lt;папка блобов относительно манифеста, по умолчанию files/&gt;
 * sync=&lt;папка для строгой очистки&gt;   (можно несколько)
 * &lt;sha1&gt;\t&lt;размер&gt;\t&lt;режим&gt;\t&lt;путь&gt;[\t&lt;id клиентского мода&gt;]
 * </pre>
 * Пустые строки и строки с # пропускаются.
 */
final class Manifest {
    record Entry(String sha1, long size, String mode, String path) {
    }

    String version;
    /** Блоб файла лежит по адресу filesBase.resolve(sha1). */
    URI filesBase;
    final List<Entry> entries = new ArrayList<>();
    final List<String> syncDirs = new ArrayList<>();
    /** путь клиентского мода → его id (для client-removed.txt) */
    final Map<String, String> clientIds = new HashMap<>();

    private Manifest() {}

    static Manifest parse(String text, URI manifestUri) throws IOException {
        Manifest manifest = new Manifest();
        String files = "files/";
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("version=")) {
                manifest.version = line.substring("version=".length()).strip();
            } else if (line.startsWith("files=")) {
                files = line.substring("files=".length()).strip();
            } else if (line.startsWith("sync=")) {
                String dir = line.substring("sync=".length()).strip();
                // Пути в манифесте без завершающего слэша: папка + "/" + имя.
                while (dir.endsWith("/")) dir = dir.substring(0, dir.length() - 1);
                if (!dir.isEmpty()) manifest.syncDirs.add(dir);
            } else {
                String[] cols = line.split("\t");
                if (cols.length != 4 && cols.length != 5) {
                    throw new IOException("Манифест, строка " + (i + 1) + ": ожидалось 4 или 5 полей через табуляцию");
                }
                long size;
                try {
                    size = Long.parseLong(cols[1].strip());
                } catch (NumberFormatException e) {
                    throw new IOException("Манифест, строка " + (i + 1) + ": неверный размер " + cols[1]);
                }
                Entry entry = new Entry(cols[0].strip().toLowerCase(Locale.ROOT), size, cols[2].strip(), cols[3].strip());
                manifest.entries.add(entry);
                if (cols.length == 5 && !cols[4].isBlank()) manifest.clientIds.put(entry.path(), cols[4].strip());
            }
        }
        if (manifest.version == null || manifest.version.isEmpty()) {
            throw new IOException("В манифесте нет строки version=");
        }
        manifest.filesBase = manifestUri.resolve(files.endsWith("/") ? files : files + "/");
        return manifest;
    }
}
