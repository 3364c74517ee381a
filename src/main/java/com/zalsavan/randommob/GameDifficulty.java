/*
 * Defines the four difficulty presets and the tuning numbers each one carries: weights for picking
 * a modifier tier, a hostile spawn chance, and multipliers for the party and loud chances. Config
 * stores only the lowercase id, and fromId maps it back to a preset regardless of case or
 * surrounding spaces.
 */
package com.zalsavan.randommob;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public enum GameDifficulty {
    /**
     * The four base tier weights in each preset sum to 100, e.g. EASY is 50+35+12+3. In CHAOS,
     * getTierWeight doubles the INSANE weight to 50, so the weights it returns total 125.
     */
    EASY("easy", 50, 35, 12, 3, 0.4D, 0.5D, 1.5D, 1.0D),
    NORMAL("normal", 25, 25, 25, 25, 0.5D, 1.0D, 1.0D, 1.0D),
    HARD("hard", 20, 35, 35, 10, 0.75D, 1.0D, 1.5D, 1.0D),
    CHAOS("chaos", 10, 25, 40, 25, 0.9D, 1.0D, 1.0D, 2.0D);

    private final String id;
    private final int easyTierWeight;
    private final int normalTierWeight;
    private final int hardTierWeight;
    private final int insaneTierWeight;
    private final double hostileSpawnChance;
    private final double partyChanceMultiplier;
    private final double loudChanceMultiplier;
    private final double insaneModifierWeightMultiplier;

    GameDifficulty(
            String id,
            int easyTierWeight,
            int normalTierWeight,
            int hardTierWeight,
            int insaneTierWeight,
            double hostileSpawnChance,
            double partyChanceMultiplier,
            double loudChanceMultiplier,
            double insaneModifierWeightMultiplier
    ) {
        this.id = id;
        this.easyTierWeight = easyTierWeight;
        this.normalTierWeight = normalTierWeight;
        this.hardTierWeight = hardTierWeight;
        this.insaneTierWeight = insaneTierWeight;
        this.hostileSpawnChance = hostileSpawnChance;
        this.partyChanceMultiplier = partyChanceMultiplier;
        this.loudChanceMultiplier = loudChanceMultiplier;
        this.insaneModifierWeightMultiplier = insaneModifierWeightMultiplier;
    }

    public String getId() {
        return id;
    }

    /**
     * Only the INSANE weight is scaled by its multiplier, rounded, and given a floor of 1. For
     * example, HARD gives 10 × 1.0 = 10 and CHAOS gives 25 × 2.0 = 50. The other tiers return
     * their base weight unchanged.
     */
    public int getTierWeight(ChaosMobMod.ModifierTier tier) {
        int base = switch (tier) {
            case EASY -> easyTierWeight;
            case NORMAL -> normalTierWeight;
            case HARD -> hardTierWeight;
            case INSANE -> insaneTierWeight;
        };
        if (tier == ChaosMobMod.ModifierTier.INSANE) {
            return Math.max(1, (int) Math.round(base * insaneModifierWeightMultiplier));
        }
        return base;
    }

    public double getHostileSpawnChance() {
        return hostileSpawnChance;
    }

    public double getPartyChanceMultiplier() {
        return partyChanceMultiplier;
    }

    public double getLoudChanceMultiplier() {
        return loudChanceMultiplier;
    }

    /**
     * The text comes from the translation key difficulty.randommob.<id>, for example
     * difficulty.randommob.chaos.
     */
    public Component getDisplayName() {
        return Component.translatable("difficulty.randommob." + id);
    }

    /**
     * Null or blank input gives empty. Otherwise the trimmed, lowercased text is compared with
     * each id, so "CHAOS" returns CHAOS and anything unmatched returns empty.
     */
    public static Optional<GameDifficulty> fromId(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String id = raw.trim().toLowerCase(Locale.ROOT);
        for (GameDifficulty difficulty : values()) {
            if (difficulty.id.equals(id)) {
                return Optional.of(difficulty);
            }
        }
        return Optional.empty();
    }
}
