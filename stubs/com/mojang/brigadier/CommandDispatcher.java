// Stands in for Brigadier: holds the registered command trees and runs a command line through them.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** The line without its leading slash, as Brigadier takes it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> values = new HashMap<>();
        Command<S> command = parse(roots, new StringReader(input), values);
        return command.run(new CommandContext<>(source, values));
    }

    /**
     * The first node, in the order added, whose branch reads the whole rest of the line gives the
     * command; if none does, the error that got furthest into the line (the later on a tie) is reported.
     */
    private Command<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, Map<String, Object> values)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException furthest = new CommandSyntaxException("Incorrect argument for command", reader.getString(), start);
        for (ArgumentBuilder<S, ?> node : nodes) {
            reader.setCursor(start);
            Map<String, Object> read = new HashMap<>(values);
            try {
                node.parse(reader, read);
                Command<S> command;
                if (!reader.canRead()) {
                    command = node.getCommand();
                    if (command == null) {
                        throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
                    }
                } else if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                } else {
                    reader.skip();
                    command = parse(node.getArguments(), reader, read);
                }
                values.putAll(read);
                return command;
            } catch (CommandSyntaxException e) {
                if (e.getCursor() >= furthest.getCursor()) {
                    furthest = e;
                }
            }
        }
        throw furthest;
    }
}
