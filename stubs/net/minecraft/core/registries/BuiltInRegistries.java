// Host stand-in for Minecraft's built-in registries: the entity types and items the mod names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(null);
    public static final Registry<Item> ITEM = new Registry<>(null);

    static {
        EntityType.bootstrap();
        Items.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
