/*
 * After a player sets a skin with the skin command and leaves, skins.tsv holds a line for them.
 * The next join applies textures to the profile without any new request to the Mojang stub.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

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
        // The pattern expects the lowercased player name, the source name, two base64 fields and a
        // number, all tab-separated.
        assertTrue(cached.matches("(?s).*\nsteve\tNotch\t[A-Za-z0-9+/=]+\t[A-Za-z0-9+/=]+\t\\d+\n.*"), cached);

        int requests = game.mojang.requests();
        // A one-element array lets the listener lambda store the joined player, since a lambda can
        // only capture effectively final locals.
        ServerPlayer[] joined = new ServerPlayer[1];
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class,
                event -> joined[0] = (ServerPlayer) event.getEntity());
        game.until("Steve: joined the game", "join Steve");
        assertEquals(requests, game.mojang.requests());
        assertTrue(joined[0].getGameProfile().getProperties().containsKey("textures"));
    }
}
