// Stand-in for brigadier's LiteralCommandNode: a registered command's root, matched by one fixed
// word; it hands back the tree it was built from.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class LiteralCommandNode<S> {
    private final LiteralArgumentBuilder<S> builder;

    public LiteralCommandNode(LiteralArgumentBuilder<S> builder) {
        this.builder = builder;
    }

    public String getLiteral() {
        return builder.getLiteral();
    }

    public LiteralArgumentBuilder<S> createBuilder() {
        return builder;
    }
}
