/*
 * Checks the rules behind the rounds with fixed random seeds: the blacklist queries, the tier
 * weights per difficulty, the party and loud bands of a modifier roll, and the hostile, passive
 * and boss spawn pools. Private rules of ChaosMobMod are reached through call, which finds them by
 * name with reflection, and difficulty changes the configured difficulty before a test samples.
 */
package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.zalsavan.randommob.ChaosMobMod.GameModifier;
import com.zalsavan.randommob.ChaosMobMod.ModifierTier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** The rules the rounds rest on, and the public queries (job 28). */
class RulesTest extends ModTestSupport {
    /** Calls a private rule of ChaosMobMod (static ones ignore the instance). */
    static Object call(String name, Object... args) throws Exception {
        // Uses the first declared method with this name; an exception thrown inside it arrives
        // wrapped in InvocationTargetException.
        for (Method m : ChaosMobMod.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(new ChaosMobMod(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void difficulty(String id) {
        // Followed by reload so that getCurrentDifficulty answers from the new id, as the later
        // checks expect.
        Config.DEFAULT_DIFFICULTY.set(id);
        Config.reload();
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    /** Job 28: the public queries answer from the registries and the blacklist. */
    @Test
    void publicQueries() {
        assertEquals(8, EntityBlacklist.countAllowed());
        assertEquals(Set.of(EntityType.ZOMBIE, EntityType.WARDEN, EntityType.WITHER, EntityType.ENDER_DRAGON, EntityType.BEE,
                EntityType.CHICKEN, EntityType.IRON_GOLEM, EntityType.SNOW_GOLEM), Set.copyOf(EntityBlacklist.getSpawnableTypes()));
        assertEquals(List.of(id("iron_golem"), id("snow_golem")), EntityBlacklist.getRestoredMiscLivingIds());
        assertEquals(Set.of(id("player")), EntityBlacklist.getBlacklisted());
        assertTrue(Config.isEntityBlacklisted(id("player")));
        assertFalse(Config.isEntityBlacklisted(id("bee")));
        // parseEntityId trims and accepts ids with or without the namespace; each bad input below,
        // null included, gives an empty Optional rather than an exception.
        assertEquals(Optional.of(id("bee")), EntityBlacklist.parseEntityId(" bee "));
        assertEquals(Optional.of(id("player")), EntityBlacklist.parseEntityId("minecraft:player"));
        for (String bad : new String[]{null, " ", "item", "minecraft:unicorn", "Bad Id"}) {
            assertEquals(Optional.empty(), EntityBlacklist.parseEntityId(bad), bad);
        }
        run("/blacklist add chicken");
        assertEquals(7, EntityBlacklist.countAllowed());
        assertFalse(EntityBlacklist.getSpawnableTypes().contains(EntityType.CHICKEN));
        assertEquals(GameDifficulty.NORMAL, ChaosMobMod.getCurrentDifficulty());
    }

    /** Tier weights (only INSANE scaled, by CHAOS), the tier pick following them, and fromId. */
    @Test
    void difficultyWeightsAndFromId() throws Exception {
        // Rows follow GameDifficulty ordinals and columns follow ModifierTier ordinals; each row
        // sums to 100 except the last, which sums to 125.
        int[][] weights = {{50, 35, 12, 3}, {25, 25, 25, 25}, {20, 35, 35, 10}, {10, 25, 40, 50}};
        for (GameDifficulty d : GameDifficulty.values()) {
            for (ModifierTier t : ModifierTier.values()) {
                assertEquals(weights[d.ordinal()][t.ordinal()], d.getTierWeight(t), d + " " + t);
            }
        }
        seed(1);
        Map<ModifierTier, Integer> tiers = new EnumMap<>(ModifierTier.class);
        // CHAOS weights sum to 125, so 12500 picks give 100 per weight point: 10, 25, 40 and 50
        // become 1000, 2500, 4000 and 5000, each within 250, and no pick is the party or loud
        // modifier.
        for (int i = 0; i < 12500; i++) {
            GameModifier m = (GameModifier) call("pickModifierByDifficulty", GameDifficulty.CHAOS);
            assertTrue(m != GameModifier.INSANE_PARTY && m != GameModifier.HARD_LOUD);
            tiers.merge(m.tier, 1, Integer::sum);
        }
        int[] expected = {1000, 2500, 4000, 5000};
        for (ModifierTier t : ModifierTier.values()) {
            assertEquals(expected[t.ordinal()], tiers.get(t), 250, t.name());
        }
        assertEquals(Optional.of(GameDifficulty.HARD), GameDifficulty.fromId(" Hard "));
        assertEquals(Optional.of(GameDifficulty.CHAOS), GameDifficulty.fromId("CHAOS"));
        for (String bad : new String[]{null, "", "  ", "nightmare"}) {
            assertEquals(Optional.empty(), GameDifficulty.fromId(bad));
        }
        // An unknown configured id leaves the difficulty at NORMAL rather than failing.
        difficulty("nightmare");
        assertEquals(GameDifficulty.NORMAL, ChaosMobMod.getCurrentDifficulty());
    }

    Map<GameModifier, Integer> rolls(int n) throws Exception {
        Map<GameModifier, Integer> counts = new HashMap<>();
        for (int i = 0; i < n; i++) counts.merge((GameModifier) call("rollRandomModifier"), 1, Integer::sum);
        return counts;
    }

    /** Party and loud bands: difficulty multipliers, party 100 leaves no loud band, a party roll during a party falls through to a tier pick. */
    @Test
    void modifierRollBands() throws Exception {
        seed(2);
        difficulty("easy");
        Config.PARTY_CHANCE_PERCENT.set(40);
        Config.LOUD_CHANCE_PERCENT.set(40);
        // On easy the configured 40 percent bands become 20 percent party (1000 of 5000) and 60
        // percent loud (3000), each within 100.
        Map<GameModifier, Integer> counts = rolls(5000);
        assertEquals(1000, counts.get(GameModifier.INSANE_PARTY), 100);
        assertEquals(3000, counts.get(GameModifier.HARD_LOUD), 100);
        Config.PARTY_CHANCE_PERCENT.set(100);
        difficulty("normal");
        // A party chance of 100 takes every roll and leaves no loud band, so all 200 rolls are the
        // party modifier.
        assertEquals(Map.of(GameModifier.INSANE_PARTY, 200), rolls(200));
        run("/start");
        run("/setmodifier party");
        // While a party runs, neither party nor loud comes out, even at party chance 100.
        counts = rolls(200);
        assertNull(counts.get(GameModifier.INSANE_PARTY));
        assertNull(counts.get(GameModifier.HARD_LOUD));
    }

    /** Spawn pools: hostile by the difficulty's chance, passive otherwise, bosses 2 against 100; an empty pool falls to the other. */
    @Test
    void spawnPoolsWithRareBosses() throws Exception {
        seed(3);
        difficulty("chaos");
        List<EntityType<?>> all = EntityBlacklist.getSpawnableTypes();
        Map<EntityType<?>, Integer> counts = new HashMap<>();
        // The expected counts fit a 90 percent hostile chance on CHAOS, with the zombie weighing
        // 100 and each boss 2: zombie 10600 × 0.9 × 100/106 = 9000, each boss 10600 × 0.9 × 2/106
        // = 180, and each of the four passive types 10600 × 0.1 / 4 = 265.
        for (int i = 0; i < 10600; i++) counts.merge((EntityType<?>) call("pickWeightedSpawnType", all), 1, Integer::sum);
        assertEquals(9000, counts.get(EntityType.ZOMBIE), 200);
        for (EntityType<?> boss : List.of(EntityType.WARDEN, EntityType.WITHER, EntityType.ENDER_DRAGON)) {
            assertEquals(180, counts.get(boss), 50, boss.toString());
        }
        for (EntityType<?> passive : List.of(EntityType.BEE, EntityType.CHICKEN, EntityType.IRON_GOLEM, EntityType.SNOW_GOLEM)) {
            assertEquals(265, counts.get(passive), 60, passive.toString());
        }
        // With one pool empty the other is used every time: a lone passive type wins even on
        // CHAOS, and a lone hostile type wins even on easy.
        for (int i = 0; i < 50; i++) assertEquals(EntityType.BEE, call("pickWeightedSpawnType", List.of(EntityType.BEE)));
        difficulty("easy");
        for (int i = 0; i < 50; i++) assertEquals(EntityType.ZOMBIE, call("pickWeightedSpawnType", List.of(EntityType.ZOMBIE)));
    }
}
