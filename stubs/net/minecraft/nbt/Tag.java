// Host stand-in for Minecraft's NBT Tag: a value in a CompoundTag or ListTag.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
