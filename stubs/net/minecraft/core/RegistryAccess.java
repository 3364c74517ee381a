// Host stand-in for Minecraft's RegistryAccess: handed to item saving and parsing.
package net.minecraft.core;

public class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();
}
