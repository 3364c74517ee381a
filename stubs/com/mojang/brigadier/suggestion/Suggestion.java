// Stand-in for Brigadier's Suggestion (host stand-in, not the library's code).
package com.mojang.brigadier.suggestion;

/** A completion text that replaces the typed line from {@code start} on. */
public record Suggestion(int start, String text) {
}
