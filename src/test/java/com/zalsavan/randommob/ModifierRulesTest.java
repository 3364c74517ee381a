package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import com.zalsavan.randommob.ChaosMobMod.GameModifier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ModifierRulesTest extends ModifierSupport {
    static GameModifier find(String name) {
        return GameModifier.findByCommandName(name).orElseThrow(() -> new AssertionError(name));
    }

    /** Every command name finds its own modifier, in any case; each alternative finds the one it stands for. */
    @Test
    void commandNamesAndAlternatives() {
        for (GameModifier m : GameModifier.values()) assertEquals(m, find(m.commandName.toUpperCase()));
        for (String pair : ("loud too_loud,speed_1 speed,armor_1 what_a_defense,armor_2 full_defense,aggressive too_aggressive,"
                + "random_5 random_x5,gift what_a_gift,thief hey_where_are_you_going,thief_2 hey_where_are_you_going_2,"
                + "slow_1 slowness,slow_2 slowness_2,wave just_watching,golden midas_kinda,midas_lite midas_kinda,"
                + "mirror doppelganger,chicken_rider chicken_taxi,love peace_and_gum,slippery slippery_floor,regen band_aid,"
                + "strength gym_rat,fire_punch hot_hands,lifesteal life_for_life,sun_hater aaaa_the_sun,backup its_a_trap,"
                + "wither_touch withered_touch,lightning thunderbringer,mini_boss side_boss,cursed_slot block,mob_swap seat_swap,"
                + "warden_jr baby_warden,sneeze sneezy,salute firework,bees beekeeper").split(",")) {
            String[] p = pair.split(" ");
            assertEquals(find(p[1]), find(p[0].toUpperCase()), pair);
        }
        assertTrue(GameModifier.findByCommandName("speed_4").isEmpty());
        assertEquals(0, run("/setmodifier speed_4"));
    }

    /** random_x5 draws from the non-INSANE modifiers only (its shuffle is not seeded, so many draws). */
    @Test
    void randomX5NeverDrawsInsane() {
        for (int i = 0; i < 200; i++) {
            Zombie z = set("random_x5");
            for (String insane : "builder2 roulette mob_swap warden_jr".split(" ")) assertFalse(flag(z, insane), insane);
            assertFalse(fx(z).contains("speed 9"));
        }
        assertFalse(screen().contains("party"), screen());
    }

    /** Roulette draws never party or roulette; each turn clears the last turn's state and keeps the health ratio. */
    @Test
    void rouletteDrawsAndTurns() throws ReflectiveOperationException {
        Method pick = ChaosMobMod.class.getDeclaredMethod("pickRouletteModifier");
        pick.setAccessible(true);
        seed(20);
        Set<Object> drawn = new HashSet<>();
        for (int i = 0; i < 3000; i++) drawn.add(pick.invoke(null));
        assertEquals(GameModifier.values().length - 2, drawn.size());
        assertFalse(drawn.contains(GameModifier.INSANE_PARTY) || drawn.contains(GameModifier.INSANE_ROULETTE));
        // a zombie with a roulette (first turn: lava) and more: a 30/60 mini boss, giant, named, no AI, fast,
        // armoured, a thief, riding and on fire; seed 3 makes the next turn dj, which changes none of that
        seed(3);
        run("/start");
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_BOOTS));
        Zombie z = mod(EntityType.ZOMBIE, 3, 3, "roulette", "side_boss", "giant", "steve", "what", "speed", "full_defense",
                "hey_where_are_you_going");
        z.startRiding(spawn(EntityType.CHICKEN, 3, 3), true);
        z.getPersistentData().putBoolean("randommob:sentinel", true);
        z.hurt(level.damageSources().generic(), 30);
        tick(100);
        z.igniteForSeconds(5);
        tick(1);
        assertEquals("[randommob:roulette, randommob:tracked, randommob:dj, randommob:roulette_current]",
                z.getPersistentData().getAllKeys().toString());
        assertEquals(" 10.0/20.0 1.0 null false false true 0 1", fx(z) + " " + z.getHealth() + "/" + z.getMaxHealth() + " "
                + z.getAttributeValue(Attributes.SCALE) + " " + z.getCustomName() + " " + z.isNoAi() + " " + z.isPassenger()
                + " " + z.getItemBySlot(EquipmentSlot.CHEST).isEmpty() + " " + z.getRemainingFireTicks() + " " + bars().split(",").length);
        assertTrue(entities(ItemEntity.class).get(0).getItem().is(Items.DIAMOND_BOOTS) && screen().contains("spins the roulette: [DJ]"));
    }

    /** Mini boss: three times the base health, at least 60; one_hit applied after it wins, and wins after a conversion. */
    @Test
    void miniBossFloorAndOneHit() {
        Mob[] mobs = {mod(EntityType.CHICKEN, 3, 0, "side_boss"), mod(EntityType.IRON_GOLEM, -3, 0, "side_boss"),
                mod(EntityType.ZOMBIE, 0, 3, "side_boss", "one_hit"), mod(EntityType.ZOMBIE, 0, -3, "one_hit", "side_boss")};
        assertEquals("60.0 300.0 1.0 60.0 ", health(mobs));
        mobs = new Mob[] {mobs[0].convertTo(EntityType.ZOMBIE), mobs[1].convertTo(EntityType.CHICKEN),
                mobs[2].convertTo(EntityType.IRON_GOLEM), mobs[3].convertTo(EntityType.IRON_GOLEM)};
        assertEquals("60.0 60.0 1.0 1.0 ", health(mobs));
    }

    static String health(Mob... mobs) {
        StringBuilder b = new StringBuilder();
        for (Mob m : mobs) b.append(m.getMaxHealth() == m.getHealth() ? m.getMaxHealth() + " " : "not full ");
        return b.toString();
    }

    /** XP thief: 60 % of what it took (at least 1) goes back to the player, or drops as orbs when no player is stored. */
    @Test
    void xpThiefGivesBackSixtyPercent() {
        player.giveExperiencePoints(3);
        Zombie z = mod(EntityType.ZOMBIE, 3, 0, "xp_thief");
        assertEquals(2, player.totalExperience);
        kill(z);
        assertEquals(3, player.totalExperience);
        player.giveExperienceLevels(3);
        kill(mod(EntityType.ZOMBIE, 3, 0, "xp_thief"));
        assertEquals(3 + 27 - 11 + 6, player.totalExperience);
        z = mod(EntityType.ZOMBIE, 3, 0, "xp_thief");
        z.getPersistentData().remove("randommob:xp_player");
        kill(z);
        assertEquals("16 5 (3.5, 64.5, 0.5)", player.totalExperience + " " + entities(ExperienceOrb.class).get(0).getValue() + " "
                + entities(ExperienceOrb.class).get(0).position());
    }

    /** A timer mob detonates once when its 30 s run out; immortality saves it once, then it dies like any mob. */
    @Test
    void timerDetonatesOnceAndImmortalitySavesOnce() {
        run("/settime 120");
        run("/start");
        Zombie z = mod(EntityType.ZOMBIE, 20, 0, "immortality", "timer");
        z.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        tick(581);
        assertTrue(bars().contains("Explodes in 1s"), bars());
        tick(20);
        assertEquals("20.0 regeneration 1 899 false", z.getHealth() + " " + fx(z) + " " + flag(z, "immortality"));
        tick(200);
        assertTrue(z.isAlive() && z.getHealth() == 20);
        kill(z);
        assertTrue(z.isRemoved());
    }

    /** The doppelganger mirrors its owner: yaw negated, movement flipped, and a punch at it lands on the owner. */
    @Test
    void mirrorFlipsMovementAndPunches() {
        Zombie z = mod(EntityType.ZOMBIE, 3, 0, "doppelganger");
        player.setYRot(30);
        tick(1);
        assertEquals(-30, z.getYRot());
        player.setPos(1.5, 64, 1);
        tick(1);
        assertEquals(0, z.position().subtract(new Vec3(2.5, 64, 0)).length(), 1e-9);
        // one hit per swing, aimed within reach
        player.setYRot(-135);
        player.swinging = true;
        tick(2);
        assertEquals(19, player.getHealth());
    }
}
