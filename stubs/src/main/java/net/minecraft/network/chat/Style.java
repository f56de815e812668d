// Stand-in for Minecraft's Style: a colour and the bold flag; unset parts come from the parent.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final Integer color;
    private final Boolean bold;

    private Style(Integer color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    /** RGB, or null when the text keeps the colour it is drawn with. */
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public Style applyFormat(ChatFormatting format) {
        return format.isColor() ? new Style(format.getColor(), bold) : new Style(color, Boolean.TRUE);
    }

    /** This style over the parent's: what this one leaves unset is taken from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold);
    }
}
