// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input against it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    /** Walks literal and argument nodes for the whole input and runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = walk(root, reader, arguments, source);
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        CommandSyntaxException error = null;
        int start = reader.getCursor();
        for (CommandNode<S> child : candidates(node, reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, parsed);
                CommandNode<S> end;
                if (!reader.canRead()) {
                    if (child.getCommand() == null) throw unknown(reader);
                    end = child;
                } else {
                    if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    reader.skip();
                    end = walk(child, reader, parsed, source);
                }
                arguments.putAll(parsed);
                // Returns the first candidate whose parse reaches a command, where Brigadier
                // parses every candidate and keeps the best result.
                return end;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                reader.setCursor(start);
            }
        }
        throw error != null ? error : unknown(reader);
    }

    /** The literal child naming the next word if there is one, otherwise every argument child. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader) {
        CommandNode<S> literal = node.getChild(reader.getRemaining().split(" ", -1)[0]);
        if (literal != null && literal.isLiteral()) return List.of(literal);
        List<CommandNode<S>> result = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.isLiteral()) result.add(child);
        }
        return result;
    }

    private static CommandSyntaxException unknown(StringReader reader) {
        return reader.error("Unknown or incomplete command");
    }
}
