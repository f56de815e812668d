// Stand-in for brigadier's StringArgumentType: one word, or everything to the end of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String take(String rest) {
        int space = rest.indexOf(' ');
        // word() takes any text up to a space, whereas brigadier's word accepts only letters,
        // digits and _ - . +
        return greedy || space < 0 ? rest : rest.substring(0, space);
    }

    @Override
    public String parse(String text) {
        return text;
    }
}
