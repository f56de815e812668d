// Stand-in for Minecraft's Component: text contents, a style and sibling components.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    /** Own text, then each sibling's, without styles. */
    @Override
    default String getString() {
        return getVisualOrderText().text();
    }

    /** Styled runs in reading order; a sibling's style is laid over its parent's. */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> visit(sink, Style.EMPTY);
    }

    private void visit(BiConsumer<String, Style> sink, Style parent) {
        Style style = getStyle().applyTo(parent);
        String own = getContents().text();
        if (!own.isEmpty()) {
            sink.accept(own, style);
        }
        for (Component sibling : getSiblings()) {
            sibling.visit(sink, style);
        }
    }
}
