// Host stand-in for Minecraft's Items: the items the mod names, plus air.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item GOLD_NUGGET = register("gold_nugget", 64);
    public static final Item FIREWORK_ROCKET = register("firework_rocket", 64);
    public static final Item LEATHER_HELMET = register("leather_helmet", 1);
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", 1);
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", 1);
    public static final Item LEATHER_BOOTS = register("leather_boots", 1);
    public static final Item DIAMOND_HELMET = register("diamond_helmet", 1);
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", 1);
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", 1);
    public static final Item DIAMOND_BOOTS = register("diamond_boots", 1);

    private Items() {
    }

    public static void bootstrap() {
    }

    /**
     * Items here are built from a stack size alone, while Minecraft builds each one from
     * Item.Properties.
     */
    private static Item register(String path, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), new Item(maxStackSize));
    }
}
