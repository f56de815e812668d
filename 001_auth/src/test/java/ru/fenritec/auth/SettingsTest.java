/*
 * Settings.load reads serverId, requireUpdater and maxDevices from an existing file and leaves
 * that file exactly as written, comment included.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void existingFileIsReadAndLeftAsWritten(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("settings.properties");
        String text = "# мой комментарий\nserverId=abc\nrequireUpdater=false\nmaxDevices=3\n";
        Files.writeString(file, text);
        Settings settings = Settings.load(file);
        assertEquals("abc", settings.serverId);
        assertFalse(settings.requireUpdater);
        assertEquals(3, settings.maxDevices);
        // Comparing the whole text also shows that no default keys were appended to the file.
        assertEquals(text, Files.readString(file));
    }
}
