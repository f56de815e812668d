// Stand-in for brigadier's ArgumentType: takes its text from the rest of a command line and parses it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** The part of the rest of the line that this argument takes; empty when it takes none. */
    String take(String rest);

    T parse(String text) throws CommandSyntaxException;
}
