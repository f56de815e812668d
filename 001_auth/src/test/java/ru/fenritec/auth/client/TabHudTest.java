/*
 * Checks TabHud rendering against a GuiGraphics that records drawn text. With stats set, TabHud
 * draws a name and ping pair per listed player, with spectators last, then the online and TPS
 * line. After the client joins on a new connection, the old stats count as inactive and nothing is
 * drawn.
 */
package ru.fenritec.auth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class TabHudTest {

    /** Keeps the text of every string drawn, shadows left out. */
    private static final class Recording extends GuiGraphics {
        final List<String> texts = new ArrayList<>();

        Recording() {
            super(new BufferedImage(480, 270, BufferedImage.TYPE_INT_ARGB));
        }

        @Override
        public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
            texts.add(text.text());
            return super.drawString(font, text, x, y, color, shadow);
        }
    }

    /**
     * Announces the given players on a fresh connection in one player-info packet and makes the
     * first name the local player. Ping starts at 20 and grows by 100 per position, and the name
     * Zed joins as a spectator.
     */
    private static ClientPacketListener join(Minecraft mc, String... names) {
        ClientPacketListener connection = new ClientPacketListener(new Connection(new InetSocketAddress("127.0.0.1", 25565)));
        List<ClientboundPlayerInfoUpdatePacket.Entry> entries = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            GameProfile profile = new GameProfile(UUID.randomUUID(), names[i]);
            // Trace of the ping values: Steve at index 0 gets 20, Zed 120, alice 220 and Bob 320,
            // as the expected strings show.
            entries.add(new ClientboundPlayerInfoUpdatePacket.Entry(profile.getId(), profile, 20 + 100 * i,
                    names[i].equals("Zed") ? GameType.SPECTATOR : GameType.SURVIVAL));
        }
        connection.handlePlayerInfoUpdate(new ClientboundPlayerInfoUpdatePacket(entries));
        // Each call replaces the local player and its connection; the test relies on this to make
        // stats set before a later call stale.
        mc.player = new LocalPlayer(entries.get(0).profile(), connection);
        return connection;
    }

    @Test
    void rendersARowPerListedPlayerAndTheStatsLineOfThisConnection() {
        Minecraft mc = new Minecraft(new File("."), new User("Steve"));
        // LauncherIcons is cleared so that no launcher entries left from earlier state change the
        // drawn rows.
        LauncherIcons.clear();
        join(mc, "Steve", "Zed", "alice", "Bob");
        PlayerTabOverlay overlay = new PlayerTabOverlay(mc);

        // TPS 19.46 is shown rounded to one decimal as 19.5, and 4 and 20 appear as 4/20 online.
        TabHud.update(19.46f, 12.5f, 4, 20);
        assertTrue(TabHud.active());
        Recording g = new Recording();
        TabHud.render(g, 480, overlay);
        // Спектатор в конце, остальные по нику без учёта регистра; у каждого ряда пинг.
        assertEquals(List.of("alice", "220 мс", "Bob", "320 мс", "Steve", "20 мс", "Zed", "120 мс",
                "● 4/20 онлайн    TPS 19.5"), g.texts.stream().distinct().toList());

        // Статистика прежнего подключения после переподключения не рисуется.
        join(mc, "Steve");
        assertFalse(TabHud.active());
        Recording stale = new Recording();
        TabHud.render(stale, 480, overlay);
        // Nothing at all is drawn, not even the player rows.
        assertTrue(stale.texts.isEmpty());
    }
}
