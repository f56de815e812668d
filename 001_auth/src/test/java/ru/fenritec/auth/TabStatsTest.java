package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.util.FormattedCharSequence;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fenritec.auth.client.TabHud;

class TabStatsTest {

    @Test
    void statsReachTheClientEveryTwentyTicks(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        game.run("tick 19");
        assertFalse(TabHud.active());
        game.run("tick 1");
        assertTrue(TabHud.active());

        // Что рисует TAB, когда загрузчик вплёл миксин.
        List<String> texts = new ArrayList<>();
        TabHud.render(new GuiGraphics(new BufferedImage(480, 270, BufferedImage.TYPE_INT_ARGB)) {
            @Override
            public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                texts.add(text.text());
                return super.drawString(font, text, x, y, color, shadow);
            }
        }, 480, new PlayerTabOverlay(Minecraft.getInstance()));
        assertTrue(texts.contains("Steve") && texts.contains("● 1/20 онлайн    TPS 20.0"), texts.toString());
    }
}
