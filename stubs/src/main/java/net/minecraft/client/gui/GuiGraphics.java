// Stand-in for Minecraft's GuiGraphics: draws onto a java.awt image that the host can save as PNG.
// Textures are read from the classpath at assets/<namespace>/<path>; a missing one is drawn as a
// magenta and black check.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new ConcurrentHashMap<>();

    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage image() {
        return image;
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Only the pose's translation is applied here, rounded to whole pixels, so pushing a scale or
     * rotation onto the pose changes nothing drawn; the real GuiGraphics transforms every draw by
     * the full pose matrix.
     */
    private int dx() {
        return Math.round(pose.translationX());
    }

    private int dy() {
        return Math.round(pose.translationY());
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2) + dx(), Math.min(y1, y2) + dy(), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** The region (u, v, uWidth, vHeight) of a texture of textureWidth x textureHeight, scaled into (x, y, width, height). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage source = TEXTURES.computeIfAbsent(texture, GuiGraphics::load);
        float sx = source.getWidth() / (float) textureWidth;
        float sy = source.getHeight() / (float) textureHeight;
        g.drawImage(source, x + dx(), y + dy(), x + dx() + width, y + dy() + height,
                Math.round(u * sx), Math.round(v * sy), Math.round((u + uWidth) * sx), Math.round((v + vHeight) * sy), null);
    }

    private static BufferedImage load(ResourceLocation texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = GuiGraphics.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                return ImageIO.read(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + path, e);
        }
        BufferedImage missing = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        missing.setRGB(0, 0, 0xFFF800F8);
        missing.setRGB(1, 1, 0xFFF800F8);
        missing.setRGB(1, 0, 0xFF000000);
        missing.setRGB(0, 1, 0xFF000000);
        return missing;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    /** Draws the runs left to right; a run's style colour replaces the given one. Returns the end x. */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        // A colour given without alpha is drawn opaque.
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (shadow) {
            draw(font, text, x + 1, y + 1, argb, true);
        }
        return draw(font, text, x, y, argb, false);
    }

    private int draw(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        int[] pen = {x + dx()};
        text.accept((run, style) -> {
            int rgb = style.getColor() != null ? style.getColor() : argb & 0xFFFFFF;
            if (shadow) {
                rgb = (rgb & 0xFCFCFC) >> 2;
            }
            g.setColor(new Color((argb & 0xFF000000) | rgb, true));
            g.setFont(font.awtFont(style));
            g.drawString(run, pen[0], y + dy() + font.metrics(style).getAscent());
            pen[0] += font.metrics(style).stringWidth(run);
        });
        return pen[0] - dx();
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getVisualOrderText(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }
}
