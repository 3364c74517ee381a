package com.zalsavan.randommob;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ChaosMobMod {
    /**
     * One Random shared by every modifier that rolls a value.
     */
    private static final Random RANDOM = new Random();
    /**
     * Static flag raised by INSANE_PARTY. It is shared by every entity and level, not stored per
     * mob.
     */
    private static boolean partyPending = false;

    public enum ModifierTier {
        EASY(ChatFormatting.GREEN),
        NORMAL(ChatFormatting.YELLOW),
        HARD(ChatFormatting.GOLD),
        INSANE(ChatFormatting.RED);

        public final ChatFormatting color;
        ModifierTier(ChatFormatting color) {
            this.color = color;
        }
    }

    @FunctionalInterface
    interface ModifierAction {
        void apply(LivingEntity entity);
    }

    public enum GameModifier {
        /**
         * A duration of -1 makes the effect infinite. Amplifier 1 is level II, so NORMAL_SPEED (4)
         * gives V and INSANE_SPEED_3 (9) gives X.
         */
        EASY_SPEED("speed", ModifierTier.EASY, "modifier.randommob.speed_1", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 1))),
        EASY_ARMOR("what_a_defense", ModifierTier.EASY, "modifier.randommob.defense_1", e -> ChaosMobMod.equipArmor(e, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS)),
        EASY_GIANT("giant", ModifierTier.EASY, "modifier.randommob.giant", e -> {
            e.getPersistentData().putBoolean("randommob:giant", true);
            // Entities without a SCALE attribute still get the flag but keep their size.
            net.minecraft.world.entity.ai.attributes.AttributeInstance attr = e.getAttribute(Attributes.SCALE);
            if (attr != null) attr.setBaseValue(3.0D);
        }),
        NORMAL_IMMORTALITY("immortality", ModifierTier.NORMAL, "modifier.randommob.immortality", e -> e.getPersistentData().putBoolean("randommob:immortality", true)),
        NORMAL_SPEED("speed_2", ModifierTier.NORMAL, "modifier.randommob.speed_2", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 4))),
        NORMAL_AGGRESSIVE("too_aggressive", ModifierTier.NORMAL, "modifier.randommob.aggressive", e -> e.getPersistentData().putBoolean("randommob:aggressive", true)),
        HARD_BUILDER("builder", ModifierTier.HARD, "modifier.randommob.builder", e -> e.getPersistentData().putBoolean("randommob:builder", true)),
        HARD_ARMOR("full_defense", ModifierTier.HARD, "modifier.randommob.defense_2", e -> ChaosMobMod.equipArmor(e, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS)),
        INSANE_RANDOM("random_x5", ModifierTier.INSANE, "modifier.randommob.random_5", e -> {
            // Only non-INSANE modifiers are eligible. This keeps INSANE_RANDOM from picking itself
            // and recursing, and keeps the other INSANE effects out of the mix.
            List<GameModifier> pool = Arrays.stream(GameModifier.values()).filter(m -> m.tier != ModifierTier.INSANE).collect(Collectors.toList());
            // Collections.shuffle uses its own randomness, not RANDOM.
            Collections.shuffle(pool);
            // Takes up to five distinct modifiers, or fewer if the pool is smaller. No-op entries
            // such as EASY_NOTHING can use up some of the five.
            for (int i = 0; i < 5 && i < pool.size(); i++) pool.get(i).action.apply(e);
        }),
        INSANE_BUILDER("builder_2", ModifierTier.INSANE, "modifier.randommob.builder_2", e -> e.getPersistentData().putBoolean("randommob:builder2", true)),
        NORMAL_MINIMALISM("minimalism", ModifierTier.NORMAL, "modifier.randommob.minimalism", e -> {
            e.getPersistentData().putBoolean("randommob:minimalism", true);
            net.minecraft.world.entity.ai.attributes.AttributeInstance attr = e.getAttribute(Attributes.SCALE);
            if (attr != null) attr.setBaseValue(0.4D);
        }),
        EASY_GIFT("what_a_gift", ModifierTier.EASY, "modifier.randommob.gift", e -> e.getPersistentData().putBoolean("randommob:gift", true)),
        HARD_MULTIPLICATION("multiplication", ModifierTier.HARD, "modifier.randommob.multiplication", e -> {
            net.minecraft.world.level.Level level = e.level();
            // Copies are only spawned in a ServerLevel. On the client this modifier does nothing.
            if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                // Spawns two to four copies, since nextInt(3) returns 0 to 2.
                int count = 2 + ChaosMobMod.RANDOM.nextInt(3);
                for (int i = 0; i < count; i++) {
                    // Each copy is a fresh entity of the same type. The other modifiers already on
                    // e are not applied to it here.
                    net.minecraft.world.entity.Entity copy = e.getType().create(sl);
                    if (copy instanceof LivingEntity livingCopy) {
                        // Random offset of up to ±1.5 blocks on X and Z, at the same height as the
                        // source.
                        livingCopy.setPos(e.getX() + (ChaosMobMod.RANDOM.nextDouble() - 0.5D) * 3.0D, e.getY(), e.getZ() + (ChaosMobMod.RANDOM.nextDouble() - 0.5D) * 3.0D);
                        // The position is set first because the difficulty is read at the copy's
                        // block position. finalizeSpawn must run before addFreshEntity.
                        if (livingCopy instanceof net.minecraft.world.entity.Mob mob) mob.finalizeSpawn(sl, sl.getCurrentDifficultyAt(livingCopy.blockPosition()), net.minecraft.world.entity.MobSpawnType.COMMAND, null);
                        ChaosMobMod.inheritHelperFrom(livingCopy, e);
                        sl.addFreshEntity(livingCopy);
                    }
                }
            }
        }),
        /**
         * Only a Mob has AI to switch off. Other living entities are left unchanged.
         */
        EASY_WHAT("what", ModifierTier.EASY, "modifier.randommob.what", e -> { if (e instanceof net.minecraft.world.entity.Mob mob) mob.setNoAi(true); }),
        EASY_ONE_HIT("one_hit", ModifierTier.EASY, "modifier.randommob.one_hit", e -> {
            e.getPersistentData().putBoolean("randommob:one_hit", true);
            net.minecraft.world.entity.ai.attributes.AttributeInstance attr = e.getAttribute(Attributes.MAX_HEALTH);
            // If there is no MAX_HEALTH attribute, health is still set to 1 but the maximum stays
            // as it was.
            if (attr != null) attr.setBaseValue(1.0D);
            e.setHealth(1.0F);
        }),
        EASY_HELPER("helper", ModifierTier.EASY, "modifier.randommob.helper", ChaosMobMod::markAsHelper),
        NORMAL_THIEF("hey_where_are_you_going", ModifierTier.NORMAL, "modifier.randommob.thief", e -> {
            e.getPersistentData().putBoolean("randommob:thief", true);
            // Stealing only happens on the server, but the flag is set on both sides.
            if (!e.level().isClientSide) {
                // Only a player within 10 blocks can be robbed. With none in range, only the flag
                // remains.
                Player p = e.level().getNearestPlayer(e, 10.0D);
                if (p != null) {
                    for (int i = 0; i < p.getInventory().getContainerSize(); ++i) {
                        ItemStack stack = p.getInventory().getItem(i);
                        // Takes the first non-empty slot in inventory order that isBlockedBarrier
                        // does not exclude.
                        if (!stack.isEmpty() && !ChaosMobMod.isBlockedBarrier(stack)) {
                            // The stack is saved before it is removed, so the tag holds the full
                            // stack.
                            net.minecraft.nbt.Tag itemTag = stack.saveOptional(e.level().registryAccess());
                            // Only one stolen stack is kept. A later write under this key would
                            // overwrite it.
                            e.getPersistentData().put("randommob:stolen_item", itemTag);
                            // Removes the whole stack, not a single item.
                            p.getInventory().removeItemNoUpdate(i);
                            e.level().playSound(null, e.blockPosition(), net.minecraft.sounds.SoundEvents.FOX_SNIFF, net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
                            break;
                        }
                    }
                }
            }
        }),
        EASY_STEVE("steve", ModifierTier.EASY, "modifier.randommob.steve", e -> {
            e.setCustomName(Component.literal("Steve"));
            e.setCustomNameVisible(true);
        }),
        HARD_LOUD("too_loud", ModifierTier.HARD, "modifier.randommob.loud", e -> e.getPersistentData().putBoolean("randommob:loud", true)),
        EASY_RANDOM_DROP("random_drop", ModifierTier.EASY, "modifier.randommob.random_drop", e -> e.getPersistentData().putBoolean("randommob:random_drop", true)),
        EASY_NOTHING("nothing", ModifierTier.EASY, "modifier.randommob.nothing", e -> {}),
        INSANE_SPEED_3("speed_3", ModifierTier.INSANE, "modifier.randommob.speed_3", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 9))),
        /**
         * Touches no entity data, only the shared static flag.
         */
        INSANE_PARTY("party", ModifierTier.INSANE, "modifier.randommob.party", e -> ChaosMobMod.partyPending = true),
        HARD_INFECTION("infection", ModifierTier.HARD, "modifier.randommob.infection", e -> e.getPersistentData().putBoolean("randommob:infection", true)),
        EASY_SLOW_1("slowness", ModifierTier.EASY, "modifier.randommob.slow_1", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, -1, 1))),
        EASY_SLOW_2("slowness_2", ModifierTier.EASY, "modifier.randommob.slow_2", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, -1, 3))),
        NORMAL_MAGNET("magnet", ModifierTier.NORMAL, "modifier.randommob.magnet", e -> e.getPersistentData().putBoolean("randommob:magnet", true)),
        NORMAL_STICKY("sticky", ModifierTier.NORMAL, "modifier.randommob.sticky", e -> e.getPersistentData().putBoolean("randommob:sticky", true)),
        /**
         * The ambient and particle flags are false so nothing visible gives the mob away.
         */
        NORMAL_INVISIBILITY("invisibility", ModifierTier.NORMAL, "modifier.randommob.invisibility", e -> e.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, -1, 0, false, false))),
        NORMAL_BOOM("boom", ModifierTier.NORMAL, "modifier.randommob.boom", e -> e.getPersistentData().putBoolean("randommob:boom", true)),
        HARD_WIZARD("wizard", ModifierTier.HARD, "modifier.randommob.wizard", e -> e.getPersistentData().putBoolean("randommob:wizard", true)),
        EASY_SLEEPY("sleepy", ModifierTier.EASY, "modifier.randommob.sleepy", e -> e.getPersistentData().putBoolean("randommob:sleepy", true)),
        /**
         * Stores a direction of either 1 or -1.
         */
        EASY_DANCER("dancer", ModifierTier.EASY, "modifier.randommob.dancer", e -> { e.getPersistentData().putBoolean("randommob:dancer", true); e.getPersistentData().putInt("randommob:dancer_dir", ChaosMobMod.RANDOM.nextBoolean() ? 1 : -1); }),
        EASY_COWARD("coward", ModifierTier.EASY, "modifier.randommob.coward", e -> e.getPersistentData().putBoolean("randommob:coward", true)),
        EASY_WEAKLING("weakling", ModifierTier.EASY, "modifier.randommob.weakling", e -> e.getPersistentData().putBoolean("randommob:weakling", true)),
        EASY_VEGAN("vegan", ModifierTier.EASY, "modifier.randommob.vegan", e -> e.getPersistentData().putBoolean("randommob:vegan", true)),
        NORMAL_POISONOUS("poisonous", ModifierTier.NORMAL, "modifier.randommob.poisonous", e -> e.getPersistentData().putBoolean("randommob:poisonous", true)),
        NORMAL_FARMER("farmer", ModifierTier.NORMAL, "modifier.randommob.farmer", e -> e.getPersistentData().putBoolean("randommob:farmer", true)),
        NORMAL_BOUND("bound", ModifierTier.NORMAL, "modifier.randommob.bound", e -> e.getPersistentData().putBoolean("randommob:bound", true)),
        NORMAL_THIEF_2("hey_where_are_you_going_2", ModifierTier.NORMAL, "modifier.randommob.thief_2", e -> { e.getPersistentData().putBoolean("randommob:thief2", true); if (!e.level().isClientSide) ChaosMobMod.stealItems(e, 2); }),
        NORMAL_FREEZE("freeze", ModifierTier.NORMAL, "modifier.randommob.freeze", e -> e.getPersistentData().putBoolean("randommob:freeze", true)),
        HARD_SUMMONER("summoner", ModifierTier.HARD, "modifier.randommob.summoner", e -> e.getPersistentData().putBoolean("randommob:summoner", true)),
        HARD_LAVA("lava", ModifierTier.HARD, "modifier.randommob.lava", e -> { e.getPersistentData().putBoolean("randommob:lava", true); e.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false)); }),
        INSANE_ROULETTE("roulette", ModifierTier.INSANE, "modifier.randommob.roulette", e -> { e.getPersistentData().putBoolean("randommob:roulette", true); ChaosMobMod.applyRouletteModifier(e, ChaosMobMod.pickRouletteModifier()); }),
        /**
         * Aggression keys are removed and targets are cleared so a mob that was already hostile
         * stops at once.
         */
        EASY_WATCHING("just_watching", ModifierTier.EASY, "modifier.randommob.wave", e -> { e.getPersistentData().putBoolean("randommob:watching", true); e.getPersistentData().remove("randommob:enraged_by_loud"); e.getPersistentData().remove("randommob:aggressive"); if (e instanceof net.minecraft.world.entity.Mob mob) { mob.setNoAi(true); mob.setTarget(null); mob.setLastHurtByMob(null); } }),
        EASY_ARS("ars", ModifierTier.EASY, "modifier.randommob.ars", e -> { e.getPersistentData().putBoolean("randommob:ars", true); e.setCustomName(Component.literal("Ars")); e.setCustomNameVisible(true); if (e instanceof net.minecraft.world.entity.Mob mob) { mob.setNoAi(true); mob.setTarget(null); } }),
        EASY_GOLDEN("midas_kinda", ModifierTier.EASY, "modifier.randommob.golden", e -> e.getPersistentData().putBoolean("randommob:golden", true)),
        EASY_MIRROR("doppelganger", ModifierTier.EASY, "modifier.randommob.mirror", e -> { 
            e.getPersistentData().putBoolean("randommob:mirror", true); 
            Player nearest = e.level().getNearestPlayer(e, 64.0D);
            // Uses "Steve" as the name when no player is within 64 blocks. In that case no owner
            // UUID is stored and nothing is synced.
            String name = nearest != null ? nearest.getGameProfile().getName() : "Steve";
            e.setCustomName(Component.literal(name)); 
            e.setCustomNameVisible(true); 
            if (nearest != null) {
                e.getPersistentData().putUUID("randommob:mirror_owner", nearest.getUUID());
                ChaosMobMod.syncMirrorFromPlayer(e, nearest);
            }
            if (e instanceof net.minecraft.world.entity.Mob mob) {
                mob.setNoAi(true);
                // Zero drop chance in every slot keeps mirrored equipment from dropping when the
                // mob dies.
                for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) mob.setDropChance(slot, 0.0F);
            }
        }),
        EASY_CHICKEN_RIDER("chicken_taxi", ModifierTier.EASY, "modifier.randommob.chicken_rider", e -> e.getPersistentData().putBoolean("randommob:chicken_rider", true)),
        /**
         * Clears the same aggression state as EASY_WATCHING but leaves the AI running.
         */
        EASY_LOVE("peace_and_gum", ModifierTier.EASY, "modifier.randommob.love", e -> { e.getPersistentData().putBoolean("randommob:love", true); e.getPersistentData().remove("randommob:enraged_by_loud"); e.getPersistentData().remove("randommob:aggressive"); if (e instanceof net.minecraft.world.entity.Mob mob) { mob.setTarget(null); mob.setLastHurtByMob(null); } }),
        EASY_SLIPPERY("slippery_floor", ModifierTier.EASY, "modifier.randommob.slippery", e -> e.getPersistentData().putBoolean("randommob:slippery", true)),
        EASY_DJ("dj", ModifierTier.EASY, "modifier.randommob.dj", e -> e.getPersistentData().putBoolean("randommob:dj", true)),
        EASY_NOTHING_2("nothing_2", ModifierTier.EASY, "modifier.randommob.nothing_2", e -> {}),
        NORMAL_REGEN("band_aid", ModifierTier.NORMAL, "modifier.randommob.regen", e -> e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, -1, 0))),
        NORMAL_STRENGTH("gym_rat", ModifierTier.NORMAL, "modifier.randommob.strength", e -> e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, -1, 0))),
        NORMAL_FIRE_PUNCH("hot_hands", ModifierTier.NORMAL, "modifier.randommob.fire_punch", e -> e.getPersistentData().putBoolean("randommob:fire_punch", true)),
        NORMAL_LIFESTEAL("life_for_life", ModifierTier.NORMAL, "modifier.randommob.lifesteal", e -> e.getPersistentData().putBoolean("randommob:lifesteal", true)),
        NORMAL_SUN_HATER("aaaa_the_sun", ModifierTier.NORMAL, "modifier.randommob.sun_hater", e -> e.getPersistentData().putBoolean("randommob:sun_hater", true)),
        NORMAL_BACKUP("its_a_trap", ModifierTier.NORMAL, "modifier.randommob.backup", e -> e.getPersistentData().putBoolean("randommob:backup", true)),
        HARD_WITHER_TOUCH("withered_touch", ModifierTier.HARD, "modifier.randommob.wither_touch", e -> e.getPersistentData().putBoolean("randommob:wither_touch", true)),
        HARD_LIGHTNING("thunderbringer", ModifierTier.HARD, "modifier.randommob.lightning", e -> e.getPersistentData().putBoolean("randommob:lightning", true)),
        HARD_MINI_BOSS("side_boss", ModifierTier.HARD, "modifier.randommob.mini_boss", e -> {
            e.getPersistentData().putBoolean("randommob:mini_boss", true);
            net.minecraft.world.entity.ai.attributes.AttributeInstance attr = e.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                // Triples the base health, with a floor of 60. A base of 20 gives 60 and a base of
                // 30 gives 90.
                double boosted = Math.max(60.0D, attr.getBaseValue() * 3.0D);
                attr.setBaseValue(boosted);
                // Health is set to the new maximum so the mini boss starts at full health.
                e.setHealth((float)boosted);
            }
            // The boss bar is created even when there is no MAX_HEALTH attribute.
            ChaosMobMod.createMiniBossBar(e);
        }),
        HARD_BLOCK("block", ModifierTier.HARD, "modifier.randommob.block", ChaosMobMod::applyBlockLock),
        EASY_FIREFLY("firefly", ModifierTier.EASY, "modifier.randommob.firefly", e -> {
            e.getPersistentData().putBoolean("randommob:firefly", true);
            // The last three flags hide particles and the effect icon, so only the glow outline
            // shows.
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
        }),
        EASY_NO_SPRINT("no_sprint", ModifierTier.EASY, "modifier.randommob.no_sprint", e -> {
            e.getPersistentData().putBoolean("randommob:no_sprint", true);
            ChaosMobMod.registerNoSprintMob(e);
        }),
        NORMAL_WEBBER("webber", ModifierTier.NORMAL, "modifier.randommob.webber", e -> e.getPersistentData().putBoolean("randommob:webber", true)),
        NORMAL_FIREFLY_2("firefly_2", ModifierTier.NORMAL, "modifier.randommob.firefly_2", e -> {
            e.getPersistentData().putBoolean("randommob:firefly_2", true);
            // Unlike EASY_FIREFLY, the glow lasts only 60 ticks, which is three seconds.
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
        }),
        NORMAL_XP_THIEF("xp_thief", ModifierTier.NORMAL, "modifier.randommob.xp_thief", ChaosMobMod::applyXpThief),
        HARD_TIMER("timer", ModifierTier.HARD, "modifier.randommob.timer", ChaosMobMod::applyTimerModifier),
        INSANE_MOB_SWAP("seat_swap", ModifierTier.INSANE, "modifier.randommob.mob_swap", e -> e.getPersistentData().putBoolean("randommob:mob_swap", true)),
        INSANE_WARDEN_JR("baby_warden", ModifierTier.INSANE, "modifier.randommob.warden_jr", e -> e.getPersistentData().putBoolean("randommob:warden_jr", true)),
        EASY_SNEEZY("sneezy", ModifierTier.EASY, "modifier.randommob.sneezy", e -> e.getPersistentData().putBoolean("randommob:sneezy", true)),
        EASY_FIREWORK("firework", ModifierTier.EASY, "modifier.randommob.firework", e -> e.getPersistentData().putBoolean("randommob:firework", true)),
        NORMAL_HUNGRY("hungry", ModifierTier.NORMAL, "modifier.randommob.hungry", e -> e.getPersistentData().putBoolean("randommob:hungry", true)),
        NORMAL_BEEKEEPER("beekeeper", ModifierTier.NORMAL, "modifier.randommob.beekeeper", ChaosMobMod::applyBeekeeper);

        /**
         * commandName and translationKey do not always follow the constant name. For example,
         * EASY_WATCHING uses "just_watching" and "modifier.randommob.wave".
         */
        final String commandName;
        final ModifierTier tier;
        final String translationKey;
        final ModifierAction action;

        GameModifier(String commandName, ModifierTier tier, String translationKey, ModifierAction action) {
            this.commandName = commandName;
            this.tier = tier;
            this.translationKey = translationKey;
            this.action = action;
        }
    }
}
