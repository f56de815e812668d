// Stand-in for FML's FMLPaths: the game folder, known once the loader has set it.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private volatile Path path;

    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
    }

    public Path get() {
        if (path == null) {
            throw new IllegalStateException("FMLPaths are not loaded yet");
        }
        return path;
    }
}
