// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments. No language
// files are loaded here, so the text is the key followed by the arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String text() {
        if (args.length == 0) {
            return key;
        }
        return key + ": " + Arrays.stream(args)
                .map(a -> a instanceof Component c ? c.getString() : String.valueOf(a))
                .collect(Collectors.joining(", "));
    }
}
