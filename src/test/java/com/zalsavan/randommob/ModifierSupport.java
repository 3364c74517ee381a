package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.BeforeEach;

/** Helpers for the modifier tests: the spawn pool is zombies only, so /setmodifier is repeatable. */
abstract class ModifierSupport extends ModTestSupport {
    @BeforeEach
    void zombiesOnly() {
        for (String t : "warden wither ender_dragon bee chicken iron_golem snow_golem".split(" ")) run("/blacklist add " + t);
    }

    /** Types /setmodifier and gives the zombie it spawned (added last, after any copies). */
    Zombie set(String name) {
        assertEquals(1, run("/setmodifier " + name), name);
        List<Zombie> all = entities(Zombie.class);
        return all.get(all.size() - 1);
    }

    /** A mob at an offset from the player with the modifiers applied and tracked, as applyModifier does. */
    <T extends Mob> T mod(EntityType<T> type, double dx, double dz, String... names) {
        T mob = spawn(type, dx, dz);
        for (String n : names) {
            ChaosMobMod.GameModifier.findByCommandName(n).orElseThrow().action.apply(mob);
            mob.getPersistentData().putBoolean(ChaosMobMod.NBT_TRACKED, true);
        }
        return mob;
    }

    static boolean flag(Entity e, String key) {
        return e.getPersistentData().getBoolean("randommob:" + key);
    }

    /** The effects as "name amplifier duration", joined. */
    static String fx(LivingEntity e) {
        return e.getActiveEffects().stream().map(i -> i.getEffect().value().name() + " " + i.getAmplifier() + " " + i.getDuration())
                .collect(Collectors.joining(","));
    }

    /** The visible boss bars of the player as "name progress", joined. */
    String bars() {
        return player.getBossBars().stream().map(b -> b.getName().getString() + " " + b.getProgress()).collect(Collectors.joining(","));
    }

    void kill(LivingEntity e) {
        e.hurt(level.damageSources().generic(), 10000);
    }
}
