// Stand-in for brigadier's CommandDispatcher: keeps the registered trees and runs a command line
// (without the leading slash). Literals are tried before arguments; a node whose requirement
// refuses the source does not match.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralCommandNode<S>> roots = new ArrayList<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = new LiteralCommandNode<>(command);
        // A second tree with the same literal replaces the first here, whereas brigadier merges it
        // into the existing node's children.
        roots.removeIf(root -> root.getLiteral().equals(node.getLiteral()));
        roots.add(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        for (LiteralCommandNode<S> root : roots) {
            Integer result = run(root.createBuilder(), input, source, new HashMap<>());
            if (result != null) {
                return result;
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command: " + input);
    }

    /** Null when this node and its children do not match the rest of the line. */
    private Integer run(ArgumentBuilder<S, ?> node, String rest, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!node.getRequirement().test(source)) {
            return null;
        }
        String taken;
        if (node instanceof LiteralArgumentBuilder<?> literal) {
            taken = literal.getLiteral();
            if (!rest.equals(taken) && !rest.startsWith(taken + " ")) {
                return null;
            }
        } else {
            RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) node;
            taken = argument.getType().take(rest);
            if (taken.isEmpty()) {
                return null;
            }
            arguments.put(argument.getName(), argument.getType().parse(taken));
        }
        if (taken.length() == rest.length()) {
            return node.getCommand() == null ? null : node.getCommand().run(new CommandContext<>(source, arguments));
        }
        String after = rest.substring(taken.length() + 1);
        List<ArgumentBuilder<S, ?>> children = new ArrayList<>(node.getChildren());
        children.sort(Comparator.comparing(child -> child instanceof LiteralArgumentBuilder ? 0 : 1));
        for (ArgumentBuilder<S, ?> child : children) {
            Integer result = run(child, after, source, new HashMap<>(arguments));
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
