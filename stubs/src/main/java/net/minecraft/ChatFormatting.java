// Stand-in for Minecraft's ChatFormatting: the colours and the bold flag the mod styles text with.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    RED(0xFF5555),
    YELLOW(0xFFFF55),
    GOLD(0xFFAA00),
    WHITE(0xFFFFFF),
    BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** RGB of a colour, null for a format such as BOLD. */
    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }
}
