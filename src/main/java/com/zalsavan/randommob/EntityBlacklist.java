/*
 * Keeps the in-memory set of entity ids that random spawning must skip, mirrored to
 * Config.ENTITY_BLACKLIST. reloadFromConfig replaces the set from the stored list. add and remove
 * edit it and then call persist, which writes it back sorted. Candidate types come from the entity
 * registry filtered by isSpawnableLivingType, with the blacklist applied on top, so
 * getSpawnableTypes and countAllowed follow the current set. add refuses any change that would
 * leave no allowed type.
 */
package com.zalsavan.randommob;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class EntityBlacklist {
    public enum AddResult {
        SUCCESS,
        ALREADY,
        INVALID,
        LAST_MOB
    }

    public enum RemoveResult {
        SUCCESS,
        NOT_FOUND
    }

    /**
     * MISC-category types are rejected unless they appear in this set, which admits the two
     * golems.
     */
    private static final Set<ResourceLocation> MISC_LIVING = Set.of(
            ResourceLocation.withDefaultNamespace("iron_golem"),
            ResourceLocation.withDefaultNamespace("snow_golem")
    );

    /**
     * A LinkedHashSet keeps insertion order in memory, but persist sorts anyway, so the saved
     * order does not depend on it.
     */
    private static final LinkedHashSet<ResourceLocation> blacklisted = new LinkedHashSet<>();

    private EntityBlacklist() {
    }

    static void reloadFromConfig() {
        // Clearing first makes entries removed from the file disappear from the cache too.
        blacklisted.clear();
        for (String entry : Config.ENTITY_BLACKLIST.get()) {
            blacklisted.add(ResourceLocation.parse(entry));
        }
    }

    public static Set<ResourceLocation> getBlacklisted() {
        // Returns an unmodifiable copy, so callers cannot edit the cache, and later add or remove
        // calls do not change a set already handed out.
        return Set.copyOf(blacklisted);
    }

    public static boolean isBlacklisted(ResourceLocation id) {
        return blacklisted.contains(id);
    }

    /**
     * Rejects unregistered types, the player (matched by type or by any id whose path is
     * "player"), types that cannot be summoned, and MISC types other than the golems. Every other
     * category is accepted.
     */
    public static boolean isSpawnableLivingType(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) {
            return false;
        }
        if (type == EntityType.PLAYER || "player".equals(id.getPath())) {
            return false;
        }
        if (!type.canSummon()) {
            return false;
        }
        MobCategory category = type.getCategory();
        if (category == MobCategory.MISC) {
            return MISC_LIVING.contains(id);
        }
        return true;
    }

    public static List<ResourceLocation> getRestoredMiscLivingIds() {
        return MISC_LIVING.stream().sorted().toList();
    }

    public static List<EntityType<?>> getBaseSpawnableTypes() {
        return BuiltInRegistries.ENTITY_TYPE.stream()
                .filter(EntityBlacklist::isSpawnableLivingType)
                .toList();
    }

    public static List<EntityType<?>> getSpawnableTypes() {
        return getBaseSpawnableTypes().stream()
                .filter(type -> !isBlacklisted(BuiltInRegistries.ENTITY_TYPE.getKey(type)))
                .toList();
    }

    public static long countAllowed() {
        return getBaseSpawnableTypes().stream()
                .filter(type -> !isBlacklisted(BuiltInRegistries.ENTITY_TYPE.getKey(type)))
                .count();
    }

    public static Optional<ResourceLocation> parseEntityId(String rawInput) {
        if (rawInput == null) {
            return Optional.empty();
        }
        // Trimmed input without a colon goes into the minecraft namespace, so "zombie" and "
        // minecraft:zombie " both give minecraft:zombie.
        String input = rawInput.trim();
        if (input.isEmpty()) {
            return Optional.empty();
        }
        try {
            ResourceLocation id = input.contains(":")
                    ? ResourceLocation.parse(input)
                    : ResourceLocation.fromNamespaceAndPath("minecraft", input);
            if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                // The player is let through here even though it is not spawnable. add then returns
                // ALREADY for it while it is blacklisted, and INVALID otherwise.
                if (!isSpawnableLivingType(type) && type != EntityType.PLAYER) {
                    return Optional.empty();
                }
                return Optional.of(id);
            }
        } catch (Exception ignored) {
        }
        // Reached for unregistered ids and for malformed text whose parse exception was swallowed
        // above.
        return Optional.empty();
    }

    public static AddResult add(ResourceLocation id) {
        if (isBlacklisted(id)) {
            return AddResult.ALREADY;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        if (!isSpawnableLivingType(type)) {
            return AddResult.INVALID;
        }
        // Counts the types that would stay allowed if id were added: base spawnable types minus
        // the current blacklist and minus id itself. With two allowed types, adding one leaves 1
        // and succeeds. With one left, adding it leaves 0 and returns LAST_MOB.
        long allowedAfter = getBaseSpawnableTypes().stream()
                .filter(t -> {
                    ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(t);
                    return !isBlacklisted(key) && !key.equals(id);
                })
                .count();
        if (allowedAfter < 1) {
            return AddResult.LAST_MOB;
        }
        // The set changes only after every check passes, and persist follows at once so the config
        // value matches.
        blacklisted.add(id);
        persist();
        return AddResult.SUCCESS;
    }

    public static RemoveResult remove(ResourceLocation id) {
        if (!isBlacklisted(id)) {
            return RemoveResult.NOT_FOUND;
        }
        blacklisted.remove(id);
        persist();
        return RemoveResult.SUCCESS;
    }

    /**
     * Sorting the strings gives a stable file order. A fresh ArrayList is built and handed to the
     * config value.
     */
    private static void persist() {
        List<String> entries = blacklisted.stream()
                .map(ResourceLocation::toString)
                .sorted()
                .collect(Collectors.toCollection(ArrayList::new));
        Config.ENTITY_BLACKLIST.set(entries);
        if (Config.SPEC.isLoaded()) {
            Config.SPEC.save();
        }
    }
}
