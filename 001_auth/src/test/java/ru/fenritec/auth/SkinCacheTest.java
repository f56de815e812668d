package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinCacheTest {

    @Test
    void aRejoinWithinSixHoursTakesTheSkinFromTheCache(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        game.until("установлен", "cmd Steve skin Notch");
        game.run("leave Steve");
        String cached = Files.readString(game.server.resolve("config/fenritec/auth/skins.tsv"));
        assertTrue(cached.matches("(?s).*\nsteve\tNotch\t[A-Za-z0-9+/=]+\t[A-Za-z0-9+/=]+\t\\d+\n.*"), cached);

        int requests = game.mojang.requests();
        game.until("Steve: joined the game", "join Steve");
        assertEquals(requests, game.mojang.requests());
        assertTrue(Minecraft.getInstance().player.getGameProfile().getProperties().containsKey("textures"));
    }
}
