// Stand-in for Minecraft's EditBox: a one-line text field. Typing appends at the end while the
// value is under the maximum length, Backspace removes the last character; each change reaches
// the responder. The formatter decides what is drawn; the hint shows while the value is empty.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (text, start) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    private void change(String text) {
        value = text;
        if (responder != null) {
            responder.accept(text);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength));
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    @Override
    public boolean charTyped(char typed, int modifiers) {
        if (!active || !isFocused() || Character.isISOControl(typed)) {
            return false;
        }
        if (value.length() < maxLength) {
            // Characters always go at the end here; the real EditBox inserts at the cursor,
            // replacing any selection, and filters characters that chat does not allow.
            change(value + typed);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (active && isFocused() && key == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            change(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null) {
            graphics.drawString(font, hint, x + 4, textY, 0xFF707070, false);
        } else {
            // The formatter gets the whole value with start 0, while the real EditBox passes only
            // the visible slice and its offset.
            graphics.drawString(font, formatter.apply(value, 0), x + 4, textY, 0xFFE0E0E0, true);
        }
    }
}
