/*
 * Declares the mod's config schema with NeoForge's ModConfigSpec builder and exposes typed getters
 * and setters over it. Every value is defined on the shared BUILDER, and SPEC is built from it
 * after the last definition. Setters change the in-memory value and write the file only once the
 * spec has been loaded. When the loader fires a config event for this spec, reload rebuilds the
 * blacklist cache in EntityBlacklist and then calls ChaosMobMod.applyConfig.
 */
package com.zalsavan.randommob;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue DEFAULT_SPAWN_SECONDS = BUILDER
            .comment("Default seconds between random mob spawns")
            .defineInRange("defaultSpawnSeconds", 30, 5, 600);

    public static final ModConfigSpec.BooleanValue ENABLE_SPAWN_CHAT = BUILDER
            .comment("Broadcast a chat message when a mob spawns")
            .define("enableSpawnChat", true);

    public static final ModConfigSpec.BooleanValue SHOW_WELCOME_MESSAGE = BUILDER
            .comment("Show a welcome hint when players join")
            .define("showWelcomeMessage", true);

    public static final ModConfigSpec.IntValue PARTY_CHANCE_PERCENT = BUILDER
            .comment("Chance (0-100) for a party modifier on each spawn roll")
            .defineInRange("partyChancePercent", 1, 0, 100);

    public static final ModConfigSpec.IntValue LOUD_CHANCE_PERCENT = BUILDER
            .comment("Chance (0-100) for the loud modifier on each spawn roll")
            .defineInRange("loudChancePercent", 5, 0, 100);

    public static final ModConfigSpec.ConfigValue<String> DEFAULT_DIFFICULTY = BUILDER
            .comment("Default difficulty: easy, normal, hard, chaos")
            .define("defaultDifficulty", "normal");

    /**
     * The default list holds only the player id. The supplier gives the element used when a new
     * entry is created, and each element must pass validateEntityName.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST = BUILDER
            .comment("Entity ids that must never be spawned (e.g. minecraft:wither)")
            .defineListAllowEmpty(
                    "entityBlacklist",
                    List.of("minecraft:player"),
                    () -> "minecraft:zombie",
                    Config::validateEntityName
            );

    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Accepts an entry only if it is a String that parses as a resource location and names a
     * registered entity type. Parse failures are caught and reported as invalid rather than
     * thrown, so "minecraft:zombie" passes while "not an id!" or a number fails.
     */
    private static boolean validateEntityName(Object obj) {
        if (obj instanceof String name) {
            try {
                ResourceLocation id = ResourceLocation.parse(name);
                return BuiltInRegistries.ENTITY_TYPE.containsKey(id);
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    static void reload() {
        EntityBlacklist.reloadFromConfig();
        ChaosMobMod.applyConfig();
    }

    /**
     * The value is set in memory first. The save is skipped while the spec is not loaded, so a
     * call made before loading changes only memory.
     */
    public static void setSpawnIntervalSeconds(int seconds) {
        DEFAULT_SPAWN_SECONDS.set(seconds);
        if (SPEC.isLoaded()) {
            SPEC.save();
        }
    }

    public static void setSpawnChatEnabled(boolean enabled) {
        ENABLE_SPAWN_CHAT.set(enabled);
        if (SPEC.isLoaded()) {
            SPEC.save();
        }
    }

    /**
     * Unknown stored text falls back to NORMAL. For example, " Hard " matches HARD after fromId
     * trims and lowercases it, while "extreme" yields NORMAL.
     */
    public static GameDifficulty getDifficulty() {
        return GameDifficulty.fromId(DEFAULT_DIFFICULTY.get()).orElse(GameDifficulty.NORMAL);
    }

    public static void setDifficulty(GameDifficulty difficulty) {
        DEFAULT_DIFFICULTY.set(difficulty.getId());
        if (SPEC.isLoaded()) {
            SPEC.save();
        }
    }

    public static boolean isEntityBlacklisted(ResourceLocation id) {
        return EntityBlacklist.isBlacklisted(id);
    }

    /**
     * This handler fires for each of the mod's config files, so the identity check limits the
     * reload to this spec.
     */
    static void onLoad(ModConfigEvent event) {
        if (event.getConfig().getSpec() == SPEC) {
            reload();
        }
    }
}
