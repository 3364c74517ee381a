// Host stand-in for Minecraft's DataComponentType: a named slot of item data.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
