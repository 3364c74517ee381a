// Host stand-in for Minecraft's Attribute: a named numeric trait.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name) {
}
