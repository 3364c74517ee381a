// Stand-in for Minecraft's Component (host stand-in, not the game's code).
package net.minecraft.network.chat;

public interface Component {
    /** The plain text: translation keys resolved through the en_us lang files, siblings appended. */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
