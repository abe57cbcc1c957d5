// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType: plain behaviour for the mod's calls, not the library's code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Turns one whitespace-separated token of a command into a value. */
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
