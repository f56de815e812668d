/*
 * Checks that Skins saves skin records to a file and loads them back by player name in any case.
 * It also checks that sourceFor falls back to the given name when nothing is stored, and that
 * Skins.apply replaces a profile's textures property.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinsTest {

    @Test
    void storedSkinIsReloadedAndAppliedToTheProfile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("skins.tsv");
        Skins skins = new Skins(file);
        skins.put("Steve", new Skins.Skin("Notch", "dGV4dHVyZXM=", "c2ln", 1234L));
        skins.put("Alex", new Skins.Skin("Alex", "", "", 99L));
        skins.save();

        Skins loaded = new Skins(file);
        loaded.load();
        Skins.Skin skin = loaded.get("steve");
        assertEquals(new Skins.Skin("Notch", "dGV4dHVyZXM=", "c2ln", 1234L), skin);
        assertEquals("Notch", loaded.sourceFor("STEVE"));
        // "Unknown" has no record, so sourceFor returns the name it was given.
        assertEquals("Unknown", loaded.sourceFor("Unknown"));

        GameProfile profile = new GameProfile(UUID.randomUUID(), "Steve");
        profile.getProperties().put("textures", new Property("textures", "old", "old"));
        Skins.apply(profile, skin);
        // The old textures entry is gone, and exactly one property remains: the stored value and
        // signature.
        assertEquals(List.of(new Property("textures", "dGV4dHVyZXM=", "c2ln")),
                List.copyOf(profile.getProperties().get("textures")));

        // Пустой скин (у ника нет лицензии) снимает текстуры с профиля.
        Skins.apply(profile, loaded.get("alex"));
        assertFalse(profile.getProperties().containsKey("textures"));
    }
}
