// Stand-in for Brigadier's CommandSyntaxException (host stand-in, not the library's code).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, -1);
    }

    // cursor: position in the typed line where the problem was found, or -1.
    public CommandSyntaxException(String message, int cursor) {
        super(message, null, false, false);
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }
}
