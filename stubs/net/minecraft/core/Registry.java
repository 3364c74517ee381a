// Host stand-in for Minecraft's registries: ids to values, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    /**
     * Minecraft rejects a duplicate id, but this stub silently replaces the value.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** Unknown ids give null. */
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public Stream<T> stream() {
        return byId.values().stream();
    }

    public Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        List<T> values = List.copyOf(byId.values());
        return values.isEmpty() ? Optional.empty() : Optional.of(new Holder.Reference<>(values.get(random.nextInt(values.size()))));
    }
}
