// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: plain behaviour for the mod's calls, not the library's code.
package com.mojang.brigadier.exceptions;

/** A command that could not be parsed or run; the message says why. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
