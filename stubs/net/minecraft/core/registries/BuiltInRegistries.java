// Host stand-in for Minecraft's built-in registries: the entity types and items the mod names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        EntityType.bootstrap();
        Items.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
