// Stands in for Brigadier: a command line that does not parse, and where it went wrong.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /** As Brigadier words it: the message, the position and the ten characters before it. */
    @Override
    public String getMessage() {
        return super.getMessage() + " at position " + cursor + ": "
                + (cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]";
    }
}
