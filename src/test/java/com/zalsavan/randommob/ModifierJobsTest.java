package com.zalsavan.randommob;

import static net.minecraft.world.entity.EquipmentSlot.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ModifierJobsTest extends ModifierSupport {
    /** Job 15: what each modifier's action gives a mob spawned by /setmodifier. */
    @Test
    void job15SpawnTimeActions() {
        seed(15);
        // effects: amplifier and duration (-1 infinite); an INSANE spawn glows for 60 ticks
        String[][] effects = {{"speed", "speed 1 -1"}, {"speed_2", "speed 4 -1"}, {"speed_3", "speed 9 -1,glowing 0 60"},
                {"slowness", "slowness 1 -1"}, {"slowness_2", "slowness 3 -1"}, {"invisibility", "invisibility 0 -1"},
                {"band_aid", "regeneration 0 -1"}, {"gym_rat", "strength 0 -1"}, {"lava", "fire_resistance 0 -1"},
                {"firefly", "glowing 0 -1"}, {"firefly_2", "glowing 0 60"}};
        for (String[] e : effects) assertEquals(e[1], fx(set(e[0])), e[0]);
        assertTrue(flag(set("lava"), "lava") && flag(set("firefly"), "firefly") && flag(set("firefly_2"), "firefly_2"));
        // armour, size, health, names, AI
        Zombie z = set("what_a_defense");
        assertTrue(z.getItemBySlot(HEAD).is(Items.LEATHER_HELMET) && z.getItemBySlot(FEET).is(Items.LEATHER_BOOTS));
        z = set("full_defense");
        assertTrue(z.getItemBySlot(CHEST).is(Items.DIAMOND_CHESTPLATE) && z.getItemBySlot(LEGS).is(Items.DIAMOND_LEGGINGS));
        z = set("giant");
        assertEquals(3.0, z.getAttributeValue(Attributes.SCALE));
        assertTrue(flag(z, "giant"));
        assertEquals(0.4, set("minimalism").getAttributeValue(Attributes.SCALE));
        z = set("one_hit");
        assertEquals("1.0 1.0", z.getMaxHealth() + " " + z.getHealth());
        z = set("side_boss");
        assertEquals("60.0 60.0", z.getMaxHealth() + " " + z.getHealth());
        assertEquals("Zombie 1.0", bars());
        z = set("steve");
        assertEquals("Steve true", z.getCustomName().getString() + " " + z.isCustomNameVisible());
        z = set("ars");
        assertTrue(z.isNoAi() && flag(z, "ars") && z.getCustomName().getString().equals("Ars"));
        assertTrue(set("what").isNoAi() && set("just_watching").isNoAi() && flag(set("helper"), "helper"));
        assertEquals(List.of(ChaosMobMod.NBT_TRACKED), List.copyOf(set("nothing").getPersistentData().getAllKeys()));
        assertEquals("", fx(set("nothing_2")));
        int dir = set("dancer").getPersistentData().getInt("randommob:dancer_dir");
        assertTrue(dir == 1 || dir == -1);
        assertTrue(flag(set("no_sprint"), "no_sprint") && flag(set("peace_and_gum"), "love"));
        // the doppelganger takes the nearest player's name and gear, which it never drops
        player.setItemSlot(HEAD, new ItemStack(Items.DIAMOND_HELMET));
        z = set("doppelganger");
        assertEquals("Steve", z.getCustomName().getString());
        assertEquals(player.getUUID(), z.getPersistentData().getUUID("randommob:mirror_owner"));
        assertTrue(z.isNoAi() && z.getItemBySlot(HEAD).is(Items.DIAMOND_HELMET) && z.getDropChance(HEAD) == 0);
        // copies and bees
        int before = entities(Zombie.class).size();
        set("multiplication");
        int copies = entities(Zombie.class).size() - before - 1;
        assertTrue(copies >= 2 && copies <= 4, "copies " + copies);
        set("beekeeper");
        List<Bee> bees = entities(Bee.class);
        assertTrue(bees.size() >= 2 && bees.size() <= 5, "bees " + bees.size());
        for (Bee b : bees) {
            assertEquals(player, b.getTarget());
            assertEquals(player.getUUID(), b.getPersistentAngerTarget());
            assertEquals(1200, b.getRemainingPersistentAngerTime());
        }
        // thieves take whole stacks from the first slots; the lock takes a slot; XP theft takes a level
        Inventory inv = player.getInventory();
        inv.setItem(3, new ItemStack(Items.GOLD_NUGGET, 5));
        inv.setItem(7, new ItemStack(Items.FIREWORK_ROCKET, 2));
        inv.setItem(9, new ItemStack(Items.LEATHER_BOOTS));
        z = set("hey_where_are_you_going");
        assertEquals("minecraft:gold_nugget 5", stolen(z.getPersistentData().get("randommob:stolen_item")));
        ListTag list = (ListTag) set("hey_where_are_you_going_2").getPersistentData().get("randommob:stolen_items");
        assertEquals("minecraft:firework_rocket 2,minecraft:leather_boots 1", stolen(list.get(0)) + "," + stolen(list.get(1)));
        assertTrue(inv.getItem(3).isEmpty() && inv.getItem(7).isEmpty() && inv.getItem(9).isEmpty());
        z = set("block");
        assertTrue(inv.getItem(z.getPersistentData().getInt("randommob:block_slot")).is(Items.BARRIER));
        player.giveExperienceLevels(3);
        z = set("xp_thief");
        assertEquals("2 11", player.experienceLevel + " " + z.getPersistentData().getInt("randommob:xp_stolen"));
        // the timer shows its bar, the roulette draws and announces a first modifier
        z = set("timer");
        assertEquals(600, z.getPersistentData().getInt("randommob:timer_ticks"));
        assertTrue(bars().contains("Explodes in 30s 1.0"), bars());
        z = set("roulette");
        String current = z.getPersistentData().getString("randommob:roulette_current");
        assertTrue(flag(z, "roulette") && !current.isEmpty() && screen().contains(" spins the roulette: ["), current);
        // random_x5 applies several modifiers; party arms the countdown during a round instead of a mob
        z = set("random_x5");
        assertTrue(z.getPersistentData().getAllKeys().size() > 1 || !fx(z).isEmpty() || z.getCustomName() != null || z.isNoAi()
                || !z.getItemBySlot(HEAD).isEmpty());
        run("/start");
        before = entities(Zombie.class).size();
        assertEquals(1, run("/setmodifier party"));
        assertEquals(before, entities(Zombie.class).size());
        assertTrue(screen().contains("A party starts in 5 seconds!"));
    }

    static String stolen(net.minecraft.nbt.Tag tag) {
        net.minecraft.nbt.CompoundTag c = (net.minecraft.nbt.CompoundTag) tag;
        return c.getString("id") + " " + c.getInt("count");
    }
}
