// Host stand-in for Minecraft's DataComponents: the item data the mod uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Fireworks;

/**
 * Only three of the game's component types are defined here, and none are registered.
 */
public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<Fireworks> FIREWORKS = new DataComponentType<>("fireworks");

    private DataComponents() {
    }
}
