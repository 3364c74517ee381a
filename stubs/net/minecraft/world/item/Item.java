// Host stand-in for Minecraft's Item: an item kind with its stack size and name key.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public Component getDescription() {
        return Component.translatable("item.minecraft." + BuiltInRegistries.ITEM.getKey(this).getPath());
    }
}
