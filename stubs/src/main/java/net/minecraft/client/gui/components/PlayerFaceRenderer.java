// Stand-in for Minecraft's PlayerFaceRenderer: the face of a skin, then its hat layer, as a square.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.blit(skin.texture(), x, y, size, size, 8, 8, 8, 8, 64, 64);
        graphics.blit(skin.texture(), x, y, size, size, 40, 8, 8, 8, 64, 64);
    }
}
