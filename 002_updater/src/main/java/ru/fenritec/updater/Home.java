package ru.fenritec.updater;

import java.nio.file.Path;

/** Папка апдейтера внутри папки игры: config/fenritec/updater. */
final class Home {
    private Home() {}

    static Path of(Path gameDir) {
        return gameDir.resolve("config").resolve("fenritec").resolve("updater");
    }
}
