// Stand-in for brigadier's CommandSyntaxException: a command line that matches nothing, or a
// command that cannot run for this source.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
