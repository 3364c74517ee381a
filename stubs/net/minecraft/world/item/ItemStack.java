// Host stand-in for Minecraft's ItemStack: an item, a count and data components; saved to a CompoundTag.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getMaxStackSize() {
        // Minecraft reads the max stack size component, which a stack can override; here only the
        // item's value counts.
        return item.getMaxStackSize();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (this != EMPTY) components.put(type, value);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public boolean isSameItemSameComponents(ItemStack other) {
        return getItem() == other.getItem() && components.equals(other.components);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getDescription();
    }

    /** Keeps the id, the count, the custom name's text and the custom data. */
    public Tag saveOptional(RegistryAccess registries) {
        // Minecraft writes every component under a components compound, keeping the name's full
        // text; here only the name's plain string and custom data are kept, under keys of its own.
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) tag.putString("custom_name", name.getString());
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) tag.put("custom_data", data.copyTag());
        return tag;
    }

    /** Gives empty for a tag that names no registered item. */
    public static Optional<ItemStack> parse(RegistryAccess registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        Item item;
        try {
            item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(compound.getString("id")));
        } catch (RuntimeException e) {
            item = null;
        }
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, Math.max(1, compound.getInt("count")));
        if (compound.contains("custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(compound.getString("custom_name")));
        if (compound.contains("custom_data")) CustomData.set(DataComponents.CUSTOM_DATA, stack, compound.getCompound("custom_data"));
        return Optional.of(stack);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
