/*
 * Checks what each modifier does once it is on a mob: setup at spawn, per-tick work on nearby
 * blocks, movement, players and other mobs, drops and payback on death, damage and targeting
 * rules, conversion to another type and removal from the level. Mobs come from /setmodifier
 * through set, or are placed at an offset from the player with named modifiers through mod.
 * Results are read back from persistent-data flags, active effects, boss bars, inventory slots,
 * block states and entity lists. Tests that depend on chance seed the mod's shared Random first,
 * and tick counts are picked to land just past each timed action.
 */
package com.zalsavan.randommob;

import static net.minecraft.world.entity.EquipmentSlot.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ModifierJobsTest extends ModifierSupport {
    /** Job 15: what each modifier's action gives a mob spawned by /setmodifier. */
    @Test
    void job15SpawnTimeActions() {
        // Fixes the random picks below: copy and bee counts, the dancer's direction, the roulette
        // draw and the five random_x5 modifiers.
        seed(15);
        // effects: amplifier and duration (-1 infinite); an INSANE spawn glows for 60 ticks
        String[][] effects = {{"speed", "speed 1 -1"}, {"speed_2", "speed 4 -1"}, {"speed_3", "speed 9 -1,glowing 0 60"},
                {"slowness", "slowness 1 -1"}, {"slowness_2", "slowness 3 -1"}, {"invisibility", "invisibility 0 -1"},
                {"band_aid", "regeneration 0 -1"}, {"gym_rat", "strength 0 -1"}, {"lava", "fire_resistance 0 -1"},
                {"firefly", "glowing 0 -1"}, {"firefly_2", "glowing 0 60"}};
        // Each pair is a modifier and its expected effects, comma-joined; speed_3 expects two, and
        // nothing_2 further down expects the empty string.
        for (String[] e : effects) assertEquals(e[1], fx(set(e[0])), e[0]);
        // These flags are what the per-tick and conversion checks later look for.
        assertTrue(flag(set("lava"), "lava") && flag(set("firefly"), "firefly") && flag(set("firefly_2"), "firefly_2"));
        // armour, size, health, names, AI
        Zombie z = set("what_a_defense");
        assertTrue(z.getItemBySlot(HEAD).is(Items.LEATHER_HELMET) && z.getItemBySlot(FEET).is(Items.LEATHER_BOOTS));
        z = set("full_defense");
        assertTrue(z.getItemBySlot(CHEST).is(Items.DIAMOND_CHESTPLATE) && z.getItemBySlot(LEGS).is(Items.DIAMOND_LEGGINGS));
        z = set("giant");
        // giant scales the mob to 3.0 and minimalism to 0.4.
        assertEquals(3.0, z.getAttributeValue(Attributes.SCALE));
        assertTrue(flag(z, "giant"));
        assertEquals(0.4, set("minimalism").getAttributeValue(Attributes.SCALE));
        z = set("one_hit");
        // one_hit sets both maximum and current health to 1.
        assertEquals("1.0 1.0", z.getMaxHealth() + " " + z.getHealth());
        z = set("side_boss");
        assertEquals("60.0 60.0", z.getMaxHealth() + " " + z.getHealth());
        // side_boss triples a zombie's 20 health to 60, and its bar is named after the mob at full
        // progress.
        assertEquals("Zombie 1.0", bars());
        z = set("steve");
        assertEquals("Steve true", z.getCustomName().getString() + " " + z.isCustomNameVisible());
        z = set("ars");
        assertTrue(z.isNoAi() && flag(z, "ars") && z.getCustomName().getString().equals("Ars"));
        assertTrue(set("what").isNoAi() && set("just_watching").isNoAi() && flag(set("helper"), "helper"));
        // nothing leaves just the tracking key in the mob's persistent data.
        assertEquals(List.of(ChaosMobMod.NBT_TRACKED), List.copyOf(set("nothing").getPersistentData().getAllKeys()));
        assertEquals("", fx(set("nothing_2")));
        // The dancer's spin direction is drawn at random and is either 1 or -1.
        int dir = set("dancer").getPersistentData().getInt("randommob:dancer_dir");
        assertTrue(dir == 1 || dir == -1);
        assertTrue(flag(set("no_sprint"), "no_sprint") && flag(set("peace_and_gum"), "love"));
        // the doppelganger takes the nearest player's name and gear, which it never drops
        player.setItemSlot(HEAD, new ItemStack(Items.DIAMOND_HELMET));
        z = set("doppelganger");
        assertEquals("Steve", z.getCustomName().getString());
        assertEquals(player.getUUID(), z.getPersistentData().getUUID("randommob:mirror_owner"));
        // A head drop chance of 0 means the copied helmet never drops.
        assertTrue(z.isNoAi() && z.getItemBySlot(HEAD).is(Items.DIAMOND_HELMET) && z.getDropChance(HEAD) == 0);
        // copies and bees
        int before = entities(Zombie.class).size();
        set("multiplication");
        // The -1 removes the original mob from the count, leaving 2 to 4 copies.
        int copies = entities(Zombie.class).size() - before - 1;
        assertTrue(copies >= 2 && copies <= 4, "copies " + copies);
        set("beekeeper");
        List<Bee> bees = entities(Bee.class);
        assertTrue(bees.size() >= 2 && bees.size() <= 5, "bees " + bees.size());
        for (Bee b : bees) {
            // Every bee targets the player, with persistent anger at that player's UUID for 1200
            // ticks.
            assertEquals(player, b.getTarget());
            assertEquals(player.getUUID(), b.getPersistentAngerTarget());
            assertEquals(1200, b.getRemainingPersistentAngerTime());
        }
        // thieves take whole stacks from the first slots; the lock takes a slot; XP theft takes a level
        Inventory inv = player.getInventory();
        // Slots 3, 7 and 9 are the first filled slots; the one-item thief takes slot 3's whole
        // stack, and the two-item thief takes slots 7 and 9.
        inv.setItem(3, new ItemStack(Items.GOLD_NUGGET, 5));
        inv.setItem(7, new ItemStack(Items.FIREWORK_ROCKET, 2));
        inv.setItem(9, new ItemStack(Items.LEATHER_BOOTS));
        z = set("hey_where_are_you_going");
        assertEquals("minecraft:gold_nugget 5", stolen(z.getPersistentData().get("randommob:stolen_item")));
        ListTag list = (ListTag) set("hey_where_are_you_going_2").getPersistentData().get("randommob:stolen_items");
        assertEquals("minecraft:firework_rocket 2,minecraft:leather_boots 1", stolen(list.get(0)) + "," + stolen(list.get(1)));
        assertTrue(inv.getItem(3).isEmpty() && inv.getItem(7).isEmpty() && inv.getItem(9).isEmpty());
        z = set("block");
        // The locked slot index is kept on the mob, and that slot now holds a barrier.
        assertTrue(inv.getItem(z.getPersistentData().getInt("randommob:block_slot")).is(Items.BARRIER));
        player.giveExperienceLevels(3);
        z = set("xp_thief");
        // Going from level 2 to 3 costs 2*2+7 = 11 points, so losing one level leaves 2 and
        // records 11 stolen.
        assertEquals("2 11", player.experienceLevel + " " + z.getPersistentData().getInt("randommob:xp_stolen"));
        // the timer shows its bar, the roulette draws and announces a first modifier
        z = set("timer");
        // 600 ticks are 30 s, which matches the "Explodes in 30s" bar.
        assertEquals(600, z.getPersistentData().getInt("randommob:timer_ticks"));
        assertTrue(bars().contains("Explodes in 30s 1.0"), bars());
        z = set("roulette");
        String current = z.getPersistentData().getString("randommob:roulette_current");
        // The roulette stores a non-empty current modifier and announces the spin in chat.
        assertTrue(flag(z, "roulette") && !current.isEmpty() && screen().contains(" spins the roulette: ["), current);
        // random_x5 applies several modifiers; party arms the countdown during a round instead of a mob
        z = set("random_x5");
        // The draw is random, so any sign of a modifier counts: extra keys, an effect, a name, no
        // AI or a helmet.
        assertTrue(z.getPersistentData().getAllKeys().size() > 1 || !fx(z).isEmpty() || z.getCustomName() != null || z.isNoAi()
                || !z.getItemBySlot(HEAD).isEmpty());
        run("/start");
        before = entities(Zombie.class).size();
        // During a round, party starts a countdown instead of spawning a mob, so the zombie count
        // is unchanged.
        assertEquals(1, run("/setmodifier party"));
        assertEquals(before, entities(Zombie.class).size());
        assertTrue(screen().contains("A party starts in 5 seconds!"));
    }

    /** Job 16, blocks: webs, bedrock, obsidian, slime and honey, ice, farms, eaten plants (vegans target no player), lava. */
    @Test
    void job16BlocksAroundTheMob() {
        // The webber at x=20 starts stuck in a cobweb; one tick later its stuck speed is zero.
        Zombie web = mod(EntityType.ZOMBIE, 20, 0, "webber");
        web.makeStuckInBlock(Blocks.COBWEB.defaultBlockState(), new Vec3(0.25, 0.05, 0.25));
        String[] names = {"builder", "builder_2", "sticky", "slippery_floor", "farmer", "vegan", "lava"};
        for (int i = 0; i < names.length; i++) {
            // The mobs sit at x=30 to 90 in steps of 10, each on fire and targeting the player, so
            // clearing the fire or the target shows up below.
            Zombie z = mod(EntityType.ZOMBIE, 30 + 10 * i, 0, names[i]);
            z.igniteForSeconds(5);
            z.setTarget(player);
        }
        // Bedrock and the air at (40,65,0) mark places where builder_2 must not put obsidian.
        level.setBlock(new BlockPos(41, 62, 0), Blocks.BEDROCK.defaultBlockState(), 3);
        // A poppy, leaves and half-grown wheat next to the vegan at x=80; all three become air.
        level.setBlock(new BlockPos(81, 64, 1), Blocks.POPPY.defaultBlockState(), 3);
        level.setBlock(new BlockPos(79, 65, -1), Blocks.OAK_LEAVES.defaultBlockState(), 3);
        level.setBlock(new BlockPos(82, 63, 2), Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 5), 3);
        tick(1);
        assertEquals(Vec3.ZERO, web.getStuckSpeedMultiplier());
        // x y z block: obsidian around the builder_2 but not over bedrock or air; the vegan eats plants only
        for (String w : ("20 64 0 cobweb,30 63 0 bedrock,40 63 0 obsidian,43 61 3 obsidian,44 63 0 stone,41 62 0 bedrock,40 65 0 air,"
                + "50 63 0 slime_block,60 63 0 blue_ice,70 63 0 farmland,81 64 1 air,79 65 -1 air,82 63 2 air,80 63 0 stone,"
                + "90 63 0 lava").split(",")) {
            // Each entry reads "x y z block"; the expected name is compared with the block's
            // toString.
            String[] p = w.split(" ");
            BlockPos pos = new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            assertEquals(p[3], level.getBlockState(pos).getBlock().toString(), w);
        }
        BlockState crop = level.getBlockState(new BlockPos(70, 64, 0));
        // The farmer's spot becomes farmland with a new crop of age 0 on top.
        assertTrue(crop.getBlock() instanceof CropBlock && crop.age() == 0, crop.toString());
        // Index 6 is the vegan, counting the webber at 0; its target on the player is dropped.
        assertNull(entities(Zombie.class).get(6).getTarget());
        Zombie lava = entities(Zombie.class).get(7);
        // The lava mob stands on the lava at (90,63,0) with its fire out.
        assertEquals("64.02 true 0", lava.getY() + " " + lava.onGround() + " " + lava.getRemainingFireTicks());
        tick(5);
        // Five more ticks turn the sticky mob's slime block into honey.
        assertEquals(Blocks.HONEY_BLOCK, level.getBlockState(new BlockPos(50, 63, 0)).getBlock());
    }

    /** Job 16, movement and looks: spin, stare, sleep, calm, pull, flee, chase, sneeze, follow, swap and ride. */
    @Test
    void job16MovementAndLooks() {
        // Fixes the dancer's direction and other random picks.
        seed(16);
        Zombie dancer = mod(EntityType.ZOMBIE, -30, 0, "dancer");
        // The dancer gets a path, yet after one tick the path is done and its yaw is 18, so the
        // spin replaces walking.
        dancer.getNavigation().moveTo(0, 64, 0, 1);
        Zombie watching = mod(EntityType.ZOMBIE, -5, 0, "just_watching");
        // The watcher at x=-5 loses its horizontal motion and keeps 0.5 upward; a yaw of -90 faces
        // +x, toward the player.
        watching.setDeltaMovement(1, 0.5, 1);
        // sleepy wins over too_aggressive: it looks straight down (pitch 90) and has no target.
        Zombie sleepy = mod(EntityType.ZOMBIE, -1, 0, "sleepy", "too_aggressive");
        Zombie coward = mod(EntityType.ZOMBIE, 5, 0, "coward");
        Zombie thief = mod(EntityType.ZOMBIE, 0, 5, "hey_where_are_you_going");
        Zombie chaser = mod(EntityType.ZOMBIE, 1, 0, "too_aggressive");
        mod(EntityType.ZOMBIE, 0, -5, "magnet");
        Zombie sneezy = mod(EntityType.ZOMBIE, -30, 30, "sneezy");
        Zombie bound = mod(EntityType.ZOMBIE, 30, 30, "bound");
        Zombie rider = mod(EntityType.ZOMBIE, -30, -30, "chicken_taxi");
        Zombie love = mod(EntityType.ZOMBIE, -30, 10, "peace_and_gum", "too_aggressive");
        tick(1);
        assertFalse(flag(love, "aggressive"));
        assertEquals(18, Math.abs(dancer.getYRot()));
        assertTrue(dancer.getNavigation().isDone());
        assertEquals("-90.0 true (0.0, 0.5, 0.0)", watching.getYRot() + " " + watching.isNoAi() + " " + watching.getDeltaMovement());
        assertEquals("90.0 null", sleepy.getXRot() + " " + sleepy.getTarget());
        // The coward at x=5.5 heads 12 blocks further along +x, and the thief at z=5.5 heads 10
        // blocks further along +z, both away from the player.
        assertEquals("(17.5, 64.0, 0.5) (0.5, 64.0, 15.5)", coward.getNavigation().getTargetPos() + " " + thief.getNavigation().getTargetPos());
        assertEquals(player, chaser.getTarget());
        assertEquals(player.position().toString(), chaser.getNavigation().getTargetPos().toString());
        assertEquals(18, player.getHealth());
        // The magnet at z=-5 pulls the player toward -z at 0.16.
        assertEquals(-0.16, player.getDeltaMovement().z, 1e-9);
        tick(2);
        // Two ticks later the rider sits on a chicken, and only one chicken exists.
        assertTrue(rider.getVehicle() instanceof Chicken);
        assertEquals(1, entities(Chicken.class).size());
        chaser.discard();
        sleepy.discard();
        tick(98);
        // After 101 ticks the sneezer's motion is up 0.25 and 0.7 toward -z.
        assertEquals("(0.0, 0.25, -0.7)", sneezy.getDeltaMovement().toString());
        Zombie swap = mod(EntityType.ZOMBIE, -20, -20, "seat_swap");
        tick(100);
        // Two hundred ticks in, the bound mob stands at the player's position.
        assertEquals(player.position().toString(), bound.position().toString());
        tick(101);
        // 101 ticks after seat_swap spawned, it and the player have traded places: the player is
        // now at the mob's spawn point (-19.5, 64, -19.5).
        assertEquals("(0.5, 64.0, 0.5) (-19.5, 64.0, -19.5)", swap.position() + " " + player.position());
    }

    /** Job 16, players and spawns: poison, freeze, hunger, spells, helpers, infection, sun, ars, gifts, bolts, loud, booms, summons. */
    @Test
    void job16PlayersAndSpawns() {
        // Fixes the wizard's spell and the other random picks.
        seed(17);
        // An unmodified zombie gives the helper golem something to attack.
        Zombie foe = spawn(EntityType.ZOMBIE, 4, 0);
        PathfinderMob golem = mod(EntityType.IRON_GOLEM, 3, 0, "helper");
        Zombie[] near = {mod(EntityType.ZOMBIE, 0, 0, "poisonous"), mod(EntityType.ZOMBIE, 2, 0, "freeze"),
                mod(EntityType.ZOMBIE, -2, 0, "hungry")};
        Chicken victim = spawn(EntityType.CHICKEN, -41, 0);
        mod(EntityType.ZOMBIE, -40, 0, "infection");
        Zombie sun = mod(EntityType.ZOMBIE, 30, -30, "aaaa_the_sun");
        Zombie ars = mod(EntityType.ZOMBIE, 50, 50, "ars");
        tick(1);
        // The expected string holds the poisoner's poison and the freezer's slowness.
        assertEquals("poison 0 100,slowness 3 30", fx(player));
        assertEquals(foe, golem.getTarget());
        // The golem hit the foe once in this tick, taking it from 20 to 16.
        assertEquals(16, foe.getHealth());
        // The infected mob at x=-40 turns the chicken at -41 into an infected zombie at -40.5, the
        // chicken's spot after the player's 0.5 offset.
        assertTrue(victim.isRemoved() && entities(Zombie.class).stream().anyMatch(z -> z.getX() == -40.5 && flag(z, "infection")));
        assertEquals(159, sun.getRemainingFireTicks());
        tick(20);
        // 21 ticks in, the hungry mob has added 2.0 exhaustion and a hunger effect with 60 ticks
        // left.
        assertEquals("2.0 60", player.getFoodExhaustion() + " " + player.getEffect(MobEffects.HUNGER).getDuration());
        tick(20);
        assertTrue(screen().contains("<Ars> Ugh, Dirt? This server is so boring."), screen());
        tick(60);
        // At 101 ticks ars has left the level and the leave message has been shown.
        assertTrue(ars.isRemoved() && screen().contains("Ars left the game"));
        // the wizard casts one harmful effect for 100 ticks on a player within 5 blocks
        for (Zombie z : near) z.discard();
        player.removeAllEffects();
        mod(EntityType.ZOMBIE, 0, 3, "wizard");
        tick(1);
        MobEffectInstance spell = player.getActiveEffects().iterator().next();
        assertEquals("1 100 HARMFUL", player.getActiveEffects().size() + " " + spell.getDuration() + " "
                + spell.getEffect().value().getCategory());
        // timed ones: a bolt at the player (60), a gift, a loud call that enrages all but pacifists (200),
        // a sonic boom (300) and a summon (400)
        Zombie gift = mod(EntityType.ZOMBIE, 0, 10, "what_a_gift");
        mod(EntityType.ZOMBIE, 0, 20, "thunderbringer");
        mod(EntityType.ZOMBIE, -10, 0, "too_loud");
        Zombie love = mod(EntityType.ZOMBIE, -10, 10, "peace_and_gum");
        Zombie warden = mod(EntityType.ZOMBIE, 10, 0, "baby_warden");
        Zombie summoner = mod(EntityType.ZOMBIE, -40, 40, "summoner");
        // A 61-tick wait passes the bolt's 60-tick mark, and the bolt strikes at the player's
        // position.
        tick(61);
        assertEquals(player.position().toString(), entities(LightningBolt.class).get(0).position().toString());
        // At 201 ticks the gift is done and the loud call has enraged the baby warden but not the
        // pacifist.
        tick(140);
        assertTrue(screen().contains("<Zombie> ") && screen().contains("Steve"), screen());
        assertTrue(flag(warden, "enraged_by_loud") && !flag(love, "enraged_by_loud") && flag(gift, "gift_done"));
        // Only one item exists, the gift.
        assertEquals(1, entities(ItemEntity.class).size());
        tick(100);
        // At 301 ticks the sonic boom from the mob at x=+10 has left the player at 10 health and
        // pushed toward -x.
        assertEquals(10, player.getHealth());
        assertTrue(player.getDeltaMovement().x < 0);
        tick(100);
        // At 401 ticks the summoner has one summon, so two zombies stand within 3 blocks of it.
        assertEquals(2, level.getEntitiesOfClass(Zombie.class, summoner.getBoundingBox().inflate(3)).size());
        assertEquals(1, summoner.getPersistentData().getInt("randommob:summon_count"));
    }

    /** Job 16, bars and glow: the mini-boss bar shows only in a round and follows health; fireflies keep glowing. */
    @Test
    void job16BarsAndGlow() {
        Zombie boss = mod(EntityType.ZOMBIE, 30, 0, "side_boss");
        Zombie fly = mod(EntityType.ZOMBIE, -30, 0, "firefly");
        fly.removeAllEffects();
        Zombie fly2 = mod(EntityType.ZOMBIE, 0, -30, "firefly_2");
        Chicken lit = spawn(EntityType.CHICKEN, 5, -30);
        tick(1);
        // With no round running there is no mini-boss bar yet.
        assertEquals("", bars());
        // The chicken 5 blocks from firefly_2 glows and records that mob's UUID as its source.
        assertTrue(lit.hasEffect(MobEffects.GLOWING) && lit.getPersistentData().hasUUID("randommob:firefly_2_source"));
        run("/start");
        // 30 damage to a 60-health mini-boss leaves the bar at 0.5.
        boss.hurt(level.damageSources().generic(), 30);
        tick(1);
        assertTrue(bars().contains("Zombie 0.5"), bars());
        // Moved about 50 blocks away, the chicken loses its glow and its source within nine ticks.
        lit.setPos(5.5, 64, -80);
        tick(9);
        assertFalse(lit.hasEffect(MobEffects.GLOWING) || lit.getPersistentData().hasUUID("randommob:firefly_2_source"));
        tick(10);
        // The firefly's glow was removed at the start and comes back with no end.
        assertEquals("glowing 0 -1", fx(fly));
        tick(50);
        assertTrue(fly2.hasEffect(MobEffects.GLOWING));
    }

    /** Job 17: a dying mob leaves loot, TNT, nuggets, rockets, backup, stolen goods, its slot and no bar; owners' mirrors go. */
    @Test
    void job17DeathEffects() {
        // Fixes the random drops, nugget and rocket counts and the other chance results.
        seed(19);
        // Eight random_drop chickens are killed; at least one of them drops something.
        for (int i = 0; i < 8; i++) kill(mod(EntityType.CHICKEN, 5, i, "random_drop"));
        assertFalse(entities(ItemEntity.class).isEmpty());
        entities(ItemEntity.class).forEach(ItemEntity::discard);
        Inventory inv = player.getInventory();
        // Every main slot is full, with diamond boots only in slot 0, so the boots are what the
        // thief takes.
        for (int i = 0; i < 36; i++) inv.setItem(i, new ItemStack(i == 0 ? Items.DIAMOND_BOOTS : Items.LEATHER_HELMET));
        Zombie z = mod(EntityType.ZOMBIE, 3, 0, "hey_where_are_you_going", "block", "boom", "midas_kinda", "firework",
                "its_a_trap", "side_boss");
        kill(z);
        List<ItemEntity> items = entities(ItemEntity.class);
        assertEquals("1 minecraft:diamond_boots", items.get(0).getItem().toString());
        int nuggets = items.get(1).getItem().getCount();
        // Exactly two item stacks: the returned boots and 3 to 7 gold nuggets.
        assertTrue(items.size() == 2 && items.get(1).getItem().is(Items.GOLD_NUGGET) && nuggets >= 3 && nuggets <= 7, items.toString());
        // The TNT dropped on death has a 40-tick fuse.
        assertEquals(40, entities(PrimedTnt.class).get(0).getFuse());
        int rockets = entities(FireworkRocketEntity.class).size();
        assertTrue(rockets >= 3 && rockets <= 5, "rockets " + rockets);
        // Two zombies are left after the dead mob.
        assertEquals(2, entities(Zombie.class).size());
        // 35 of the 36 slots hold helmets again: slot 0's boots came out as an item, and the
        // locked slot was freed.
        assertEquals(35, java.util.stream.IntStream.range(0, 36).filter(i -> inv.getItem(i).is(Items.LEATHER_HELMET)).count());
        assertEquals("", bars());
        Zombie mirror = mod(EntityType.ZOMBIE, 3, 3, "doppelganger");
        kill(player);
        // Killing the player removes the doppelganger that copied them.
        assertTrue(mirror.isRemoved());
    }

    /** Job 18: helpers, pacifists, watchers and ars deal players nothing; weakling halves; fire, wither and lifesteal. */
    @Test
    void job18DamageRules() {
        Mob[] harmless = {mod(EntityType.IRON_GOLEM, 3, 0, "helper", "hot_hands"), mod(EntityType.ZOMBIE, 3, 0, "peace_and_gum"),
                mod(EntityType.ZOMBIE, 3, 0, "just_watching"), mod(EntityType.ZOMBIE, 3, 0, "ars")};
        // Each harmless mob hits the player for 6; health stays at 20 and the helper's hot_hands
        // sets no fire.
        for (Mob m : harmless) player.hurt(m.damageSources().mobAttack(m), 6);
        assertEquals("20.0 0", player.getHealth() + " " + player.getRemainingFireTicks());
        Zombie foe = spawn(EntityType.ZOMBIE, 4, 0);
        foe.hurt(harmless[0].damageSources().mobAttack(harmless[0]), 4);
        // The helper still harms mobs: its 4 damage takes the foe from 20 to 16.
        assertEquals(16, foe.getHealth());
        Zombie weak = mod(EntityType.ZOMBIE, 3, 0, "weakling", "life_for_life");
        weak.setHealth(10);
        player.hurt(weak.damageSources().mobAttack(weak), 6);
        // weakling halves 6 to 3 (20 to 17); life_for_life raises the mob from 10 to 13, the same
        // 3, and gives it regeneration.
        assertEquals("17.0 13.0 regeneration 1 40", player.getHealth() + " " + weak.getHealth() + " " + fx(weak));
        Zombie hot = mod(EntityType.ZOMBIE, 3, 0, "hot_hands", "withered_touch");
        player.hurt(hot.damageSources().mobAttack(hot), 2);
        // hot_hands sets 100 fire ticks and withered_touch adds wither at amplifier 1 for 100
        // ticks.
        assertEquals("100 wither 1 100", player.getRemainingFireTicks() + " " + fx(player));
    }

    /** Job 19: pacifists, watchers and ars take no target at all; helpers take any but a player. */
    @Test
    void job19TargetRules() {
        Zombie other = spawn(EntityType.ZOMBIE, 5, 5);
        for (String n : "peace_and_gum just_watching ars helper".split(" ")) {
            Zombie z = mod(EntityType.ZOMBIE, 3, 0, n);
            z.setTarget(player);
            assertNull(z.getTarget(), n);
            z.setTarget(other);
            // Pacifists, watchers and ars refuse any target; the helper refuses only the player.
            assertEquals(n.equals("helper") ? other : null, z.getTarget(), n);
        }
        other.setTarget(player);
        // An unmodified zombie still takes the player as target.
        assertEquals(player, other.getTarget());
    }

    /** Job 20: the converted mob keeps names, flags, effects, gear rules, sizes and bars; the old one is stripped. */
    @Test
    void job20Conversion() {
        // A running round makes the mini-boss bar visible, so the count after conversion can be
        // checked.
        run("/start");
        player.giveExperienceLevels(3);
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_BOOTS));
        Zombie old = mod(EntityType.ZOMBIE, 3, 0, "giant", "steve", "speed", "side_boss", "timer", "xp_thief",
                "hey_where_are_you_going", "what", "firefly_2");
        Chicken lit = spawn(EntityType.CHICKEN, 5, 0);
        // One tick lets the spawn-time and per-tick state settle before the conversion.
        tick(1);
        PathfinderMob golem = old.convertTo(EntityType.IRON_GOLEM);
        assertTrue(flag(golem, "giant") && flag(golem, "timer") && flag(golem, "xp_thief") && flag(golem, "tracked"));
        // The 60-tick glow has 59 left after one tick, and the zero head drop chance carries over.
        assertEquals("Steve true true 0.0 speed 1 -1,glowing 0 59", golem.getCustomName().getString() + " " + golem.isCustomNameVisible() + " "
                + golem.isNoAi() + " " + golem.getDropChance(HEAD) + " " + fx(golem));
        // side_boss triples base health, 20 to 60 on a zombie and 100 to 300 on an iron golem, and
        // the 3.0 scale is kept.
        assertEquals("300.0 300.0 3.0", golem.getMaxHealth() + " " + golem.getHealth() + " " + golem.getAttributeValue(Attributes.SCALE));
        // Exactly three bars, the last two for the golem named Steve and its timer.
        assertTrue(bars().endsWith(",Steve 1.0,Explodes in 30s 1.0") && bars().split(",").length == 3, bars());
        // The stolen boots and points are still held, and the chicken near the mob is not glowing.
        assertEquals("16 0 false", player.totalExperience + " " + entities(ItemEntity.class).size() + " " + lit.hasEffect(MobEffects.GLOWING));
        kill(golem);
        // On death the golem pays back 6 points (16 to 22) and drops the boots.
        assertEquals("22 1", player.totalExperience + " " + entities(ItemEntity.class).size());
    }

    /** Job 21: a discarded mob takes its bars, no-sprint and glow along, drops its loot, pays XP back, frees its slot. */
    @Test
    void job21LeavingTheLevel() {
        run("/start");
        player.giveExperienceLevels(3);
        Inventory inv = player.getInventory();
        inv.setItem(0, new ItemStack(Items.DIAMOND_BOOTS));
        Zombie z = mod(EntityType.ZOMBIE, 3, 0, "side_boss", "timer", "no_sprint", "firefly_2", "hey_where_are_you_going",
                "xp_thief", "block");
        Chicken lit = spawn(EntityType.CHICKEN, 5, 0);
        // A second locker on the other side, to be unloaded instead of removed.
        Zombie unloaded = mod(EntityType.ZOMBIE, -3, 0, "block");
        player.setSprinting(true);
        tick(1);
        // no_sprint stops the player's sprint within one tick.
        assertFalse(player.isSprinting());
        assertEquals(3, bars().split(",").length);
        // unloading with the chunk keeps the lock
        unloaded.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // Unloading with the chunk keeps the lock, so both barriers stay.
        assertEquals(2, barriers(inv));
        z.discard();
        player.setSprinting(true);
        tick(1);
        // After the discard, sprinting works again, the chicken stops glowing and one bar is left.
        assertTrue(player.isSprinting() && !lit.hasEffect(MobEffects.GLOWING) && bars().split(",").length == 1, bars());
        // The boots drop, one barrier remains from the unloaded mob, and the XP returns to 22.
        assertEquals("1 minecraft:diamond_boots 1 22", entities(ItemEntity.class).get(0).getItem() + " " + barriers(inv) + " "
                + player.totalExperience);
    }

    /**
     * Counts barriers in main inventory slots 0 to 35.
     */
    static long barriers(Inventory inv) {
        return java.util.stream.IntStream.range(0, 36).filter(i -> inv.getItem(i).is(Items.BARRIER)).count();
    }

    /**
     * Formats a stolen-item compound tag as "id count" for compact asserts.
     */
    static String stolen(net.minecraft.nbt.Tag tag) {
        net.minecraft.nbt.CompoundTag c = (net.minecraft.nbt.CompoundTag) tag;
        return c.getString("id") + " " + c.getInt("count");
    }
}
