// Host stand-in for Minecraft's CustomData: a CompoundTag kept on an item.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        // Empty tags still stored; Minecraft removes the component.
        stack.set(type, new CustomData(tag.copy()));
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }
}
