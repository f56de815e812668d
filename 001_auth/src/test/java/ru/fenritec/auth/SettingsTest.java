package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void firstLoadWritesAFreshServerIdThatLaterLoadsKeep(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config").resolve("settings.properties");
        Settings first = Settings.load(file);
        assertTrue(first.serverId.matches("[0-9a-f]{24}"), first.serverId);
        assertTrue(first.requireUpdater);
        assertEquals(1, first.maxDevices);
        assertEquals(5, first.maxLoginAttempts);
        assertEquals(6, first.minPasswordLength);
        assertTrue(Files.readString(file).contains("serverId=" + first.serverId));

        assertEquals(first.serverId, Settings.load(file).serverId);
        assertNotEquals(first.serverId, Settings.load(dir.resolve("other.properties")).serverId);
    }

    @Test
    void existingFileIsReadAndLeftAsWritten(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("settings.properties");
        String text = "# мой комментарий\nserverId=abc\nrequireUpdater=false\nmaxDevices=3\n";
        Files.writeString(file, text);
        Settings settings = Settings.load(file);
        assertEquals("abc", settings.serverId);
        assertFalse(settings.requireUpdater);
        assertEquals(3, settings.maxDevices);
        assertEquals(text, Files.readString(file));
    }
}
