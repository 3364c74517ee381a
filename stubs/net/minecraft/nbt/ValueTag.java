// Host stand-in for Minecraft's primitive NBT tags (byte, int, double, string, int array).
package net.minecraft.nbt;

public record ValueTag(Object value) implements Tag {
    @Override
    public Tag copy() {
        return value instanceof int[] array ? new ValueTag(array.clone()) : this;
    }
}
