// Stand-in for Minecraft's Font: measures and wraps text with a java.awt font.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text with an 8-point java.awt sans-serif font instead of the game's glyphs. split
 * breaks only at spaces, never inside a long word, and gives every line the component's top style.
 */
public class Font {
    private final java.awt.Font regular = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final java.awt.Font bold = regular.deriveFont(java.awt.Font.BOLD);
    private final BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    /** The java.awt font a run of this style is drawn with. */
    public java.awt.Font awtFont(Style style) {
        return style.isBold() ? bold : regular;
    }

    public FontMetrics metrics(Style style) {
        return scratch.getGraphics().getFontMetrics(awtFont(style));
    }

    public int width(String text) {
        return metrics(Style.EMPTY).stringWidth(text);
    }

    public int width(FormattedText text) {
        return width(((Component) text).getVisualOrderText());
    }

    public int width(FormattedCharSequence text) {
        int[] width = {0};
        text.accept((run, style) -> width[0] += metrics(style).stringWidth(run));
        return width[0];
    }

    /** Lines of at most maxWidth, broken between words; each line keeps the text's own style. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        Component component = (Component) text;
        Style style = component.getStyle();
        StringBuilder line = new StringBuilder();
        for (String word : component.getString().split(" ")) {
            String longer = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && metrics(style).stringWidth(longer) > maxWidth) {
                lines.add(FormattedCharSequence.forward(line.toString(), style));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(longer);
            }
        }
        lines.add(FormattedCharSequence.forward(line.toString(), style));
        return lines;
    }
}
