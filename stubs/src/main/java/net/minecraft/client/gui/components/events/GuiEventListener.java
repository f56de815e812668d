// Stand-in for Minecraft's GuiEventListener: something on a screen that takes keys, typed
// characters and the focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean keyPressed(int key, int scancode, int modifiers) {
        return false;
    }

    default boolean charTyped(char typed, int modifiers) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
