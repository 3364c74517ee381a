// Host stand-in for Minecraft's IntegerProperty: a numbered block state property.
package net.minecraft.world.level.block.state.properties;

public record IntegerProperty(String name) {
}
