// Stand-in for Brigadier's CommandDispatcher (host stand-in, not the library's code).
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Walks the registered builder tree over a typed line (no leading slash). Words are separated by
 * one space; nodes whose {@code requires} fails for the source are invisible to it.
 */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** A second registration of the same name replaces the first. */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        // Brigadier's register builds a LiteralCommandNode, returns that node and merges a
        // repeated name's children into the existing one; this stub returns the builder and keeps
        // only the newest.
        roots.put(command.getLiteral(), command);
        return command;
    }

    /** Parses the line and runs the command it ends on; a line that ends on a node without one is incomplete. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(roots.values(), new StringReader(input), source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> walk(Collection<? extends ArgumentBuilder<S, ?>> children, StringReader reader,
                                       S source, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (ArgumentBuilder<S, ?> child : literalsFirst(children)) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> tried = new HashMap<>(arguments);
            try {
                if (!consume(child, reader, tried)) {
                    continue;
                }
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw new CommandSyntaxException("Unexpected '" + reader.peek() + "' at position "
                                + reader.getCursor() + " in: " + reader.getString(), reader.getCursor());
                    }
                    reader.skip();
                    child = walk(child.getArguments(), reader, source, tried);
                }
                arguments.putAll(tried);
                return child;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) {
                    best = e;
                }
            }
        }
        if (best != null) {
            throw best;
        }
        String rest = reader.getString().substring(start);
        throw new CommandSyntaxException(start == 0 ? "Unknown command: " + rest.split(" ", 2)[0]
                : "Incorrect argument '" + rest + "' at position " + start + " in: " + reader.getString(), start);
    }

    /** Reads the node's word; false when a literal does not match, an exception when an argument cannot parse. */
    private static <S> boolean consume(ArgumentBuilder<S, ?> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (node instanceof LiteralArgumentBuilder<?> literal) {
            String word = reader.getRemaining().split(" ", 2)[0];
            if (!word.equals(literal.getLiteral())) {
                return false;
            }
            reader.setCursor(reader.getCursor() + word.length());
        } else if (node instanceof RequiredArgumentBuilder<?, ?> argument) {
            arguments.put(argument.getName(), argument.getType().parse(reader));
        }
        return true;
    }

    /** Completions for the last (partly typed) word of the line, filtered by what is typed of it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        collect(roots.values(), input, 0, source, new HashMap<>(), parts);
        return CompletableFuture.allOf(parts.toArray(CompletableFuture[]::new)).thenApply(done -> {
            Map<String, Suggestion> merged = new LinkedHashMap<>();
            for (CompletableFuture<Suggestions> part : parts) {
                for (Suggestion s : part.join().getList()) {
                    String typed = input.substring(Math.min(s.start(), input.length())).toLowerCase(Locale.ROOT);
                    if (s.text().toLowerCase(Locale.ROOT).startsWith(typed)) {
                        merged.putIfAbsent(s.text(), s);
                    }
                }
            }
            List<Suggestion> list = new ArrayList<>(merged.values());
            // Sorted case-sensitively by text, while Brigadier's Suggestions sort ignores case.
            list.sort(Comparator.comparing(Suggestion::text));
            return new Suggestions(list);
        });
    }

    private void collect(Collection<? extends ArgumentBuilder<S, ?>> children, String input, int start, S source,
                         Map<String, Object> arguments, List<CompletableFuture<Suggestions>> out) {
        for (ArgumentBuilder<S, ?> child : literalsFirst(children)) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> tried = new HashMap<>(arguments);
            boolean parsed;
            try {
                parsed = consume(child, reader, tried);
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            boolean lastWord = !parsed || !reader.canRead();
            if (parsed && reader.canRead() && reader.peek() == ' ') {
                collect(child.getArguments(), input, reader.getCursor() + 1, source, tried, out);
            } else if (lastWord && child instanceof LiteralArgumentBuilder<?> literal) {
                out.add(new SuggestionsBuilder(input, start).suggest(literal.getLiteral()).buildFuture());
            } else if (lastWord && child instanceof RequiredArgumentBuilder<?, ?> argument
                    && argument.getSuggestionsProvider() != null) {
                @SuppressWarnings("unchecked")
                SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                try {
                    out.add(provider.getSuggestions(
                            new CommandContext<>(source, arguments), new SuggestionsBuilder(input, start)));
                } catch (CommandSyntaxException e) {
                    // A provider that cannot suggest here adds nothing.
                }
            }
        }
    }

    private static <S> List<ArgumentBuilder<S, ?>> literalsFirst(Collection<? extends ArgumentBuilder<S, ?>> nodes) {
        List<ArgumentBuilder<S, ?>> ordered = new ArrayList<>(nodes);
        ordered.sort(Comparator.comparingInt(n -> n instanceof LiteralArgumentBuilder ? 0 : 1));
        return ordered;
    }
}
