package ru.fenritec.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Окно установщика строится по найденным лаунчерам. */
class InstallerTest {
    private final String home = System.getProperty("user.home");

    @TempDir
    Path dir;

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    @Test
    void listsLaunchersRamAndKeepsInstallOffWithoutAFolder() throws Exception {
        Files.createDirectories(dir.resolve(".local/share/PrismLauncher/instances"));
        System.setProperty("user.home", dir.toString());
        Component window = new Installer().buildContent();
        List<Installer.Choice> rows = find(window, Installer.Choice.class);
        assertEquals(List.of("Prism Launcher", "Своя папка"), rows.stream().map(row -> row.launcher.name()).toList());
        assertEquals(6, find(window, Installer.Pill.class).size());
        assertTrue(find(window, Installer.Toggle.class).get(0).isEnabled());
        List<Installer.Button> buttons = find(window, Installer.Button.class);
        assertTrue(buttons.get(buttons.size() - 1).isEnabled());

        System.setProperty("user.home", dir.resolve("empty").toString());
        window = new Installer().buildContent();
        assertEquals(1, find(window, Installer.Choice.class).size());
        buttons = find(window, Installer.Button.class);
        assertFalse(buttons.get(buttons.size() - 1).isEnabled());
        assertFalse(find(window, Installer.Toggle.class).get(0).isEnabled());
    }
}
