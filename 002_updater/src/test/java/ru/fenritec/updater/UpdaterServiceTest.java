/*
 * Starts the updater the way the launcher does: launch finds the first ModLauncher service with
 * ServiceLoader, hands it an environment that answers only the game directory and launch target,
 * and calls initialize, then onLoad. The test starts one game folder first as a server, then as a
 * client.
 */
package ru.fenritec.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.TypesafeMap;
import cpw.mods.modlauncher.api.ITransformationService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Сервис модлаунчера, найденный как при запуске игры. */
class UpdaterServiceTest {
    @TempDir
    Path dir;

    private static void launch(Path game, String target) {
        IEnvironment environment = new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(TypesafeMap.Key<T> key) {
                // Keys match by identity, and any other property is an empty Optional.
                return Optional.ofNullable((T) (key == Keys.GAMEDIR.get() ? game
                        : key == Keys.LAUNCHTARGET.get() ? target : null));
            }
        };
        ITransformationService service = ServiceLoader.load(ITransformationService.class).findFirst().orElseThrow();
        service.initialize(environment);
        service.onLoad(environment, Set.of());
    }

    @Test
    void skipsServerAndUpdatesClientPublishingVersions() throws Exception {
        // These JVM-wide properties are cleared so that a value left by an earlier run cannot pass
        // or fail the server check.
        System.clearProperty("fenritec.updater.version");
        System.clearProperty("fenritec.modpack.version");
        try (PackServer pack = new PackServer("7.3")) {
            Path game = pack.game(dir);
            pack.add("sync", "mods/a.jar", "a");

            // A server launch installs nothing and publishes no version.
            launch(game, "forgeserver");
            assertFalse(Files.exists(game.resolve("mods/a.jar")));
            assertNull(System.getProperty("fenritec.updater.version"));

            launch(game, "forgeclient");
            assertTrue(Files.exists(game.resolve("mods/a.jar")));
            // The client run publishes the updater's own VERSION and the manifest's pack version,
            // 7.3.
            assertEquals(Updater.VERSION, System.getProperty("fenritec.updater.version"));
            assertEquals("7.3", System.getProperty("fenritec.modpack.version"));
        }
    }
}
