// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: plain behaviour for the mod's calls, not the library's code.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** The command tree; runs an input by walking it one whitespace-separated word at a time. */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    /** A second root literal of the same name is merged into the first, which keeps its requirement. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        for (String token : trimmed.split("\\s+")) {
            node = step(node, token, source, arguments);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** A literal named like the token wins; otherwise the first argument child that parses it. */
    private CommandNode<S> step(CommandNode<S> node, String token, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandNode<S> literal = node.getChild(token);
        if (literal != null && literal.getType() == null) {
            if (!literal.canUse(source)) {
                throw new CommandSyntaxException(UNKNOWN);
            }
            return literal;
        }
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(source)) {
                continue;
            }
            try {
                arguments.put(child.getName(), child.getType().parse(token));
                return child;
            } catch (CommandSyntaxException e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new CommandSyntaxException(UNKNOWN);
    }
}
