// Stand-in for Minecraft's PlayerTabOverlay: the plain player list drawn while TAB is held.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

public class PlayerTabOverlay {
    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * The real overlay uses the player's display name or team-decorated name; this stub always
     * shows the plain profile name.
     */
    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().getName());
    }

    /**
     * The scoreboard and objective are ignored: one centred column of names is drawn, without the
     * real overlay's heads, latency, columns or scores.
     */
    public void render(GuiGraphics graphics, int screenWidth, Scoreboard scoreboard, Objective objective) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) {
            return;
        }
        int y = 10;
        for (PlayerInfo info : connection.getListedOnlinePlayers()) {
            Component name = getNameForDisplay(info);
            int width = minecraft.font.width(name);
            graphics.fill(screenWidth / 2 - width / 2 - 2, y - 1, screenWidth / 2 + width / 2 + 2, y + 9, 0x80000000);
            graphics.drawCenteredString(minecraft.font, name, screenWidth / 2, y, 0xFFFFFFFF);
            y += 10;
        }
    }
}
