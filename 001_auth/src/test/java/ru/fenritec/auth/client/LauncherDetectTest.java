/*
 * Builds a Prism-style folder layout in a temporary directory and points FML's game directory at
 * its minecraft subfolder. The test then checks that LauncherDetect reports "prism".
 */
package ru.fenritec.auth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherDetectTest {

    @Test
    void instanceFolderOfAPrismLikeLauncherIsRecognisedByItsFiles(@TempDir Path root) throws Exception {
        // <root>/prismlauncher.cfg, <root>/instances/Fenritec/instance.cfg, игра в .../minecraft
        Path instance = Files.createDirectories(root.resolve("instances").resolve("Fenritec"));
        Path gameDir = Files.createDirectories(instance.resolve("minecraft"));
        Files.writeString(instance.resolve("instance.cfg"), "name=Fenritec\n");
        // A backup file named after another launcher sits beside the real config, and the id still
        // comes out as prism.
        Files.writeString(root.resolve("polymc.cfg.bak"), "");
        Files.writeString(root.resolve("prismlauncher.cfg"), "");
        FMLPaths.loadAbsolutePaths(gameDir);

        assertEquals("prism", LauncherDetect.id());
    }
}
