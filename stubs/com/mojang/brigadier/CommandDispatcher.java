// Stand-in for Brigadier: not the real CommandDispatcher; only what the mod uses.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Registers command trees and runs command lines against them. */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType TRAILING = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** How far a line got through the tree. */
    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor, CommandSyntaxException error) {
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parse(root, reader, source, new LinkedHashMap<>());
        if (parsed.cursor() < input.length() || parsed.node().getCommand() == null) {
            if (parsed.error() != null) {
                throw parsed.error();
            }
            reader.setCursor(parsed.cursor());
            // A line that stops at a node past the root with no command gets the
            // incorrect-argument error in this stub, while Brigadier reports an unknown command
            // whenever no command is found.
            throw (parsed.node() == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        return parsed.node().getCommand().run(new CommandContext<>(source, input, parsed.arguments()));
    }

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        if (node != root) {
            if (!reader.canRead()) {
                return new Parsed<>(node, arguments, start, null);
            }
            reader.skip();
            start = reader.getCursor();
        }
        Parsed<S> best = new Parsed<>(node, arguments, node == root ? 0 : start - 1, null);
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    if (!reader.readUnquotedString().equals(literal.getLiteral())) {
                        continue;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    childArguments.put(argument.getName(), argument.getType().parse(reader));
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw TRAILING.createWithContext(reader);
                    }
                }
            } catch (CommandSyntaxException error) {
                if (firstError == null) {
                    firstError = error;
                }
                continue;
            }
            Parsed<S> deeper = parse(child, reader, source, childArguments);
            if (deeper.cursor() > best.cursor() || deeper.cursor() == best.cursor() && best.node() == node) {
                best = deeper;
            }
            if (child instanceof LiteralCommandNode) {
                break;
            }
        }
        return best.node() == node && firstError != null ? new Parsed<>(node, arguments, best.cursor(), firstError) : best;
    }
}
