// Stand-in for Minecraft's FormattedCharSequence: styled runs of text handed to a sink in order.
package net.minecraft.util;

import java.util.function.BiConsumer;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    void accept(BiConsumer<String, Style> sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> sink.accept(text, style);
    }

    /** The plain text of all runs. */
    default String text() {
        StringBuilder sb = new StringBuilder();
        accept((run, style) -> sb.append(run));
        return sb.toString();
    }
}
