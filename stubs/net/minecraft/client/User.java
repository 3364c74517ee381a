// Stand-in for Minecraft's User (host stand-in, not the game's code).
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
