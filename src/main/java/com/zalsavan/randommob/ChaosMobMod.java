/*
 * Runs a server-side minigame in which a countdown spawns a random living entity at a random
 * player's feet every interval and gives it one modifier. The modifier is picked by tier weights
 * from the current difficulty, or forced with the setmodifier command. A modifier either acts once
 * when applied or only stores a randommob:-prefixed flag in the entity's persistent data. The
 * per-entity tick handler reads those flags every tick and runs the matching behaviour, and the
 * damage, target, death, conversion and leave handlers read the same flags. Shared static state
 * holds the main timer, the party countdown, boss bars keyed by mob UUID, sprint-blocking mobs,
 * glow links, slot locks and restores queued for offline players; stop and server shutdown reset
 * most of it. Killing an ender dragon while running ends the game as a victory.
 */
package com.zalsavan.randommob;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * All state lives in static fields, so the event-handler instance methods and the static helpers
 * share one copy of it. Only the no-sprint set and its flag use thread-safe types, because
 * isNoSprintActiveForClient may be read away from the server tick.
 */
public class ChaosMobMod {

    public static final String MODID = "randommob";
    /**
     * Set on every entity this mod changes. The per-entity tick handler returns early for entities
     * without it, so any modifier whose effect comes from ticking must also carry this key;
     * applyModifier and the conversion handler write the same key as a literal.
     */
    public static final String NBT_TRACKED = MODID + ":tracked";

    /**
     * True from startMinigame until stopMinigame or server shutdown. It gates the spawn countdown,
     * the shared and per-mob boss bars, no-sprint enforcement and death counting.
     */
    private static boolean isRunning = false;
    /**
     * Live copy of the spawn-chat setting. It is checked before every spawn and roulette
     * broadcast, and the enable and disable chat commands change it together with the config.
     */
    private static boolean chatMessagesEnabled = true;
    /**
     * Ticks left until the next random spawn. It drops by one per server tick outside a party and
     * is reset to currentMaxTicks after each spawn.
     */
    private static int timerTicks = 0;
    private static final int DEFAULT_INTERVAL_TICKS = 600; // 30 seconds
    /**
     * Full spawn interval in ticks, which is the configured or chosen number of seconds times 20.
     * For example, 45 seconds gives 900 ticks.
     */
    private static int currentMaxTicks = DEFAULT_INTERVAL_TICKS;
    /**
     * Remaining ticks of the victory firework show. The server tick fires a round of rockets
     * whenever the decremented value is a multiple of 10.
     */
    private static int fireworkTicks = 0;
    /**
     * Shared countdown bar shown to players while a game runs. startMinigame replaces it, and
     * shutdown detaches and nulls it.
     */
    private static ServerBossEvent bossBar;
    /**
     * One generator shared by spawn picks, modifier rolls, position offsets, colours and sound
     * pitches.
     */
    private static final Random RANDOM = new Random();
    /**
     * Raised only by the party modifier's action. Whoever applied the modifier checks it right
     * after, starts the countdown, and leaves the spawned entity out of the world instead of
     * adding it.
     */
    private static boolean partyPending = false;
    /**
     * Ticks of party countdown left. The value 100 gives the five-second warning before the party
     * starts.
     */
    private static int partyCountdownTicks = 0;
    /**
     * Ticks of active party left. While this or the countdown is positive, the main spawn timer is
     * frozen.
     */
    private static int partyActiveTicks = 0;
    /**
     * Ticks until the next party spawn. It is reset to 40 after each one and may go to -1 on the
     * first party tick.
     */
    private static int partySpawnCooldown = 0;
    /**
     * Server saved when a party begins, because the tick handler's party branches run outside the
     * isRunning check and use it to broadcast and spawn. It is set to null when the party ends or
     * the game stops.
     */
    private static MinecraftServer partyServer = null;

    /**
     * Deaths per player UUID in the current game. A player death merges into it only while
     * running, and the map is printed highest first and cleared on the next start or on shutdown.
     */
    private static final Map<UUID, Integer> deathCounts = new HashMap<>();
    /**
     * Health bars of mini-boss mobs, keyed by the mob's UUID. This lets a bar be found each tick,
     * moved to the new UUID on conversion, and removed on death or when the mob leaves.
     */
    private static final Map<UUID, ServerBossEvent> miniBossBars = new HashMap<>();
    // === Boss bars ===
    private static final Map<UUID, ServerBossEvent> timerBossBars = new HashMap<>();

    /**
     * Difficulty in force. Through GameDifficulty it supplies the hostile spawn chance, the tier
     * weights and the party and loud multipliers. applyConfig and setdifficulty change it.
     */
    private static GameDifficulty currentDifficulty = GameDifficulty.NORMAL;
    /** UUIDs of mobs currently carrying the No Sprint modifier. */
    private static final Set<UUID> activeNoSprintMobs = ConcurrentHashMap.newKeySet();
    /**
     * Last known no-sprint state. syncNoSprintState, clearNoSprintMobs and setClientNoSprintActive
     * write it. It is volatile so that a write made on one thread is seen by a reader on another.
     */
    private static volatile boolean clientNoSprintActive = false;
    // Firefly II source -> entities it currently makes glow.
    private static final Map<UUID, Set<UUID>> firefly2Affected = new HashMap<>();
    /**
     * Scan reach in blocks around a Firefly II source. The bounding box is inflated by this on
     * every side, so the area is a cube, not a sphere.
     */
    private static final int FIREFLY_II_RADIUS = 16;
    /**
     * Length of a timer mob's countdown in ticks and the full-scale divisor of its bar. Six
     * hundred ticks are 30 steps of 20.
     */
    private static final int MOB_TIMER_TICKS = 600;
    /**
     * Cap on summons per summoner mob. It is compared against the mob's own
     * randommob:summon_count, so each summoner has its own budget.
     */
    private static final int SUMMONER_MAX_SPAWNS = 8;
    /**
     * Bee count bounds, both inclusive. applyBeekeeper draws uniformly from 2 to 5.
     */
    private static final int BEEKEEPER_MIN_BEES = 2;
    private static final int BEEKEEPER_MAX_BEES = 5;
    /**
     * Anger time given to each summoned bee, 1200 ticks or one minute.
     */
    private static final int BEEKEEPER_ANGER_TICKS = 1200;
    /**
     * Food exhaustion added once per second to each player in range of a hungry mob.
     */
    private static final float HUNGRY_EXHAUSTION_PER_SECOND = 2.0F;
    /**
     * Half-width of the box around a hungry mob inside which players are drained.
     */
    private static final double HUNGRY_RADIUS = 8.0;
    /**
     * Explosion shapes from which each death-firework rocket draws one at random.
     */
    private static final FireworkExplosion.Shape[] FIREWORK_SHAPES = {FireworkExplosion.Shape.SMALL_BALL,
            FireworkExplosion.Shape.LARGE_BALL, FireworkExplosion.Shape.STAR, FireworkExplosion.Shape.CREEPER,
            FireworkExplosion.Shape.BURST};
    /**
     * Share of stolen XP that comes back when an XP thief dies, is discarded or is cleared. It is
     * rounded down, with a minimum of one point.
     */
    private static final double XP_THIEF_RETURN_RATIO = 0.6;
    /**
     * Note-block sounds a DJ mob picks from every half second. The raw array type needs the
     * unchecked suppression because a generic array cannot be created directly.
     */
    @SuppressWarnings("unchecked")
    private static final Holder.Reference<SoundEvent>[] DJ_NOTES = new Holder.Reference[]{SoundEvents.NOTE_BLOCK_HARP,
            SoundEvents.NOTE_BLOCK_BASS, SoundEvents.NOTE_BLOCK_PLING, SoundEvents.NOTE_BLOCK_BELL,
            SoundEvents.NOTE_BLOCK_CHIME, SoundEvents.NOTE_BLOCK_FLUTE, SoundEvents.NOTE_BLOCK_GUITAR,
            SoundEvents.NOTE_BLOCK_BIT, SoundEvents.NOTE_BLOCK_BANJO, SoundEvents.NOTE_BLOCK_XYLOPHONE};

    /**
     * Reloads the interval, chat toggle and difficulty from config. While running, it shortens the
     * current countdown if it now exceeds the new interval: 500 ticks left with a new 15-second
     * interval becomes 300. It then redraws the bar with no party state.
     */
    public static void applyConfig() {
        currentMaxTicks = Config.DEFAULT_SPAWN_SECONDS.get() * 20;
        chatMessagesEnabled = Config.ENABLE_SPAWN_CHAT.get();
        currentDifficulty = Config.getDifficulty();
        if (isRunning) {
            if (timerTicks > currentMaxTicks) timerTicks = currentMaxTicks;
            if (bossBar != null)
                ModFeedback.updateBossBar(bossBar, timerTicks, currentMaxTicks, false, false, 0);
        }
    }

    /** Current difficulty scaling. */
    public static GameDifficulty getCurrentDifficulty() {
        return currentDifficulty;
    }


    // Friendly marker set by markAsHelper.
    private static boolean isHelper(LivingEntity entity) {
        return entity.getPersistentData().getBoolean("randommob:helper");
    }

    // Active pacifist modifiers.
    private static boolean isPacifist(LivingEntity entity) {
        // Love and watching count as pacifist. The target and damage handlers use this check, but
        // the vegan flag is not part of it.
        CompoundTag data = entity.getPersistentData();
        return data.getBoolean("randommob:love")
                || data.getBoolean("randommob:watching");
    }

    // Any mob meant never to aggress.
    private static boolean neverTargetsPlayers(LivingEntity entity) {
        // Adds vegan to the pacifist and helper checks. Vegan mobs therefore skip the aggression,
        // poison, freeze, hunger and wizard branches, but unlike pacifists they are not stopped by
        // the target and damage events.
        return isHelper(entity) || isPacifist(entity)
                || entity.getPersistentData().getBoolean("randommob:vegan");
    }

    // Set the persisted helper marker and remove any hostile drive.
    private static void markAsHelper(LivingEntity entity) {
        // Also sets the tracked flag, so the tick handler runs the helper's follow-and-defend
        // logic. Dropping the aggression flags and current targets ends any hostility begun before
        // the mob became a helper.
        entity.getPersistentData().putBoolean("randommob:helper", true);
        entity.getPersistentData().putBoolean(NBT_TRACKED, true);
        entity.getPersistentData().remove("randommob:enraged_by_loud");
        entity.getPersistentData().remove("randommob:aggressive");
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
        }
    }


    // A mob becomes a helper when its source is one.
    private static void inheritHelperFrom(LivingEntity entity, LivingEntity source) {
        // Only the helper marker spreads this way. None of the source's other modifiers are copied
        // to the new mob.
        if (isHelper(source)) markAsHelper(entity);
    }

    /**
     * Any existing bar for the same UUID is removed first, so a mob never owns two. The bar goes
     * to players online now; later arrivals are added by the join and respawn handlers.
     */
    private static void createMiniBossBar(LivingEntity mob) {
        // An entity without a server has no player list to show the bar to.
        if (mob.getServer() == null) return;
        removeMiniBossBar(mob.getUUID());
        ServerBossEvent bar = new ServerBossEvent(mob.getDisplayName(),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        bar.setProgress(1.0F);
        for (ServerPlayer player : mob.getServer().getPlayerList().getPlayers()) {
            bar.addPlayer(player);
        }
        miniBossBars.put(mob.getUUID(), bar);
    }

    private static void updateMiniBossBar(LivingEntity mob) {
        ServerBossEvent bar = miniBossBars.get(mob.getUUID());
        if (bar == null) return;
        bar.setName(mob.getDisplayName());
        // A zero max health gives an empty bar instead of dividing by zero. For example, 45 of 60
        // health shows 0.75.
        float progress = (mob.getMaxHealth() > 0) ? mob.getHealth() / mob.getMaxHealth() : 0.0F;
        bar.setProgress(Mth.clamp(progress, 0.0F, 1.0F));
    }

    private static void removeMiniBossBar(UUID uuid) {
        // The map entry is removed before the bar is hidden and emptied, so a later lookup for
        // this UUID finds nothing. A missing entry makes this a no-op.
        ServerBossEvent bar = miniBossBars.remove(uuid);
        if (bar != null) {
            bar.setVisible(false);
            bar.removeAllPlayers();
        }
    }

    private static void clearAllMiniBossBars() {
        // Detaches every player from every mini-boss bar and then empties the map. It is used when
        // the game stops or the server shuts down.
        for (ServerBossEvent bar : miniBossBars.values()) bar.removeAllPlayers();
        miniBossBars.clear();
    }


    /**
     * Builds the countdown bar a timer mob shows while the game runs. Like the mini-boss bar, any
     * older bar for the UUID goes first and only current players are added.
     */
    private static void createTimerBar(LivingEntity mob) {
        if (mob.getServer() == null) return;
        removeTimerBar(mob.getUUID());
        // Reads the remaining time the mob carries, so a bar rebuilt after a reload, a stop and
        // restart, or a conversion resumes from that value.
        int ticksLeft = mob.getPersistentData().getInt("randommob:timer_ticks");
        // Zero or less, as with a missing key, shows a full 600-tick bar. This fallback is for
        // display only; the stored value is left unchanged.
        if (ticksLeft <= 0) ticksLeft = MOB_TIMER_TICKS;
        // Rounded up, so the last partial second reads 1 rather than 0. For example, 590 ticks
        // shows 30 seconds and 10 ticks shows 1.
        int secondsLeft = (int) Math.ceil(ticksLeft / 20.0);
        ServerBossEvent bar = new ServerBossEvent(
                Component.translatable("bossbar.randommob.mob_timer", secondsLeft)
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);
        // The divisor is the MOB_TIMER_TICKS set by applyTimerModifier, so a fresh timer bar
        // starts at full progress.
        bar.setProgress(Mth.clamp((float) ticksLeft / MOB_TIMER_TICKS, 0.0F, 1.0F));
        for (ServerPlayer player : mob.getServer().getPlayerList().getPlayers())
            bar.addPlayer(player);
        timerBossBars.put(mob.getUUID(), bar);
    }

    /**
     * Called once per second from tickTimerMob while running. Negative stored values are clamped
     * to 0, so a mob that outlived its blast shows 0 seconds and an empty bar.
     */
    private static void updateTimerBar(LivingEntity mob) {
        ServerBossEvent bar = timerBossBars.get(mob.getUUID());
        if (bar == null) return;
        int ticksLeft = Math.max(0, mob.getPersistentData().getInt("randommob:timer_ticks"));
        int secondsLeft = (int) Math.ceil(ticksLeft / 20.0);
        bar.setName(Component.translatable("bossbar.randommob.mob_timer", secondsLeft)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        bar.setProgress(Mth.clamp((float) ticksLeft / MOB_TIMER_TICKS, 0.0F, 1.0F));
    }

    private static void removeTimerBar(UUID uuid) {
        ServerBossEvent bar = timerBossBars.remove(uuid);
        if (bar != null) {
            bar.setVisible(false);
            bar.removeAllPlayers();
        }
    }

    private static void clearAllTimerBars() {
        for (ServerBossEvent bar : timerBossBars.values()) bar.removeAllPlayers();
        timerBossBars.clear();
    }

    /**
     * Starts a 600-tick countdown. tickTimerMob subtracts 20 once per second, so the blast comes
     * on the 30th step, about 30 seconds after applying.
     */
    private static void applyTimerModifier(LivingEntity mob) {
        CompoundTag data = mob.getPersistentData();
        data.putBoolean("randommob:timer", true);
        data.putInt("randommob:timer_ticks", MOB_TIMER_TICKS);
        data.remove("randommob:timer_exploded"); // one detonation per spawn
        // The bar appears at once. If the game is not running, the next tickTimerMob call removes
        // it again while the countdown itself continues.
        createTimerBar(mob);
    }

    private static void explodeTimerMob(LivingEntity mob) {
        // Explosions and damage happen only in a server level; on any other level this does
        // nothing.
        if (!(mob.level() instanceof ServerLevel level)) return;
        removeTimerBar(mob.getUUID());
        // Explosion first, so radius damage lands before the self-kill.
        level.explode(mob, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
                3.0F, false, Level.ExplosionInteraction.MOB);
        // Runs only if the blast left the mob alive. The maximum float damage kills through any
        // health boost unless the death is cancelled, as immortality does once.
        if (mob.isAlive())
            mob.hurt(level.damageSources().explosion(mob, mob), Float.MAX_VALUE);
    }

    // Counts a timer mob down and detonates it when the time runs out.
    private static void tickTimerMob(LivingEntity mob) {
        // Per-tick driver for timer mobs, called for every tracked entity. It does its own flag
        // check, so it returns at once for mobs without the timer.
        CompoundTag data = mob.getPersistentData();
        // A dead mob stops here, so a dying timer mob neither counts down nor explodes again.
        if (!data.getBoolean("randommob:timer") || !mob.isAlive()) return;
        // The bar is tied to the game running: it is rebuilt if missing while running and removed
        // while stopped. The countdown runs in both cases.
        if (isRunning) {
            if (!timerBossBars.containsKey(mob.getUUID())) createTimerBar(mob);
        } else {
            removeTimerBar(mob.getUUID());
        }
        // Once per second (every 20 ticks).
        if (mob.tickCount > 0 && mob.tickCount % 20 == 0) {
            // Subtracts one second's worth of ticks, so 600 becomes 580 on the first step and
            // reaches 0 on the 30th.
            int ticksLeft = data.getInt("randommob:timer_ticks") - 20;
            data.putInt("randommob:timer_ticks", ticksLeft);
            if (isRunning) updateTimerBar(mob);
            // The exploded flag limits the mob to one blast per apply, even when a survivor's
            // ticksLeft keeps falling below zero every second.
            if (ticksLeft <= 0 && !data.getBoolean("randommob:timer_exploded")) {
                data.putBoolean("randommob:timer_exploded", true);
                explodeTimerMob(mob);
            }
        }
    }

    // Steal a level (or a few points) from the nearest player and remember how much.
    private static void applyXpThief(LivingEntity mob) {
        // The flag is set before anything is taken, so the cleanup paths attempt a restore even
        // when nothing was stolen; without a stored amount that restore returns at once.
        mob.getPersistentData().putBoolean("randommob:xp_thief", true);
        if (mob.level().isClientSide) return;
        // The victim is the nearest player within 64 blocks. With none, the mob keeps the flag but
        // stores no amount.
        Player player = mob.level().getNearestPlayer(mob, 64.0);
        if (player == null) return;
        int stolen = 0;
        // With at least one level, exactly one level goes. For example, level 5 becomes 4, and the
        // recorded amount is the points level 4 needs to reach level 5.
        if (player.experienceLevel >= 1) {
            player.giveExperienceLevels(-1);
            // Taking a level need not lower totalExperience, so the stolen points are the ones
            // the lost level held: those needed from the new level to the next.
            stolen = player.getXpNeededForNextLevel();
        } else {
            int total = player.totalExperience;
            if (total > 0) {
                // Below level 1, a fifth of the total points is taken, clamped to 1..30. For
                // example, 100 points lose 20, 3 points lose 1, and 400 points lose 30.
                stolen = Math.max(1, Math.min(30, total / 5));
                player.giveExperiencePoints(-stolen);
            }
        }
        if (stolen > 0) {
            // The amount and the victim are kept on the mob, so restoreXpThief can return a share
            // later, including after a save and reload.
            mob.getPersistentData().putInt("randommob:xp_stolen", stolen);
            mob.getPersistentData().putUUID("randommob:xp_player", player.getUUID());
            mob.level().playSound(null, mob.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.HOSTILE, 0.6F, 0.5F);
        }
    }

    // Return a share of the stolen XP: to the player, held while they are offline,
    // or as orbs at the mob.
    private static void restoreXpThief(LivingEntity mob) {
        // Gives back a share of what applyXpThief took. It is called from cleanup on death,
        // discard and roulette clearing; without a stored amount it returns at once.
        CompoundTag data = mob.getPersistentData();
        if (!data.contains("randommob:xp_stolen")) return;
        int stolen = data.getInt("randommob:xp_stolen");
        UUID playerId = data.hasUUID("randommob:xp_player")
                ? data.getUUID("randommob:xp_player") : null;
        // Both keys are removed before any payout, so a second cleanup call on the same mob finds
        // nothing and pays nothing.
        data.remove("randommob:xp_stolen");
        data.remove("randommob:xp_player");
        if (stolen <= 0) return;
        // Examples: 15 stolen returns floor(9.0) = 9, and 1 stolen returns floor(0.6) = 0, which
        // is raised to 1.
        int restore = Math.max(1, (int) Math.floor(stolen * XP_THIEF_RETURN_RATIO));
        MinecraftServer server = mob.getServer();
        // With a known victim, the points go straight to them if online, or wait in memory if not.
        // Orbs at the mob are used only when the server or the victim's UUID is missing.
        if (server != null && playerId != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                player.giveExperiencePoints(restore);
            } else {
                // Player offline: hold in memory until they return.
                PENDING_XP_RESTORES.computeIfAbsent(playerId, k -> new ArrayList<>())
                        .add(new PendingXpRestore(worldNameOf(server), restore));
            }
        } else {
            spawnExperienceOrbs(mob, restore);
        }
    }

    // XP restore waiting for an offline player.
    private record PendingXpRestore(String world, int points) {}

    // Pending XP restores, in-memory and never persisted. Applied
    // when the player is back in the same world.
    private static final Map<UUID, List<PendingXpRestore>> PENDING_XP_RESTORES =
            new HashMap<>();

    /**
     * Slot indices 0 to 35 cover the hotbar and the main inventory of the vanilla player
     * inventory. Armour and offhand lie past them and are never locked.
     */
    private static final int BLOCK_MAIN_SLOTS = 36;

    // Apply any XP restore pending for this player in the current world.
    private static void consumePendingXpRestores(ServerPlayer player) {
        // Called on login. It pays out queued XP for the current save, leaves entries for other
        // saves queued, and returns at once when nothing is queued for this player.
        MinecraftServer server = player.getServer();
        if (server == null) return;
        List<PendingXpRestore> pending = PENDING_XP_RESTORES.get(player.getUUID());
        if (pending == null) return;
        String world = worldNameOf(server);
        // Entries for other saves are collected and written back. The map entry is dropped once
        // none remain, so no empty lists are kept.
        List<PendingXpRestore> remaining = new ArrayList<>();
        for (PendingXpRestore entry : pending) {
            if (entry.world().equals(world)) {
                player.giveExperiencePoints(entry.points());
            } else {
                remaining.add(entry);
            }
        }
        if (remaining.isEmpty()) PENDING_XP_RESTORES.remove(player.getUUID());
        else PENDING_XP_RESTORES.put(player.getUUID(), remaining);
    }

    // Spawn the stolen XP back as real orbs close to the mob.
    private static void spawnExperienceOrbs(LivingEntity mob, int points) {
        // Splits the points into orbs no larger than the cap, half a block above the mob's feet.
        // Zero or negative points spawn nothing.
        if (!(mob.level() instanceof ServerLevel level)) return;
        // For example, 5000 points spawn three orbs worth 2477, 2477 and 46.
        int remaining = points;
        while (remaining > 0) {
            int burst = Math.min(remaining, 2477); // largest vanilla orb value
            remaining -= burst;
            level.addFreshEntity(new ExperienceOrb(level,
                    mob.getX(), mob.getY() + 0.5, mob.getZ(), burst));
        }
    }


    // Locate a living entity by UUID in the server.
    private static LivingEntity findLivingByUuid(MinecraftServer server, UUID uuid) {
        // Searches every loaded dimension, since the entity may have changed level. It returns
        // null when no loaded entity has the UUID or the entity is not living.
        if (server == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    // Remove the glow this Firefly II source gave to the entities around it, and its own.
    private static void clearFirefly2Glow(LivingEntity entity) {
        // Ends a Firefly II source's glow. It runs on leave, on conversion and during cleanup, and
        // it clears both the entities this source lit and the source itself.
        UUID sourceUuid = entity.getUUID();
        MinecraftServer server = entity.getServer();

        // Clear every tracked affected entity.
        Set<UUID> affected = firefly2Affected.remove(sourceUuid);
        // Glow is removed only when the target's marker still names this source. A mob now stamped
        // by another Firefly II keeps its glow.
        if (affected != null && server != null) {
            for (UUID targetUuid : affected) {
                LivingEntity target = findLivingByUuid(server, targetUuid);
                if (target == null) continue;
                CompoundTag data = target.getPersistentData();
                if (data.hasUUID("randommob:firefly_2_source")
                        && data.getUUID("randommob:firefly_2_source").equals(sourceUuid)) {
                    data.remove("randommob:firefly_2_source");
                    target.removeEffect(MobEffects.GLOWING);
                }
            }
        }

        // Also sweep marked entities within 20 blocks.
        if (entity.level() instanceof ServerLevel level) {
            // The 20-block sweep catches marked entities the map no longer lists, for example
            // after the map was cleared on stop or after a restart emptied it.
            AABB scanBox = entity.getBoundingBox().inflate(20.0);
            for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, scanBox)) {
                CompoundTag data = other.getPersistentData();
                if (data.hasUUID("randommob:firefly_2_source")
                        && data.getUUID("randommob:firefly_2_source").equals(sourceUuid)) {
                    data.remove("randommob:firefly_2_source");
                    other.removeEffect(MobEffects.GLOWING);
                }
            }
        }

        // Finally clear the source's own glow.
        entity.removeEffect(MobEffects.GLOWING);
    }

    // Glow on every living entity within the fixed radius; re-scans every 10 ticks.
    private static void tickFirefly2(LivingEntity entity) {
        if (!entity.getPersistentData().getBoolean("randommob:firefly_2")) return;
        // Full scans run on ticks divisible by 10. The 60-tick glow given in each scan outlasts
        // the 10-tick gap, so targets stay lit between scans.
        if (entity.tickCount % 10 != 0) {
            // Between scans keep the source itself glowing, refreshed when under 30 ticks remain.
            MobEffectInstance selfGlow = entity.getEffect(MobEffects.GLOWING);
            if (selfGlow == null || selfGlow.getDuration() < 30) {
                entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
            }
            return;
        }
        UUID sourceUuid = entity.getUUID();

        AABB scanBox = entity.getBoundingBox().inflate(FIREFLY_II_RADIUS);
        List<LivingEntity> nearby = entity.level().getEntitiesOfClass(LivingEntity.class, scanBox);

        Set<UUID> inRange = new HashSet<>();
        // This set persists for each source across scans. It holds every entity lit so far that
        // has not yet been seen out of range.
        Set<UUID> tracked = firefly2Affected.computeIfAbsent(sourceUuid, k -> new HashSet<>());

        // Keep the source itself glowing so it is always visible.
        MobEffectInstance selfGlow = entity.getEffect(MobEffects.GLOWING);
        if (selfGlow == null || selfGlow.getDuration() < 30) {
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
        }

        for (LivingEntity other : nearby) {
            if (other == entity) continue;
            inRange.add(other.getUUID());
            tracked.add(other.getUUID());
            CompoundTag data = other.getPersistentData();
            // Each target is stamped with this source's UUID, so cleanup can tell whose glow it
            // is. A target in range of two sources carries the stamp of whichever scanned it last.
            data.putUUID("randommob:firefly_2_source", sourceUuid);
            other.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
        }

        // Mobs that have left the radius lose the sentinel and the effect.
        tracked.removeIf(uuid -> {
            // Entities seen in this scan stay tracked. Any other entity is un-lit if still stamped
            // by this source, and it is dropped from tracking either way, including entities no
            // longer loaded.
            if (inRange.contains(uuid)) return false;
            LivingEntity other = findLivingByUuid(entity.getServer(), uuid);
            if (other != null) {
                CompoundTag data = other.getPersistentData();
                if (data.hasUUID("randommob:firefly_2_source")
                        && data.getUUID("randommob:firefly_2_source").equals(sourceUuid)) {
                    data.remove("randommob:firefly_2_source");
                    other.removeEffect(MobEffects.GLOWING);
                }
            }
            return true;
        });
    }


    // Place a cobweb at the entity's feet when there is a free spot on solid ground.
    private static void tryPlaceCobwebAtFeet(ServerLevel level, LivingEntity entity) {
        // The cobweb goes at the block the entity's position falls in, or one block up when that
        // is solid.
        BlockPos feet = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        // Place into the block the entity occupies, or the one above,
        // whichever is a replaceable air/plant slot; if neither is free, skip placing.
        BlockState atFeet = level.getBlockState(feet);
        // A cobweb already at the feet keeps this position, and the check further down then skips
        // placing.
        if (!atFeet.isAir() && !atFeet.canBeReplaced() && !atFeet.is(Blocks.COBWEB)) {
            feet = feet.above();
            atFeet = level.getBlockState(feet);
        }
        // When neither block is air or replaceable, no web is placed.
        if (!atFeet.isAir() && !atFeet.canBeReplaced()) return;
        // There must be something solid directly below.
        BlockState below = level.getBlockState(feet.below());
        if (below.isAir() || below.canBeReplaced()) return;
        if (atFeet.is(Blocks.COBWEB)) return;
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(feet, Blocks.COBWEB.defaultBlockState(), 3);
    }


    // Reset the cobweb slowdown on a webber mob.
    private static void clearCobwebSlowdown(LivingEntity entity) {
        // Called after every living entity's tick. For webber mobs, overwriting the stuck state
        // with air and a zero multiplier keeps them from being slowed by the webs they lay.
        if (!entity.getPersistentData().getBoolean("randommob:webber")) return;
        entity.makeStuckInBlock(Blocks.AIR.defaultBlockState(), Vec3.ZERO);
    }

    // Every 10 ticks a webber leaves a cobweb at its feet.
    private static void tickWebber(LivingEntity entity) {
        if (!entity.getPersistentData().getBoolean("randommob:webber")) return;
        if (entity.level() instanceof ServerLevel level) {
            if (entity.tickCount % 10 != 0) return;
            tryPlaceCobwebAtFeet(level, entity);
        }
    }

    // Register / unregister a mob as a sprint blocker.
    private static void registerNoSprintMob(LivingEntity mob) {
        // Called every tick for each no-sprint mob. Adding a UUID that is already present is a
        // no-op, and clients are only told on the change from no blockers to some.
        boolean wasEmpty = activeNoSprintMobs.isEmpty();
        activeNoSprintMobs.add(mob.getUUID());
        if (wasEmpty) syncNoSprintState(mob.getServer());
    }

    private static void unregisterNoSprintMob(LivingEntity mob) {
        if (!activeNoSprintMobs.remove(mob.getUUID())) return; // was not registered
        // Clients hear about the change only when the last blocker is removed.
        if (activeNoSprintMobs.isEmpty()) syncNoSprintState(mob.getServer());
    }

    /**
     * Difficulty band of a modifier. Its colour styles the modifier name in chat, and the current
     * difficulty weighs the four bands when rolling.
     */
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

    /**
     * One-shot setup run when a modifier is applied. Ongoing behaviour comes from flags the setup
     * stores and that the tick and event handlers read.
     */
    @FunctionalInterface
    interface ModifierAction {
        void apply(LivingEntity entity);
    }

    /**
     * Sets the shared flag first and then sends the state to every player. With no server, only
     * the flag changes.
     */
    private static void syncNoSprintState(MinecraftServer server) {
        boolean active = !activeNoSprintMobs.isEmpty();
        clientNoSprintActive = active;
        if (server == null) return;
        PacketDistributor.sendToAllPlayers(new NoSprintPayload(active));
    }

    public static void setClientNoSprintActive(boolean active) {
        clientNoSprintActive = active;
    }

    /**
     * Also true while a server in the same process has any blocker, so the answer holds even
     * before a packet has set the flag.
     */
    public static boolean isNoSprintActiveForClient() {
        if (clientNoSprintActive) return true;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && !activeNoSprintMobs.isEmpty();
    }

    /**
     * Cancels sprint for one player. It runs before, during and after the player's tick, but does
     * nothing while no blocker is registered.
     */
    private static void blockPlayerSprint(ServerPlayer player) {
        if (activeNoSprintMobs.isEmpty()) return;

        // Speed is cut only on the tick sprinting stops, so a player who is already walking is not
        // slowed further.
        boolean wasSprinting = player.isSprinting();
        player.setSprinting(false);
        if (wasSprinting) {
            // Dividing by 1.3 takes the sprint share out of horizontal speed: 0.26 becomes 0.2,
            // and vertical speed is left alone.
            Vec3 vel = player.getDeltaMovement();
            player.setDeltaMovement(vel.x / 1.3, vel.y, vel.z / 1.3);
        }
    }

    /**
     * Stops every player from sprinting. Only runs when a No Sprint mob exists.
     */
    private static void enforceNoSprint(MinecraftServer server) {
        if (activeNoSprintMobs.isEmpty()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            blockPlayerSprint(player);
        }
    }

    /**
     * Strips the no-sprint flag from loaded entities, so the tick handler does not register them
     * again, and empties the set. It then tells every client sprint is allowed regardless of
     * earlier packets.
     */
    private static void clearNoSprintMobs(MinecraftServer server) {
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof LivingEntity le && le.getPersistentData().getBoolean("randommob:no_sprint")) {
                        le.getPersistentData().remove("randommob:no_sprint");
                    }
                }
            }
        }
        activeNoSprintMobs.clear();
        clientNoSprintActive = false;
        PacketDistributor.sendToAllPlayers(new NoSprintPayload(false));
    }

    /**
     * Undoes effects that live outside the mob itself: the victim's XP, the global no-sprint set,
     * glow on neighbours and the timer bar. Each step checks its own flag, and the flags
     * themselves are left in place.
     */
    private static void cleanupModifierSideEffects(LivingEntity entity) {
        if (entity.getPersistentData().getBoolean("randommob:xp_thief")) {
            restoreXpThief(entity);
        }
        if (entity.getPersistentData().getBoolean("randommob:no_sprint")) {
            unregisterNoSprintMob(entity);
        }
        if (entity.getPersistentData().getBoolean("randommob:firefly_2")) {
            clearFirefly2Glow(entity);
        }
        if (entity.getPersistentData().getBoolean("randommob:timer")) {
            removeTimerBar(entity.getUUID());
        }
    }

    /**
     * Strikes lightning at the nearest player, or at the entity itself if no player is near.
     */
    private static void fireLightningNear(LivingEntity entity) {
        // Strikes an ordinary lightning bolt, with its fire and damage, at the nearest player
        // within 64 blocks.
        if (!(entity.level() instanceof ServerLevel sl)) return;
        Player target = entity.level().getNearestPlayer(entity, 64.0);
        // With no player near, a player entity strikes itself. Any other entity ends up using its
        // own position because target stays null.
        if (target == null) target = entity instanceof Player p ? p : null;
        double x = target != null ? target.getX() : entity.getX();
        double y = target != null ? target.getY() : entity.getY();
        double z = target != null ? target.getZ() : entity.getZ();

        // If the bolt cannot be created, the strike is skipped.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
        if (bolt == null) return;
        bolt.moveTo(x, y, z);
        sl.addFreshEntity(bolt);
    }

    /**
     * Called every tick the mirror follows its owner. It copies each equipment slot from the owner
     * with drop chance 0, so the copies never fall as loot.
     */
    private static void syncMirrorFromPlayer(LivingEntity entity, Player player) {
        if (!(entity instanceof Mob mob)) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.setItemSlot(slot, player.getItemBySlot(slot).copy());
            mob.setDropChance(slot, 0.0f);
        }
    }

    /**
     * Mirrors the player's movement direction relative to their facing (180° flip).
     */
    private static Vec3 mirroredMovement(Player player, Vec3 playerDelta) {
        float yawRad = player.getYRot() * (float) (Math.PI / 180.0);
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);
        // Rotate into the player's local frame (forward / strafe)
        double forward = playerDelta.x * -sin + playerDelta.z * cos;
        double strafe = playerDelta.x * cos + playerDelta.z * sin;
        // Negating both local axes is a 180-degree turn, which is the same in any frame, so after
        // rotating back only the horizontal signs change. For example, an owner delta of (0.2,
        // 0.0, 0.1) gives (-0.2, 0.0, -0.1) at any yaw.
        forward = -forward;
        strafe = -strafe;
        double mx = strafe * cos + forward * -sin;
        double mz = strafe * sin + forward * cos;
        return new Vec3(mx, playerDelta.y, mz);
    }

    /**
     * Returns how far the owner moved since the previous call, using the owner position stored on
     * the mirror. The first call after a reset has no stored position and uses the owner's
     * velocity instead.
     */
    private static Vec3 readOwnerDelta(LivingEntity mirror, Player owner) {
        CompoundTag data = mirror.getPersistentData();
        double ox = owner.getX();
        double oy = owner.getY();
        double oz = owner.getZ();
        Vec3 delta;
        if (data.contains("randommob:mirror_lx")) {
            delta = new Vec3(
                    ox - data.getDouble("randommob:mirror_lx"),
                    oy - data.getDouble("randommob:mirror_ly"),
                    oz - data.getDouble("randommob:mirror_lz"));
        } else {
            delta = owner.getDeltaMovement();
        }
        // The current position is stored every call, so the next call measures exactly one tick of
        // movement.
        data.putDouble("randommob:mirror_lx", ox);
        data.putDouble("randommob:mirror_ly", oy);
        data.putDouble("randommob:mirror_lz", oz);
        // A squared length under 1.0E-6, which is under 0.001 blocks of movement, counts as
        // standing still and falls back to the owner's velocity.
        if (delta.lengthSqr() < 1.0E-6) {
            delta = owner.getDeltaMovement();
        }
        return delta;
    }

    /**
     * These three types get weight 2 against 100 for any other type in pickWeightedFromPool.
     */
    private static boolean isRareBoss(EntityType<?> type) {
        return type == EntityType.ENDER_DRAGON || type == EntityType.WITHER || type == EntityType.WARDEN;
    }

    /**
     * The bosses count as hostile even if their category is not MONSTER, so they are drawn only
     * from the hostile pool.
     */
    private static boolean isHostileSpawnType(EntityType<?> type) {
        if (type.getCategory() == MobCategory.MONSTER) {
            return true;
        }
        return type == EntityType.ENDER_DRAGON || type == EntityType.WITHER || type == EntityType.WARDEN;
    }

    /**
     * Picks from the hostile types with the current difficulty's hostile chance, otherwise from the passive ones.
     */
    private static EntityType<?> pickWeightedSpawnType(List<EntityType<?>> types) {
        if (types.isEmpty()) {
            throw new IllegalArgumentException("No spawnable types");
        }
        List<EntityType<?>> hostile = types.stream().filter(ChaosMobMod::isHostileSpawnType).toList();
        List<EntityType<?>> passive = types.stream().filter(t -> !isHostileSpawnType(t)).toList();
        List<EntityType<?>> pool;
        // The hostile list is used when the roll beats the difficulty's hostile chance and hostile
        // types exist. For example, with a chance of 0.7, a roll of 0.5 draws from hostile types.
        // Otherwise the passive list is used, and if that is empty, the whole list.
        if (RANDOM.nextDouble() < currentDifficulty.getHostileSpawnChance() && !hostile.isEmpty()) {
            pool = hostile;
        } else if (!passive.isEmpty()) {
            pool = passive;
        } else {
            pool = types;
        }
        return pickWeightedFromPool(pool);
    }

    /**
     * Weighted pick in which each rare boss weighs 2 and every other type weighs 100.
     */
    private static EntityType<?> pickWeightedFromPool(List<EntityType<?>> types) {
        int normalWeight = 100;
        int rareWeight = 2;
        int total = 0;
        for (EntityType<?> type : types) {
            total += isRareBoss(type) ? rareWeight : normalWeight;
        }
        // Example: for zombie, ender dragon and cow the total is 202. A roll of 150 leaves 50
        // after the zombie, 48 after the dragon and -52 at the cow, so the cow is picked.
        int roll = RANDOM.nextInt(Math.max(1, total));
        for (EntityType<?> type : types) {
            roll -= isRareBoss(type) ? rareWeight : normalWeight;
            if (roll < 0) {
                return type;
            }
        }
        // With a non-empty list the loop always returns first, because the roll is below the
        // total.
        return types.getLast();
    }

    /**
     * The first call binds the nearest player within 64 blocks as the owner and stores their UUID.
     * Later calls accept only that player, online and in the same level.
     */
    private static Player resolveMirrorOwner(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.hasUUID("randommob:mirror_owner")) {
            Player nearby = entity.level().getNearestPlayer(entity, 64.0);
            if (nearby != null) {
                data.putUUID("randommob:mirror_owner", nearby.getUUID());
            }
            return nearby;
        }
        MinecraftServer server = entity.getServer();
        if (server == null) {
            return null;
        }
        Player owner = server.getPlayerList().getPlayer(data.getUUID("randommob:mirror_owner"));
        // When the owner is offline or elsewhere, the stored position is cleared, so movement
        // tracking starts fresh on return instead of jumping by the whole distance.
        if (owner == null || owner.level() != entity.level()) {
            data.remove("randommob:mirror_lx");
            data.remove("randommob:mirror_ly");
            data.remove("randommob:mirror_lz");
            return null;
        }
        return owner;
    }

    /**
     * Mimic: once per swing, an owner's punch aimed at the mimic hurts the owner instead.
     */
    private static void tickMirrorPunch(LivingEntity entity, Player owner) {
        CompoundTag data = entity.getPersistentData();
        if (owner.swinging) {
            // The swung latch makes each swing count once. It resets on the first tick the owner
            // is not swinging.
            if (!data.getBoolean("randommob:mirror_swung")) {
                data.putBoolean("randommob:mirror_swung", true);
                Vec3 look = owner.getLookAngle().normalize();
                Vec3 toMob = entity.getEyePosition().subtract(owner.getEyePosition());
                double dist = toMob.length();
                // Eye-to-eye distance must be at most 3.5 blocks. The 0.01 floor avoids
                // normalizing a near-zero vector.
                if (dist > 0.01 && dist <= 3.5) {
                    double align = look.dot(toMob.normalize());
                    // A dot product above 0.85 means the owner's look direction is within about 32
                    // degrees of the mimic.
                    if (align > 0.85) {
                        float damage = (float) owner.getAttributeValue(Attributes.ATTACK_DAMAGE);
                        // The damage is the owner's own attack attribute, at least 1, dealt as a
                        // mob attack by the mimic.
                        owner.hurt(entity.damageSources().mobAttack(entity), Math.max(1.0f, damage));
                        entity.level().playSound(null, entity.blockPosition(),
                                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8f, 1.0f);
                    }
                }
            }
        } else {
            data.putBoolean("randommob:mirror_swung", false);
        }
    }

    /**
     * Carries a modified mob's state onto its converted form: every randommob: key, the name,
     * effects, AI switch, attribute changes and boss bars.
     */
    private static void copyRandomMobData(LivingEntity from, LivingEntity to) {
        CompoundTag source = from.getPersistentData();
        CompoundTag target = to.getPersistentData();
        // Iterates a snapshot of the keys, and each tag is deep-copied, so the two entities never
        // share a mutable tag.
        for (String key : List.copyOf(source.getAllKeys())) {
            if (key.startsWith("randommob:")) {
                Tag tag = source.get(key);
                if (tag != null) {
                    target.put(key, tag.copy());
                }
            }
        }
        to.setCustomName(from.getCustomName());
        to.setCustomNameVisible(from.isCustomNameVisible());
        // Effects are copied as new instances, so their durations tick apart on the two entities.
        for (MobEffectInstance effect : from.getActiveEffects()) {
            to.addEffect(new MobEffectInstance(effect));
        }
        if (to instanceof Mob toMob && from instanceof Mob fromMob) {
            toMob.setNoAi(fromMob.isNoAi());
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                toMob.setDropChance(slot, 0.0f);
            }
        }
        // Flag-driven attribute changes are applied again because the new entity starts with its
        // own type's defaults. For example, a giant keeps scale 3 after converting.
        reapplyAttributeModifiers(to);
        // Bars are keyed by UUID and the converted mob has a new one, so each bar is removed under
        // the old UUID and rebuilt under the new one.
        if (source.getBoolean("randommob:mini_boss")) {
            removeMiniBossBar(from.getUUID());
            createMiniBossBar(to);
        }
        if (source.getBoolean("randommob:timer")) {
            removeTimerBar(from.getUUID());
            createTimerBar(to);
        }
        // The old source's glow links are cleared. The new mob carries the flag and rebuilds its
        // own links on its next scan.
        if (source.getBoolean("randommob:firefly_2")) {
            clearFirefly2Glow(from);
        }
    }

    /**
     * Runs after the data copy. It removes the old entity's XP, stolen-item and lock keys without
     * paying, dropping or releasing them, which leaves that duty with the new entity alone.
     */
    private static void stripConversionOldEntityModifiers(LivingEntity oldEntity) {
        clearFirefly2Glow(oldEntity);
        removeTimerBar(oldEntity.getUUID());
        stripBlockKeys(oldEntity);
        CompoundTag data = oldEntity.getPersistentData();
        data.remove("randommob:xp_stolen");
        data.remove("randommob:xp_player");
        data.remove("randommob:xp_thief");
        data.remove("randommob:stolen_item");
        data.remove("randommob:stolen_items");
    }

    /**
     * Sonic boom aimed at the nearest player within 15 blocks. It does nothing when there is no
     * such player or the level is not a server level.
     */
    private static void performJuniorSonicBoom(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel sl)) return;
        Player target = owner.level().getNearestPlayer(owner, 15);
        if (target == null) return;

        Vec3 from = owner.position().add(0, owner.getBbHeight() * 0.6, 0);
        Vec3 to = target.getEyePosition().subtract(from);
        Vec3 dir = to.normalize();
        // Particles go one per block from chest height toward the target's eyes and on six blocks
        // past them. For example, 8.4 blocks away gives 15 steps, with particles at 1 through 14.
        int steps = Mth.floor(to.length()) + 7;
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(dir.scale(i));
            sl.sendParticles(ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        owner.playSound(SoundEvents.WARDEN_SONIC_BOOM, 3f, 1f);
        // Knockback applies only if the 10 damage was accepted. Full knockback resistance cancels
        // both parts; none gives 2.5 horizontal and 0.5 vertical.
        if (target.hurt(sl.damageSources().sonicBoom(owner), 10f)) {
            double vertical = 0.5 * (1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            double horizontal = 2.5 * (1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            target.push(dir.x * horizontal, dir.y * vertical, dir.z * horizontal);
        }
    }

    /**
     * Runs the modifier's setup and then marks the entity tracked, so the tick handler picks up
     * any flags the setup stored.
     */
    private static void applyModifier(LivingEntity entity, GameModifier modifier) {
        modifier.action.apply(entity);
        entity.getPersistentData().putBoolean("randommob:tracked", true);
    }

    /** Insane Roulette draw pool — excludes party and roulette entry modifiers themselves. */
    private static GameModifier pickRouletteModifier() {
        // Party and roulette are left out, so a roulette draw can never start a party or nest
        // another roulette.
        GameModifier[] pool = Arrays.stream(GameModifier.values())
                .filter(m -> m != GameModifier.INSANE_PARTY && m != GameModifier.INSANE_ROULETTE)
                .toArray(GameModifier[]::new);
        return pool[RANDOM.nextInt(pool.length)];
    }

    /**
     * Runs the drawn modifier's setup and stores its command name, so the current modifier can be
     * looked up for announcements. The guard keeps roulette from applying itself.
     */
    private static void applyRouletteModifier(LivingEntity entity, GameModifier modifier) {
        if (modifier == GameModifier.INSANE_ROULETTE) return;
        modifier.action.apply(entity);
        entity.getPersistentData().putString("randommob:roulette_current", modifier.commandName);
    }

    /**
     * An empty string means no draw has been recorded yet.
     */
    private static Optional<GameModifier> getRouletteCurrentModifier(LivingEntity entity) {
        String name = entity.getPersistentData().getString("randommob:roulette_current");
        if (name.isEmpty()) {
            return Optional.empty();
        }
        return GameModifier.findByCommandName(name);
    }

    private static void broadcastRouletteModifier(LivingEntity entity, GameModifier current) {
        if (!chatMessagesEnabled) return;
        MinecraftServer server = entity.getServer();
        if (server == null) return;
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("chat.randommob.roulette_current",
                        entity.getDisplayName(), current.getDisplayName()),
                false
        );
    }

    /**
     * Removes all RandomMob modifier state, keeping only the roulette and tracked flags.
     */
    private static void clearRandomMobModifierState(LivingEntity entity) {
        // The order matters. Bars and side-effect cleanup run while their flags still exist, and
        // the lock release and stolen-item drop read their keys, so all of it comes before the
        // keys are wiped below.
        if (entity.getPersistentData().getBoolean("randommob:mini_boss")) {
            removeMiniBossBar(entity.getUUID());
        }
        cleanupModifierSideEffects(entity);
        if (entity.isPassenger()) {
            entity.stopRiding();
        }
        releaseBlockLock(entity);
        dropStolenItems(entity);

        CompoundTag data = entity.getPersistentData();
        // Keeps roulette and tracked, so the mob stays a roulette mob and keeps ticking. For
        // example, a giant roulette mob is left with only those two keys before its next draw.
        List<String> keysToRemove = data.getAllKeys().stream()
                .filter(key -> key.startsWith("randommob:")
                        && !key.equals("randommob:roulette")
                        && !key.equals("randommob:tracked"))
                .toList();
        keysToRemove.forEach(data::remove);

        // This clears every effect, including vanilla ones not set by a modifier.
        entity.removeAllEffects();
        entity.clearFire();
        resetEntityAttributes(entity);
        // Every equipment slot is emptied, including gear the mob spawned with.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            entity.setItemSlot(slot, ItemStack.EMPTY);
        }
        entity.setCustomName(null);
        entity.setCustomNameVisible(false);

        // Turns AI back on after what, watching, ars or mirror, and drops any target and path.
        if (entity instanceof Mob mob) {
            mob.setNoAi(false);
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
            mob.getNavigation().stop();
        }
    }

    private static void resetEntityAttributes(LivingEntity entity) {
        // Health is kept as a fraction of max health. A mini-boss zombie at 30 of 60 returns to 10
        // of 20.
        float healthFraction = entity.getMaxHealth() > 0.0f
                ? Mth.clamp(entity.getHealth() / entity.getMaxHealth(), 0.0f, 1.0f)
                : 1.0f;

        // A throwaway entity of the same type supplies the default base values. It is discarded
        // and never added to the world.
        Entity template = entity.getType().create(entity.level());
        if (template instanceof LivingEntity livingTemplate) {
            // Only max health and scale are reset, the two base values the modifiers here change.
            for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.SCALE)) {
                AttributeInstance own = entity.getAttribute(attribute);
                AttributeInstance reference = livingTemplate.getAttribute(attribute);
                if (own != null && reference != null) {
                    own.setBaseValue(reference.getBaseValue());
                }
            }
            livingTemplate.discard();
        }

        // At least 1, so the reset never kills the mob.
        float restored = Math.max(1.0f, entity.getMaxHealth() * healthFraction);
        entity.setHealth(Math.min(restored, entity.getMaxHealth()));
    }

    /** Re-applies attribute changes from the stored modifier flags without re-running one-shot setup. */
    private static void reapplyAttributeModifiers(LivingEntity entity) {
        // Later checks win when flags overlap: minimalism's 0.4 overrides giant's 3.0, and
        // one-hit's single health point overrides the mini-boss boost.
        CompoundTag data = entity.getPersistentData();
        if (data.getBoolean("randommob:giant")) {
            AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(3.0);
            }
        }
        if (data.getBoolean("randommob:minimalism")) {
            AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(0.4);
            }
        }
        if (data.getBoolean("randommob:mini_boss")) {
            AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                // Triples the base max health with a floor of 60, then fills health to it. A base
                // of 20 becomes 60, and a base of 40 becomes 120.
                double boosted = Math.max(60.0, maxHealth.getBaseValue() * 3.0);
                maxHealth.setBaseValue(boosted);
                entity.setHealth((float) boosted);
            }
        }
        if (data.getBoolean("randommob:one_hit")) {
            AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.setBaseValue(1.0);
            }
            entity.setHealth(1.0f);
        }
    }

    /**
     * Spawnable types after EntityBlacklist's filtering. Every spawn path checks for an empty
     * result before picking.
     */
    private static List<EntityType<?>> getSpawnableEntityTypes() {
        return EntityBlacklist.getSpawnableTypes();
    }

    private static Optional<ResourceLocation> parseEntityId(String input) {
        return EntityBlacklist.parseEntityId(input);
    }

    /**
     * Each constant carries a command name, a tier, a translation key and a setup action. The
     * command name is the stable id that setmodifier matches and roulette mobs store.
     */
    public enum GameModifier {
        /**
         * Duration -1 makes an effect infinite. Amplifier 1 is Speed II; speed_2 and speed_3 use
         * amplifiers 4 and 9.
         */
        EASY_SPEED("speed", ModifierTier.EASY, "modifier.randommob.speed_1", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 1))),
        /**
         * Replaces the four armour slots; see equipArmor.
         */
        EASY_ARMOR("what_a_defense", ModifierTier.EASY, "modifier.randommob.defense_1", e -> ChaosMobMod.equipArmor(e, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS)),
        /**
         * The flag lets reapplyAttributeModifiers restore scale 3 after a conversion.
         */
        EASY_GIANT("giant", ModifierTier.EASY, "modifier.randommob.giant", e -> {
            e.getPersistentData().putBoolean("randommob:giant", true);
            AttributeInstance attr = e.getAttribute(Attributes.SCALE);
            if (attr != null) attr.setBaseValue(3.0D);
        }),
        /**
         * Only a flag. The death handler uses it to cancel one death and then removes it.
         */
        NORMAL_IMMORTALITY("immortality", ModifierTier.NORMAL, "modifier.randommob.immortality", e -> e.getPersistentData().putBoolean("randommob:immortality", true)),
        NORMAL_SPEED("speed_2", ModifierTier.NORMAL, "modifier.randommob.speed_2", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 4))),
        /**
         * Every 10 ticks the tick handler chases and hits the nearest player within 16 blocks,
         * unless the mob is immobilized or never targets players.
         */
        NORMAL_AGGRESSIVE("too_aggressive", ModifierTier.NORMAL, "modifier.randommob.aggressive", e -> e.getPersistentData().putBoolean("randommob:aggressive", true)),
        /**
         * The tick handler turns the block below the mob into bedrock every 5 ticks.
         */
        HARD_BUILDER("builder", ModifierTier.HARD, "modifier.randommob.builder", e -> e.getPersistentData().putBoolean("randommob:builder", true)),
        HARD_ARMOR("full_defense", ModifierTier.HARD, "modifier.randommob.defense_2", e -> ChaosMobMod.equipArmor(e, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS)),
        /**
         * Applies the setups of five distinct non-insane modifiers chosen by shuffling. Their
         * actions run directly here, and the outer applyModifier adds the tracked flag.
         */
        INSANE_RANDOM("random_x5", ModifierTier.INSANE, "modifier.randommob.random_5", e -> {
            List<GameModifier> pool = Arrays.stream(GameModifier.values()).filter(m -> m.tier != ModifierTier.INSANE).collect(Collectors.toList());
            Collections.shuffle(pool);
            for (int i = 0; i < 5 && i < pool.size(); i++) pool.get(i).action.apply(e);
        }),
        /**
         * Every 5 ticks, the tick handler turns non-air blocks in a 7x7x7 cube around the mob into
         * obsidian, skipping bedrock.
         */
        INSANE_BUILDER("builder_2", ModifierTier.INSANE, "modifier.randommob.builder_2", e -> e.getPersistentData().putBoolean("randommob:builder2", true)),
        /**
         * The flag lets reapplyAttributeModifiers restore scale 0.4 after a conversion.
         */
        NORMAL_MINIMALISM("minimalism", ModifierTier.NORMAL, "modifier.randommob.minimalism", e -> {
            e.getPersistentData().putBoolean("randommob:minimalism", true);
            AttributeInstance attr = e.getAttribute(Attributes.SCALE);
            if (attr != null) attr.setBaseValue(0.4D);
        }),
        /**
         * The tick handler tosses one random item toward a player within 16 blocks and then sets
         * gift_done.
         */
        EASY_GIFT("what_a_gift", ModifierTier.EASY, "modifier.randommob.gift", e -> e.getPersistentData().putBoolean("randommob:gift", true)),
        /**
         * Spawns 2 to 4 plain copies of the same type, up to 1.5 blocks off on each horizontal
         * axis. The copies get no modifier, only the helper marker if the source has it.
         */
        HARD_MULTIPLICATION("multiplication", ModifierTier.HARD, "modifier.randommob.multiplication", e -> {
            Level level = e.level();
            if (level instanceof ServerLevel sl) {
                int count = 2 + ChaosMobMod.RANDOM.nextInt(3);
                for (int i = 0; i < count; i++) {
                    Entity copy = e.getType().create(sl);
                    if (copy instanceof LivingEntity livingCopy) {
                        livingCopy.setPos(e.getX() + (ChaosMobMod.RANDOM.nextDouble() - 0.5D) * 3.0D, e.getY(), e.getZ() + (ChaosMobMod.RANDOM.nextDouble() - 0.5D) * 3.0D);
                        if (livingCopy instanceof Mob mob) mob.finalizeSpawn(sl, sl.getCurrentDifficultyAt(livingCopy.blockPosition()), MobSpawnType.COMMAND, null);
                        ChaosMobMod.inheritHelperFrom(livingCopy, e);
                        sl.addFreshEntity(livingCopy);
                    }
                }
            }
        }),
        /**
         * Turns AI off for mobs. Non-mob entities are unaffected.
         */
        EASY_WHAT("what", ModifierTier.EASY, "modifier.randommob.what", e -> { if (e instanceof Mob mob) mob.setNoAi(true); }),
        /**
         * Sets base max health to 1 and health to 1. The flag lets reapplyAttributeModifiers
         * repeat this after a conversion.
         */
        EASY_ONE_HIT("one_hit", ModifierTier.EASY, "modifier.randommob.one_hit", e -> {
            e.getPersistentData().putBoolean("randommob:one_hit", true);
            AttributeInstance attr = e.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) attr.setBaseValue(1.0D);
            e.setHealth(1.0F);
        }),
        EASY_HELPER("helper", ModifierTier.EASY, "modifier.randommob.helper", ChaosMobMod::markAsHelper),
        /**
         * Takes the first non-empty stack in slot order from the nearest player within 10 blocks,
         * skipping lock barriers. The stack is stored on the mob and dropped when it dies, is
         * discarded or is cleared.
         */
        NORMAL_THIEF("hey_where_are_you_going", ModifierTier.NORMAL, "modifier.randommob.thief", e -> {
            e.getPersistentData().putBoolean("randommob:thief", true);
            if (!e.level().isClientSide) {
                Player p = e.level().getNearestPlayer(e, 10.0D);
                if (p != null) {
                    for (int i = 0; i < p.getInventory().getContainerSize(); ++i) {
                        ItemStack stack = p.getInventory().getItem(i);
                        if (!stack.isEmpty() && !ChaosMobMod.isBlockedBarrier(stack)) {
                            Tag itemTag = stack.saveOptional(e.level().registryAccess());
                            e.getPersistentData().put("randommob:stolen_item", itemTag);
                            p.getInventory().removeItemNoUpdate(i);
                            e.level().playSound(null, e.blockPosition(), SoundEvents.FOX_SNIFF, SoundSource.NEUTRAL, 1.0F, 1.0F);
                            break;
                        }
                    }
                }
            }
        }),
        /**
         * Only renames the mob to a visible Steve.
         */
        EASY_STEVE("steve", ModifierTier.EASY, "modifier.randommob.steve", e -> {
            e.setCustomName(Component.literal("Steve"));
            e.setCustomNameVisible(true);
        }),
        /**
         * On spawn and every 200 ticks the mob shouts and enrages mobs within 50 blocks. Random
         * rolls reach it only through the loud chance, never through the tier pool.
         */
        HARD_LOUD("too_loud", ModifierTier.HARD, "modifier.randommob.loud", e -> e.getPersistentData().putBoolean("randommob:loud", true)),
        /**
         * The death handler drops one random registry item.
         */
        EASY_RANDOM_DROP("random_drop", ModifierTier.EASY, "modifier.randommob.random_drop", e -> e.getPersistentData().putBoolean("randommob:random_drop", true)),
        EASY_NOTHING("nothing", ModifierTier.EASY, "modifier.randommob.nothing", e -> {}),
        INSANE_SPEED_3("speed_3", ModifierTier.INSANE, "modifier.randommob.speed_3", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 9))),
        /**
         * Only raises partyPending. The caller that applied it starts the countdown and leaves the
         * spawned entity out of the world.
         */
        INSANE_PARTY("party", ModifierTier.INSANE, "modifier.randommob.party", e -> ChaosMobMod.partyPending = true),
        /**
         * Every 40 ticks the tick handler replaces non-player living entities within 3 blocks with
         * fresh entities of this mob's type.
         */
        HARD_INFECTION("infection", ModifierTier.HARD, "modifier.randommob.infection", e -> e.getPersistentData().putBoolean("randommob:infection", true)),
        /**
         * Slowness II here and Slowness IV in slowness_2, both infinite.
         */
        EASY_SLOW_1("slowness", ModifierTier.EASY, "modifier.randommob.slow_1", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, -1, 1))),
        EASY_SLOW_2("slowness_2", ModifierTier.EASY, "modifier.randommob.slow_2", e -> e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, -1, 3))),
        /**
         * The tick handler pulls the nearest player within 12 blocks sideways toward the mob.
         */
        NORMAL_MAGNET("magnet", ModifierTier.NORMAL, "modifier.randommob.magnet", e -> e.getPersistentData().putBoolean("randommob:magnet", true)),
        /**
         * Every 5 ticks the block below becomes slime or honey, alternating between the two.
         */
        NORMAL_STICKY("sticky", ModifierTier.NORMAL, "modifier.randommob.sticky", e -> e.getPersistentData().putBoolean("randommob:sticky", true)),
        /**
         * Infinite invisibility with ambient and particles both off.
         */
        NORMAL_INVISIBILITY("invisibility", ModifierTier.NORMAL, "modifier.randommob.invisibility", e -> e.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, -1, 0, false, false))),
        /**
         * The death handler primes TNT with a 40-tick fuse at the body.
         */
        NORMAL_BOOM("boom", ModifierTier.NORMAL, "modifier.randommob.boom", e -> e.getPersistentData().putBoolean("randommob:boom", true)),
        /**
         * Every 100 ticks a player within 5 blocks gets a random harmful effect.
         */
        HARD_WIZARD("wizard", ModifierTier.HARD, "modifier.randommob.wizard", e -> e.getPersistentData().putBoolean("randommob:wizard", true)),
        /**
         * The mob freezes face-down for 40 of every 60 ticks.
         */
        EASY_SLEEPY("sleepy", ModifierTier.EASY, "modifier.randommob.sleepy", e -> e.getPersistentData().putBoolean("randommob:sleepy", true)),
        /**
         * Picks a spin direction of +1 or -1 once. The tick handler turns 18 degrees per tick that
         * way, a full turn every second.
         */
        EASY_DANCER("dancer", ModifierTier.EASY, "modifier.randommob.dancer", e -> { e.getPersistentData().putBoolean("randommob:dancer", true); e.getPersistentData().putInt("randommob:dancer_dir", ChaosMobMod.RANDOM.nextBoolean() ? 1 : -1); }),
        /**
         * Every 10 ticks the coward drops its targets and paths 12 blocks away from the nearest
         * player.
         */
        EASY_COWARD("coward", ModifierTier.EASY, "modifier.randommob.coward", e -> e.getPersistentData().putBoolean("randommob:coward", true)),
        /**
         * The damage handler halves all damage this mob deals.
         */
        EASY_WEAKLING("weakling", ModifierTier.EASY, "modifier.randommob.weakling", e -> e.getPersistentData().putBoolean("randommob:weakling", true)),
        /**
         * The mob clears player targets and destroys plants around it every 10 ticks.
         */
        EASY_VEGAN("vegan", ModifierTier.EASY, "modifier.randommob.vegan", e -> e.getPersistentData().putBoolean("randommob:vegan", true)),
        /**
         * Players touching the mob keep getting Poison I.
         */
        NORMAL_POISONOUS("poisonous", ModifierTier.NORMAL, "modifier.randommob.poisonous", e -> e.getPersistentData().putBoolean("randommob:poisonous", true)),
        /**
         * Every 5 ticks the mob plants a random crop on farmland it makes under itself.
         */
        NORMAL_FARMER("farmer", ModifierTier.NORMAL, "modifier.randommob.farmer", e -> e.getPersistentData().putBoolean("randommob:farmer", true)),
        /**
         * Every 200 ticks the mob teleports onto the nearest player within 64 blocks.
         */
        NORMAL_BOUND("bound", ModifierTier.NORMAL, "modifier.randommob.bound", e -> e.getPersistentData().putBoolean("randommob:bound", true)),
        /**
         * Steals two stacks from the nearest player within 10 blocks; see stealItems.
         */
        NORMAL_THIEF_2("hey_where_are_you_going_2", ModifierTier.NORMAL, "modifier.randommob.thief_2", e -> { e.getPersistentData().putBoolean("randommob:thief2", true); if (!e.level().isClientSide) ChaosMobMod.stealItems(e, 2); }),
        /**
         * Players within 3 blocks keep getting Slowness IV.
         */
        NORMAL_FREEZE("freeze", ModifierTier.NORMAL, "modifier.randommob.freeze", e -> e.getPersistentData().putBoolean("randommob:freeze", true)),
        /**
         * Every 400 ticks, up to 8 times, the mob summons a random mob beside it.
         */
        HARD_SUMMONER("summoner", ModifierTier.HARD, "modifier.randommob.summoner", e -> e.getPersistentData().putBoolean("randommob:summoner", true)),
        /**
         * Lays lava under itself every 5 ticks and walks on top of it. Fire resistance keeps the
         * lava from hurting it.
         */
        HARD_LAVA("lava", ModifierTier.HARD, "modifier.randommob.lava", e -> { e.getPersistentData().putBoolean("randommob:lava", true); e.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false)); }),
        /**
         * Draws a first modifier right away; the tick handler then redraws every 100 ticks.
         */
        INSANE_ROULETTE("roulette", ModifierTier.INSANE, "modifier.randommob.roulette", e -> { e.getPersistentData().putBoolean("randommob:roulette", true); ChaosMobMod.applyRouletteModifier(e, ChaosMobMod.pickRouletteModifier()); }),
        /**
         * Turns AI off and drops all aggression. The tick handler keeps the mob still and facing
         * the nearest player.
         */
        EASY_WATCHING("just_watching", ModifierTier.EASY, "modifier.randommob.wave", e -> { e.getPersistentData().putBoolean("randommob:watching", true); e.getPersistentData().remove("randommob:enraged_by_loud"); e.getPersistentData().remove("randommob:aggressive"); if (e instanceof Mob mob) { mob.setNoAi(true); mob.setTarget(null); mob.setLastHurtByMob(null); } }),
        /**
         * After 40 ticks the mob complains about one of the nearest player's items, and after 100
         * ticks it is removed with a player-left message.
         */
        EASY_ARS("ars", ModifierTier.EASY, "modifier.randommob.ars", e -> { e.getPersistentData().putBoolean("randommob:ars", true); e.setCustomName(Component.literal("Ars")); e.setCustomNameVisible(true); if (e instanceof Mob mob) { mob.setNoAi(true); mob.setTarget(null); } }),
        /**
         * The death handler drops 3 to 7 gold nuggets.
         */
        EASY_GOLDEN("midas_kinda", ModifierTier.EASY, "modifier.randommob.golden", e -> e.getPersistentData().putBoolean("randommob:golden", true)),
        /**
         * Binds the nearest player within 64 blocks as owner, copies their name and gear, and
         * turns AI off. With no player near, the name is Steve and the owner is bound later by
         * resolveMirrorOwner.
         */
        EASY_MIRROR("doppelganger", ModifierTier.EASY, "modifier.randommob.mirror", e -> { 
            e.getPersistentData().putBoolean("randommob:mirror", true); 
            Player nearest = e.level().getNearestPlayer(e, 64.0D);
            String name = nearest != null ? nearest.getGameProfile().getName() : "Steve";
            e.setCustomName(Component.literal(name)); 
            e.setCustomNameVisible(true); 
            if (nearest != null) {
                e.getPersistentData().putUUID("randommob:mirror_owner", nearest.getUUID());
                ChaosMobMod.syncMirrorFromPlayer(e, nearest);
            }
            if (e instanceof Mob mob) {
                mob.setNoAi(true);
                for (EquipmentSlot slot : EquipmentSlot.values()) mob.setDropChance(slot, 0.0F);
            }
        }),
        /**
         * The tick handler spawns a chicken and mounts it once.
         */
        EASY_CHICKEN_RIDER("chicken_taxi", ModifierTier.EASY, "modifier.randommob.chicken_rider", e -> e.getPersistentData().putBoolean("randommob:chicken_rider", true)),
        /**
         * Drops aggression now and on every tick, and shows hearts every 10 ticks.
         */
        EASY_LOVE("peace_and_gum", ModifierTier.EASY, "modifier.randommob.love", e -> { e.getPersistentData().putBoolean("randommob:love", true); e.getPersistentData().remove("randommob:enraged_by_loud"); e.getPersistentData().remove("randommob:aggressive"); if (e instanceof Mob mob) { mob.setTarget(null); mob.setLastHurtByMob(null); } }),
        /**
         * Every 5 ticks the block below becomes blue ice.
         */
        EASY_SLIPPERY("slippery_floor", ModifierTier.EASY, "modifier.randommob.slippery", e -> e.getPersistentData().putBoolean("randommob:slippery", true)),
        /**
         * Plays a random note at a random pitch every 10 ticks.
         */
        EASY_DJ("dj", ModifierTier.EASY, "modifier.randommob.dj", e -> e.getPersistentData().putBoolean("randommob:dj", true)),
        EASY_NOTHING_2("nothing_2", ModifierTier.EASY, "modifier.randommob.nothing_2", e -> {}),
        /**
         * Infinite Regeneration I.
         */
        NORMAL_REGEN("band_aid", ModifierTier.NORMAL, "modifier.randommob.regen", e -> e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, -1, 0))),
        /**
         * Infinite Strength I.
         */
        NORMAL_STRENGTH("gym_rat", ModifierTier.NORMAL, "modifier.randommob.strength", e -> e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, -1, 0))),
        /**
         * Players hit by this mob burn for 5 seconds.
         */
        NORMAL_FIRE_PUNCH("hot_hands", ModifierTier.NORMAL, "modifier.randommob.fire_punch", e -> e.getPersistentData().putBoolean("randommob:fire_punch", true)),
        /**
         * The mob heals by the damage it deals.
         */
        NORMAL_LIFESTEAL("life_for_life", ModifierTier.NORMAL, "modifier.randommob.lifesteal", e -> e.getPersistentData().putBoolean("randommob:lifesteal", true)),
        /**
         * The mob burns while it stands under open daytime sky.
         */
        NORMAL_SUN_HATER("aaaa_the_sun", ModifierTier.NORMAL, "modifier.randommob.sun_hater", e -> e.getPersistentData().putBoolean("randommob:sun_hater", true)),
        /**
         * Two zombies spawn when the mob dies.
         */
        NORMAL_BACKUP("its_a_trap", ModifierTier.NORMAL, "modifier.randommob.backup", e -> e.getPersistentData().putBoolean("randommob:backup", true)),
        /**
         * Players hit by this mob get Wither II for 100 ticks.
         */
        HARD_WITHER_TOUCH("withered_touch", ModifierTier.HARD, "modifier.randommob.wither_touch", e -> e.getPersistentData().putBoolean("randommob:wither_touch", true)),
        /**
         * Lightning strikes the nearest player at tick 60 and every 200 ticks after.
         */
        HARD_LIGHTNING("thunderbringer", ModifierTier.HARD, "modifier.randommob.lightning", e -> e.getPersistentData().putBoolean("randommob:lightning", true)),
        /**
         * Triples base max health with a floor of 60, fills health, and opens a red health bar for
         * all players.
         */
        HARD_MINI_BOSS("side_boss", ModifierTier.HARD, "modifier.randommob.mini_boss", e -> {
            e.getPersistentData().putBoolean("randommob:mini_boss", true);
            AttributeInstance attr = e.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                double boosted = Math.max(60.0D, attr.getBaseValue() * 3.0D);
                attr.setBaseValue(boosted);
                e.setHealth((float)boosted);
            }
            ChaosMobMod.createMiniBossBar(e);
        }),
        /**
         * Locks a random inventory slot of the nearest player; see applyBlockLock.
         */
        HARD_BLOCK("block", ModifierTier.HARD, "modifier.randommob.block", ChaosMobMod::applyBlockLock),
        /**
         * Infinite glowing with no particles or icon. The tick handler restores it if it is
         * removed.
         */
        EASY_FIREFLY("firefly", ModifierTier.EASY, "modifier.randommob.firefly", e -> {
            e.getPersistentData().putBoolean("randommob:firefly", true);
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
        }),
        /**
         * Registers the mob at once, so sprinting stops for every player while it lives.
         */
        EASY_NO_SPRINT("no_sprint", ModifierTier.EASY, "modifier.randommob.no_sprint", e -> {
            e.getPersistentData().putBoolean("randommob:no_sprint", true);
            ChaosMobMod.registerNoSprintMob(e);
        }),
        /**
         * The mob leaves a cobweb at its feet every 10 ticks, and its own webs do not slow it.
         */
        NORMAL_WEBBER("webber", ModifierTier.NORMAL, "modifier.randommob.webber", e -> e.getPersistentData().putBoolean("randommob:webber", true)),
        /**
         * Gives itself 60 ticks of glow. tickFirefly2 then lights everything within 16 blocks.
         */
        NORMAL_FIREFLY_2("firefly_2", ModifierTier.NORMAL, "modifier.randommob.firefly_2", e -> {
            e.getPersistentData().putBoolean("randommob:firefly_2", true);
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
        }),
        /**
         * See applyXpThief.
         */
        NORMAL_XP_THIEF("xp_thief", ModifierTier.NORMAL, "modifier.randommob.xp_thief", ChaosMobMod::applyXpThief),
        /**
         * See applyTimerModifier.
         */
        HARD_TIMER("timer", ModifierTier.HARD, "modifier.randommob.timer", ChaosMobMod::applyTimerModifier),
        /**
         * Every 200 ticks the mob swaps places with the nearest player within 64 blocks.
         */
        INSANE_MOB_SWAP("seat_swap", ModifierTier.INSANE, "modifier.randommob.mob_swap", e -> e.getPersistentData().putBoolean("randommob:mob_swap", true)),
        /**
         * Every 300 ticks the mob fires a sonic boom at a player within 15 blocks.
         */
        INSANE_WARDEN_JR("baby_warden", ModifierTier.INSANE, "modifier.randommob.warden_jr", e -> e.getPersistentData().putBoolean("randommob:warden_jr", true)),
        /**
         * Every 100 ticks the mob sneezes, which knocks it backward.
         */
        EASY_SNEEZY("sneezy", ModifierTier.EASY, "modifier.randommob.sneezy", e -> e.getPersistentData().putBoolean("randommob:sneezy", true)),
        /**
         * The death handler launches fireworks.
         */
        EASY_FIREWORK("firework", ModifierTier.EASY, "modifier.randommob.firework", e -> e.getPersistentData().putBoolean("randommob:firework", true)),
        /**
         * Players within 8 blocks lose food each second and keep getting Hunger.
         */
        NORMAL_HUNGRY("hungry", ModifierTier.NORMAL, "modifier.randommob.hungry", e -> e.getPersistentData().putBoolean("randommob:hungry", true)),
        /**
         * See applyBeekeeper.
         */
        NORMAL_BEEKEEPER("beekeeper", ModifierTier.NORMAL, "modifier.randommob.beekeeper", ChaosMobMod::applyBeekeeper);

        /**
         * Stable id that setmodifier suggests, roulette stores, and findByCommandName matches
         * without regard to case.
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

        /**
         * Builds the chat name as the translated name in bold, wrapped in brackets, all in the
         * tier colour.
         */
        public Component getDisplayName() {
            return Component.empty()
                    .append(Component.literal("[").withStyle(tier.color))
                    .append(Component.translatable(translationKey).withStyle(tier.color, ChatFormatting.BOLD))
                    .append(Component.literal("]").withStyle(tier.color));
        }

        /**
         * Exact command names are tried first, ignoring case, then the aliases. For example,
         * "LOUD" matches no command name, lowercases to loud, and returns HARD_LOUD.
         */
        public static Optional<GameModifier> findByCommandName(String name) {
            for (GameModifier mod : values()) {
                if (mod.commandName.equalsIgnoreCase(name)) return Optional.of(mod);
            }
            // Legacy and alternative command names
            return switch (name.toLowerCase()) {
                case "loud" -> Optional.of(HARD_LOUD);
                case "speed_1" -> Optional.of(EASY_SPEED);
                case "armor_1" -> Optional.of(EASY_ARMOR);
                case "armor_2" -> Optional.of(HARD_ARMOR);
                case "aggressive" -> Optional.of(NORMAL_AGGRESSIVE);
                case "random_5" -> Optional.of(INSANE_RANDOM);
                case "gift" -> Optional.of(EASY_GIFT);
                case "thief" -> Optional.of(NORMAL_THIEF);
                case "thief_2" -> Optional.of(NORMAL_THIEF_2);
                case "slow_1" -> Optional.of(EASY_SLOW_1);
                case "slow_2" -> Optional.of(EASY_SLOW_2);
                case "wave" -> Optional.of(EASY_WATCHING);
                case "golden" -> Optional.of(EASY_GOLDEN);
                case "midas_lite" -> Optional.of(EASY_GOLDEN);
                case "mirror" -> Optional.of(EASY_MIRROR);
                case "chicken_rider" -> Optional.of(EASY_CHICKEN_RIDER);
                case "love" -> Optional.of(EASY_LOVE);
                case "slippery" -> Optional.of(EASY_SLIPPERY);
                case "regen" -> Optional.of(NORMAL_REGEN);
                case "strength" -> Optional.of(NORMAL_STRENGTH);
                case "fire_punch" -> Optional.of(NORMAL_FIRE_PUNCH);
                case "lifesteal" -> Optional.of(NORMAL_LIFESTEAL);
                case "sun_hater" -> Optional.of(NORMAL_SUN_HATER);
                case "backup" -> Optional.of(NORMAL_BACKUP);
                case "wither_touch" -> Optional.of(HARD_WITHER_TOUCH);
                case "lightning" -> Optional.of(HARD_LIGHTNING);
                case "mini_boss" -> Optional.of(HARD_MINI_BOSS);
                case "block" -> Optional.of(HARD_BLOCK);
                case "cursed_slot" -> Optional.of(HARD_BLOCK);
                case "firefly" -> Optional.of(EASY_FIREFLY);
                case "no_sprint" -> Optional.of(EASY_NO_SPRINT);
                case "webber" -> Optional.of(NORMAL_WEBBER);
                case "firefly_2" -> Optional.of(NORMAL_FIREFLY_2);
                case "xp_thief" -> Optional.of(NORMAL_XP_THIEF);
                case "timer" -> Optional.of(HARD_TIMER);
                case "mob_swap" -> Optional.of(INSANE_MOB_SWAP);
                case "warden_jr" -> Optional.of(INSANE_WARDEN_JR);
                case "sneeze" -> Optional.of(EASY_SNEEZY);
                case "salute" -> Optional.of(EASY_FIREWORK);
                case "bees" -> Optional.of(NORMAL_BEEKEEPER);
                default -> Optional.empty();
            };
        }
    }

    /**
     * Builds a named barrier whose custom data holds the blocked marker and the lock's UUID. The
     * UUID ties each barrier to one lock, so cleanup removes only that lock's barriers.
     */
    private static ItemStack createBlockedBarrier(UUID lockId) {
        ItemStack barrier = new ItemStack(Items.BARRIER);
        barrier.set(DataComponents.CUSTOM_NAME, Component.translatable("item.randommob.blocked_slot")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("randommob:blocked", true);
        tag.putUUID("randommob:block_id", lockId);
        CustomData.set(DataComponents.CUSTOM_DATA, barrier, tag);
        return barrier;
    }

    /**
     * True for a barrier with the blocked marker, whatever its lock. A plain barrier item does not
     * count.
     */
    private static boolean isBlockedBarrier(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.BARRIER)) return false;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom != null && custom.copyTag().getBoolean("randommob:blocked");
    }

    /**
     * Matches only barriers of the given lock. A null lock id matches nothing.
     */
    private static boolean isBlockedBarrier(ItemStack stack, UUID lockId) {
        if (!isBlockedBarrier(stack) || lockId == null) return false;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return false;
        CompoundTag tag = custom.copyTag();
        return tag.hasUUID("randommob:block_id") && lockId.equals(tag.getUUID("randommob:block_id"));
    }

    /**
     * Removes this lock's barriers from every inventory slot and from the cursor stack of the open
     * menu.
     */
    private static void clearMatchingBarriers(Player player, UUID lockId) {
        if (lockId == null) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isBlockedBarrier(player.getInventory().getItem(i), lockId)) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        if (player.containerMenu != null) {
            ItemStack carried = player.containerMenu.getCarried();
            if (isBlockedBarrier(carried, lockId)) {
                player.containerMenu.setCarried(ItemStack.EMPTY);
            }
        }
    }

    /**
     * Deletes dropped copies of this lock's barrier lying inside the area.
     */
    private static void discardBlockedBarrierEntities(ServerLevel level, UUID lockId, AABB area) {
        if (lockId == null) return;
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, area)) {
            if (isBlockedBarrier(itemEntity.getItem(), lockId)) {
                itemEntity.discard();
            }
        }
    }

    /**
     * Replaces a random main-inventory slot of the nearest player within 64 blocks with a lock
     * barrier. The slot's old contents are kept on the mob until the lock is released.
     */
    private static void applyBlockLock(LivingEntity entity) {
        if (entity.level().isClientSide) return;
        Player player = entity.level().getNearestPlayer(entity, 64.0);
        if (player == null) return;
        
        // Any main slot that is not already a barrier can be chosen, empty ones included, so the
        // lock may sit on an empty slot.
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < BLOCK_MAIN_SLOTS; i++) {
            if (!isBlockedBarrier(player.getInventory().getItem(i))) {
                candidates.add(i);
            }
        }
        
        if (candidates.isEmpty()) return;
        
        int slot = candidates.get(RANDOM.nextInt(candidates.size()));
        // The old contents are copied before the barrier overwrites them.
        ItemStack original = player.getInventory().getItem(slot).copy();
        // A fresh id for each lock keeps two locks on the same player apart.
        UUID lockId = UUID.randomUUID();
        
        CompoundTag data = entity.getPersistentData();
        data.putBoolean("randommob:block", true);
        data.putUUID("randommob:block_player", player.getUUID());
        data.putInt("randommob:block_slot", slot);
        data.putUUID("randommob:block_id", lockId);
        
        Tag itemTag = original.saveOptional(entity.level().registryAccess());
        if (itemTag != null) {
            data.put("randommob:block_item", itemTag);
        } else {
            data.remove("randommob:block_item");
        }
        
        // Registered in memory, so the login sweep treats this lock's barrier as live.
        ACTIVE_BLOCK_LOCKS.put(lockId, player.getUUID());
        player.getInventory().setItem(slot, createBlockedBarrier(lockId));
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.HOSTILE, 1.0f, 0.6f);
    }

    /**
     * Removes every lock key from the mob and unregisters its lock id. It does not touch the
     * player's inventory.
     */
    private static void stripBlockKeys(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (data.hasUUID("randommob:block_id")) {
            ACTIVE_BLOCK_LOCKS.remove(data.getUUID("randommob:block_id"));
        }
        data.remove("randommob:block");
        data.remove("randommob:block_player");
        data.remove("randommob:block_slot");
        data.remove("randommob:block_id");
        data.remove("randommob:block_item");
    }

    /**
     * Ends a lock and returns the saved item. It runs on death, discard and roulette clearing, and
     * returns at once when the block flag is absent.
     */
    private static void releaseBlockLock(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.getBoolean("randommob:block")) return;
        
        UUID playerId = data.hasUUID("randommob:block_player") ? data.getUUID("randommob:block_player") : null;
        int slot = data.getInt("randommob:block_slot");
        UUID lockId = data.hasUUID("randommob:block_id") ? data.getUUID("randommob:block_id") : null;
        ItemStack restored = ItemStack.EMPTY;
        
        if (data.contains("randommob:block_item")) {
            Tag itemTag = data.get("randommob:block_item");
            if (itemTag != null) {
                restored = ItemStack.parse(entity.level().registryAccess(), itemTag).orElse(ItemStack.EMPTY);
            }
        }
        
        // Keys are stripped before the item is returned, so a repeated release finds no block flag
        // and does nothing.
        stripBlockKeys(entity);
        
        MinecraftServer server = entity.getServer();
        // Needs a server, a known player and a slot in 0..35. Otherwise a non-empty saved item
        // drops at the mob.
        if (server != null && playerId != null && slot >= 0 && slot < BLOCK_MAIN_SLOTS) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // An offline player gets the restore queued under this save's name; it is applied at
            // their next login to the same save.
            if (player == null) {
                // Player is offline: restore the slot when they come back
                queuePendingBlockRestore(playerId, new PendingBlockRestore(
                        worldNameOf(server), slot, lockId, restored.copy()));
                return;
            }
            restoreBlockedSlot(player, slot, lockId, restored);
        } else if (!restored.isEmpty()) {
            entity.spawnAtLocation(restored.copy());
        }
    }

    /**
     * Queued slot restore for an offline player: the save name, the slot, the lock whose barriers
     * must go, and the item to return.
     */
    private record PendingBlockRestore(String world, int slot, UUID lockId, ItemStack item) {}

    /**
     * Kept in memory only, so queued restores are lost when the process exits.
     */
    private static final Map<UUID, List<PendingBlockRestore>> PENDING_BLOCK_RESTORES = new HashMap<>();
    /**
     * Maps each lock id known to be live to its player. applyBlockLock fills it, and
     * enforceBlockLock fills it again after a restart once locked mobs tick.
     */
    private static final Map<UUID, UUID> ACTIVE_BLOCK_LOCKS = new HashMap<>();

    /**
     * Level name of the loaded save. It keeps queued restores from paying out on another save
     * opened in the same process.
     */
    private static String worldNameOf(MinecraftServer server) {
        return server.getWorldData().getLevelName();
    }

    private static void queuePendingBlockRestore(UUID playerId, PendingBlockRestore restore) {
        PENDING_BLOCK_RESTORES.computeIfAbsent(playerId, id -> new ArrayList<>()).add(restore);
    }

    /**
     * Removes every barrier of this lock from the player and any dropped copies within 48 blocks.
     * It then returns the item to its old slot if that slot is empty, else anywhere in the
     * inventory, else drops it at the player.
     */
    private static void restoreBlockedSlot(ServerPlayer player, int slot, UUID lockId, ItemStack restored) {
        clearMatchingBarriers(player, lockId);
        if (player.level() instanceof ServerLevel sl) {
            discardBlockedBarrierEntities(sl, lockId, player.getBoundingBox().inflate(48.0));
        }
        if (restored.isEmpty()) return;
        if (player.getInventory().getItem(slot).isEmpty()) {
            player.getInventory().setItem(slot, restored.copy());
        } else if (!player.getInventory().add(restored.copy())) {
            player.drop(restored.copy(), false);
        }
    }

    /**
     * Union of the in-memory registry and the lock ids carried by loaded entities.
     */
    private static Set<UUID> collectActiveBlockLockIds(MinecraftServer server) {
        Set<UUID> active = new HashSet<>(ACTIVE_BLOCK_LOCKS.keySet());
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living) {
                    CompoundTag data = living.getPersistentData();
                    if (data.getBoolean("randommob:block") && data.hasUUID("randommob:block_id")) {
                        active.add(data.getUUID("randommob:block_id"));
                    }
                }
            }
        }
        return active;
    }

    /**
     * Collects locked entities first and releases them afterwards, so releasing, which may drop
     * items, never changes an entity list while it is being iterated.
     */
    private static void releaseAllBlockLocks(MinecraftServer server) {
        List<LivingEntity> locked = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living && living.getPersistentData().getBoolean("randommob:block")) {
                    locked.add(living);
                }
            }
        }
        for (LivingEntity living : locked) {
            releaseBlockLock(living);
        }
        ACTIVE_BLOCK_LOCKS.clear();
    }

    /**
     * Run at login. It deletes any lock barrier whose id is missing or not in the active set, both
     * in the inventory and on the cursor.
     */
    private static void clearOrphanBlockedBarriers(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        Set<UUID> active = collectActiveBlockLockIds(server);
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (isBlockedBarrier(stack)) {
                CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
                UUID lockId = null;
                if (custom != null) {
                    CompoundTag tag = custom.copyTag();
                    if (tag.hasUUID("randommob:block_id")) lockId = tag.getUUID("randommob:block_id");
                }
                // A barrier with no id, or with an id no lock claims, is deleted.
                if (lockId == null || !active.contains(lockId)) {
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
        }
        if (player.containerMenu != null) {
            ItemStack carried = player.containerMenu.getCarried();
            if (isBlockedBarrier(carried)) {
                CustomData custom = carried.get(DataComponents.CUSTOM_DATA);
                UUID lockId = null;
                if (custom != null) {
                    CompoundTag tag = custom.copyTag();
                    if (tag.hasUUID("randommob:block_id")) lockId = tag.getUUID("randommob:block_id");
                }
                if (lockId == null || !active.contains(lockId)) {
                    player.containerMenu.setCarried(ItemStack.EMPTY);
                }
            }
        }
    }

    /**
     * Each tick, keeps exactly one barrier of this lock in the locked slot. Anything put into that
     * slot is dropped at the player.
     */
    private static void enforceBlockLock(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.getBoolean("randommob:block") || !data.hasUUID("randommob:block_player")) return;
        UUID playerId = data.getUUID("randommob:block_player");
        int slot = data.getInt("randommob:block_slot");
        UUID lockId = data.hasUUID("randommob:block_id") ? data.getUUID("randommob:block_id") : null;
        // Missing lock data or a slot outside 0..35 leaves the player untouched.
        if (lockId == null || slot < 0 || slot >= BLOCK_MAIN_SLOTS) return;
        MinecraftServer server = entity.getServer();
        if (server == null) return;
        // Registering again here restores the lock in memory after a restart left the registry
        // empty.
        ACTIVE_BLOCK_LOCKS.putIfAbsent(lockId, playerId);
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // An offline player's inventory is left alone.
        if (player == null) return;
        ItemStack current = player.getInventory().getItem(slot);
        if (!isBlockedBarrier(current, lockId)) {
            // Barrier was moved or replaced: drop whatever is in the slot and put the barrier back
            if (!current.isEmpty()) player.drop(current.copy(), false);
            // This lock's barriers elsewhere, on the cursor, or on the ground within 48 blocks are
            // removed before a new one is placed, so only one exists.
            clearMatchingBarriers(player, lockId);
            player.getInventory().setItem(slot, createBlockedBarrier(lockId));
            if (player.level() instanceof ServerLevel sl) {
                discardBlockedBarrierEntities(sl, lockId, player.getBoundingBox().inflate(48.0));
            }
        } else {
            // Remove duplicate barriers outside the locked slot
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                if (i != slot && isBlockedBarrier(player.getInventory().getItem(i), lockId)) {
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
            if (player.containerMenu != null && isBlockedBarrier(player.containerMenu.getCarried(), lockId)) {
                player.containerMenu.setCarried(ItemStack.EMPTY);
            }
        }
    }

    /**
     * Takes up to count non-empty, non-barrier stacks, in slot order, from the nearest player
     * within 10 blocks. For example, with items in slots 0, 3 and 7 and a count of 2, slots 0 and
     * 3 are taken.
     */
    private static void stealItems(LivingEntity thief, int count) {
        Player victim = thief.level().getNearestPlayer(thief, 10.0);
        if (victim == null) return;
        ListTag stolen = new ListTag();
        int stolenCount = 0;
        for (int i = 0; i < victim.getInventory().getContainerSize() && stolenCount < count; i++) {
            ItemStack stack = victim.getInventory().getItem(i);
            if (!stack.isEmpty() && !isBlockedBarrier(stack)) {
                Tag itemTag = stack.saveOptional(thief.level().registryAccess());
                // A stack that fails to serialize stays with the player and does not count toward
                // the limit.
                if (itemTag != null) {
                    stolen.add(itemTag);
                    victim.getInventory().removeItemNoUpdate(i);
                    stolenCount++;
                }
            }
        }
        if (!stolen.isEmpty()) {
            thief.getPersistentData().put("randommob:stolen_items", stolen);
            thief.level().playSound(null, thief.blockPosition(), SoundEvents.FOX_SNIFF, SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
    }

    /**
     * The list from thief II wins; the single key from thief is checked only when no list exists.
     * Each key is removed after its items drop, so items drop only once.
     */
    private static void dropStolenItems(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (data.contains("randommob:stolen_items") && data.get("randommob:stolen_items") instanceof ListTag list) {
            for (Tag tag : list) {
                ItemStack.parse(entity.level().registryAccess(), tag).ifPresent(entity::spawnAtLocation);
            }
            data.remove("randommob:stolen_items");
        } else if (data.contains("randommob:stolen_item")) {
            Tag itemTag = data.get("randommob:stolen_item");
            if (itemTag != null) {
                ItemStack.parse(entity.level().registryAccess(), itemTag).ifPresent(entity::spawnAtLocation);
            }
            data.remove("randommob:stolen_item");
        }
    }

    /**
     * Spawns 2 to 5 bees around the mob, all set on the nearest player within 32 blocks.
     */
    private static void applyBeekeeper(LivingEntity owner) {
        owner.getPersistentData().putBoolean("randommob:beekeeper", true);
        if (owner.level() instanceof ServerLevel sl) {
            // Bees of a helper get no target.
            Player target = isHelper(owner) ? null : sl.getNearestPlayer(owner, 32.0);
            // nextInt(4) gives 0 to 3, so the count is 2 to 5.
            int count = BEEKEEPER_MIN_BEES + RANDOM.nextInt(BEEKEEPER_MAX_BEES - BEEKEEPER_MIN_BEES + 1);
            for (int i = 0; i < count; i++) {
                Bee bee = EntityType.BEE.create(sl);
                if (bee != null) {
                    bee.moveTo(owner.getX() + (RANDOM.nextDouble() - 0.5) * 3.0, owner.getY() + 1.0, owner.getZ() + (RANDOM.nextDouble() - 0.5) * 3.0, RANDOM.nextFloat() * 360.0f, 0.0f);
                    bee.finalizeSpawn(sl, sl.getCurrentDifficultyAt(bee.blockPosition()), MobSpawnType.EVENT, null);
                    inheritHelperFrom(bee, owner);
                    if (target != null) {
                        // Persistent anger plus a direct target send each bee at the player at
                        // once, for 1200 ticks.
                        bee.setPersistentAngerTarget(target.getUUID());
                        bee.setRemainingPersistentAngerTime(BEEKEEPER_ANGER_TICKS);
                        bee.setTarget(target);
                    }
                    sl.addFreshEntity(bee);
                }
            }
            sl.playSound(null, owner.blockPosition(), SoundEvents.BEEHIVE_WORK, SoundSource.HOSTILE, 1.2f, 1.0f);
        }
    }

    // Sneeze: pushes the entity backwards from where it is facing and sprays sneeze particles in front of it
    private static void sneeze(LivingEntity entity) {
        // Only runs in a server level.
        if (!(entity.level() instanceof ServerLevel level)) return;
        Vec3 facing = entity.getLookAngle().normalize();
        // Recoil opposite to the look direction
        entity.setDeltaMovement(facing.x * -0.7, 0.25, facing.z * -0.7);
        // Both flags make the server send the new velocity, so the client shows the recoil.
        entity.hasImpulse = true;
        entity.hurtMarked = true;
        // Visual spray: small sneeze cloud in front of entity
        level.sendParticles(ParticleTypes.SNEEZE,
                entity.getX() + facing.x, entity.getEyeY(), entity.getZ() + facing.z,
                12, 0.2, 0.2, 0.2, 0.05);
        level.playSound(null, entity.blockPosition(),
                SoundEvents.PANDA_SNEEZE, SoundSource.HOSTILE, 1.0f, 0.8f + RANDOM.nextFloat() * 0.6f);
    }

    /**
     * Launches 3 to 5 rockets within 0.75 blocks of the body. Each has a random shape, two random
     * colours, one fade colour and random trail and twinkle.
     */
    private static void spawnDeathFireworks(ServerLevel level, LivingEntity entity) {
        int rocketCount = 3 + RANDOM.nextInt(3); // 3-5 rockets
        for (int i = 0; i < rocketCount; i++) {
            ItemStack firework = new ItemStack(Items.FIREWORK_ROCKET);
            FireworkExplosion.Shape shape = FIREWORK_SHAPES[RANDOM.nextInt(FIREWORK_SHAPES.length)];
            FireworkExplosion explosion = new FireworkExplosion(
                    shape,
                    IntList.of(RANDOM.nextInt(0xFFFFFF), RANDOM.nextInt(0xFFFFFF)),
                    IntList.of(RANDOM.nextInt(0xFFFFFF)),
                    RANDOM.nextBoolean(), RANDOM.nextBoolean()
            );
            // A flight power of 1 sets a short flight before the burst.
            firework.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(explosion)));
            FireworkRocketEntity rocket = new FireworkRocketEntity(
                    level,
                    entity.getX() + (RANDOM.nextDouble() - 0.5) * 1.5,
                    entity.getY() + 0.5,
                    entity.getZ() + (RANDOM.nextDouble() - 0.5) * 1.5,
                    firework
            );
            level.addFreshEntity(rocket);
        }
        level.playSound(null, entity.blockPosition(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 1.0f, 1.0f);
    }

    // Summoned mobs are picked by weighted random from the spawnable types
    private static void spawnSummonedMob(ServerLevel level, LivingEntity summoner) {
        // Spawns one random type from the same weighted pick as the main spawns, up to 2 blocks
        // off the summoner on each horizontal axis.
        List<EntityType<?>> types = getSpawnableEntityTypes();
        if (types.isEmpty()) return;
        EntityType<?> type = pickWeightedSpawnType(types);
        Entity created = type.create(level);
        if (!(created instanceof LivingEntity summoned)) return;

        // Spawn near the summoner
        summoned.setPos(
                summoner.getX() + (RANDOM.nextDouble() - 0.5) * 4,
                summoner.getY(),
                summoner.getZ() + (RANDOM.nextDouble() - 0.5) * 4
        );

        if (summoned instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(summoned.blockPosition()), MobSpawnType.COMMAND, null);
        }

        // Inherit modifiers from the summoner
        inheritHelperFrom(summoned, summoner);
        // Only the helper marker is inherited; the summon gets no modifier of its own.
        level.addFreshEntity(summoned);
        level.playSound(null, summoner.blockPosition(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.7f, 0.9f);
    }

    /**
     * Crops a farmer plants, one chosen at random each time.
     */
    private static final Block[] FARM_CROPS = new Block[]{
            Blocks.POTATOES, Blocks.CARROTS, Blocks.WHEAT, Blocks.BEETROOTS
    };

    /**
     * Sets the four armour slots to fresh stacks, replacing whatever was there.
     */
    private static void equipArmor(LivingEntity entity, Item helmet, Item chest,
                                   Item legs, Item boots) {
        entity.setItemSlot(EquipmentSlot.HEAD, new ItemStack(helmet));
        entity.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chest));
        entity.setItemSlot(EquipmentSlot.LEGS, new ItemStack(legs));
        entity.setItemSlot(EquipmentSlot.FEET, new ItemStack(boots));
    }

    /**
     * Registers the commands, all requiring permission level 2 except modhelp. Each handler
     * returns 1 on success and 0 on refusal.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.literal("start")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    if (isRunning) {
                        ctx.getSource().sendFailure(Component.translatable("chat.randommob.already_running"));
                        return 0;
                    }
                    startMinigame(ctx.getSource().getServer());
                    return 1;
                })
        );

        dispatcher.register(Commands.literal("stop")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    if (!isRunning) {
                        ctx.getSource().sendFailure(Component.translatable("chat.randommob.not_running"));
                        return 0;
                    }
                    // A manual stop is never a victory, so it plays the stop feedback instead of
                    // fireworks.
                    stopMinigame(ctx.getSource().getServer(), false);
                    return 1;
                })
        );

        dispatcher.register(Commands.literal("enablechatmessage")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    chatMessagesEnabled = true;
                    // Writes the choice to config as well as the live flag, so it survives
                    // restarts.
                    Config.setSpawnChatEnabled(true);
                    ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.chat_enabled").withStyle(ChatFormatting.AQUA), true);
                    return 1;
                })
        );

        dispatcher.register(Commands.literal("disablechatmessage")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    chatMessagesEnabled = false;
                    Config.setSpawnChatEnabled(false);
                    ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.chat_disabled").withStyle(ChatFormatting.AQUA), true);
                    return 1;
                })
        );

        dispatcher.register(Commands.literal("modhelp")
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.help.header")
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
                    for (int i = 1; i <= 8; i++) {
                        final int line = i;
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.help.line" + line), false);
                    }
                    return 1;
                })
        );

        LiteralArgumentBuilder<CommandSourceStack> setDifficulty = Commands.literal("setdifficulty")
                .requires(src -> src.hasPermission(2));
        // Adds one literal per difficulty id. Choosing one writes the config and switches the live
        // difficulty at once.
        for (GameDifficulty d : GameDifficulty.values()) {
            setDifficulty.then(Commands.literal(d.getId())
                    .executes(ctx -> {
                        Config.setDifficulty(d);
                        currentDifficulty = d;
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.difficulty_set",
                                d.getDisplayName()).withStyle(ChatFormatting.YELLOW), true);
                        return 1;
                    })
            );
        }
        // The bare command only reports the current difficulty.
        setDifficulty.executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.difficulty_current",
                    currentDifficulty.getDisplayName()).withStyle(ChatFormatting.AQUA), false);
            return 1;
        });
        dispatcher.register(setDifficulty);

        LiteralArgumentBuilder<CommandSourceStack> setTime = Commands.literal("settime")
                .requires(src -> src.hasPermission(2));
        // Only these fixed intervals in seconds are offered.
        for (int seconds : new int[]{15, 30, 60, 90, 120}) {
            setTime.then(Commands.literal(String.valueOf(seconds))
                    .executes(ctx -> {
                        Config.setSpawnIntervalSeconds(seconds);
                        currentMaxTicks = seconds * 20;
                        if (isRunning) {
                            // Clamps a running countdown to the new interval. For example, 1000
                            // ticks left with a new 30-second interval becomes 600.
                            if (timerTicks > currentMaxTicks) timerTicks = currentMaxTicks;
                            if (bossBar != null) ModFeedback.updateBossBar(bossBar, timerTicks, currentMaxTicks, false, false, 0);
                        }
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.time_set",
                                seconds).withStyle(ChatFormatting.YELLOW), true);
                        return 1;
                    })
            );
        }
        dispatcher.register(setTime);

        LiteralArgumentBuilder<CommandSourceStack> blacklist = Commands.literal("blacklist")
                .requires(src -> src.hasPermission(2));
        blacklist.then(Commands.literal("list")
                .executes(ctx -> {
                    Set<ResourceLocation> ids = EntityBlacklist.getBlacklisted();
                    if (ids.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.blacklist.empty")
                                .withStyle(ChatFormatting.GRAY), false);
                    } else {
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.blacklist.header", ids.size())
                                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), false);
                        for (ResourceLocation id : ids) {
                            // Looks up each blacklisted id to show its translated name next to the
                            // raw id.
                            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                            ctx.getSource().sendSuccess(() -> Component.literal(" - ")
                                    .append(type.getDescription()).append(
                                            Component.literal(" (" + id + ")").withStyle(ChatFormatting.DARK_GRAY)), false);
                        }
                    }
                    return 1;
                })
        );
        blacklist.then(Commands.literal("add")
                .then(Commands.argument("entity", StringArgumentType.greedyString())
                        .suggests((ctx, sb) -> {
                            // Suggests only base types that are not already blacklisted.
                            for (EntityType<?> type : EntityBlacklist.getBaseSpawnableTypes()) {
                                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                                if (!EntityBlacklist.isBlacklisted(id)) {
                                    sb.suggest(id.toString());
                                }
                            }
                            return sb.buildFuture();
                        })
                        .executes(ctx -> {
                            String raw = StringArgumentType.getString(ctx, "entity");
                            Optional<ResourceLocation> id = parseEntityId(raw);
                            if (id.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.blacklist.invalid", raw));
                                return 0;
                            }
                            // Maps each add result to a reply. Refusals include an already listed
                            // id, an invalid one, and blacklisting the last remaining mob.
                            return switch (EntityBlacklist.add(id.get())) {
                                case SUCCESS -> {
                                    ctx.getSource().sendSuccess(() -> Component.translatable(
                                            "chat.randommob.blacklist.added", id.get().toString())
                                            .withStyle(ChatFormatting.GREEN), true);
                                    yield 1;
                                }
                                case ALREADY -> {
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "chat.randommob.blacklist.already", id.get().toString()));
                                    yield 0;
                                }
                                case INVALID -> {
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "chat.randommob.blacklist.invalid", raw));
                                    yield 0;
                                }
                                case LAST_MOB -> {
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "chat.randommob.blacklist.last_mob"));
                                    yield 0;
                                }
                            };
                        })
                )
        );
        blacklist.then(Commands.literal("remove")
                .then(Commands.argument("entity", StringArgumentType.greedyString())
                        .suggests((ctx, sb) -> {
                            // Suggests only ids currently on the blacklist.
                            for (ResourceLocation id : EntityBlacklist.getBlacklisted()) {
                                sb.suggest(id.toString());
                            }
                            return sb.buildFuture();
                        })
                        .executes(ctx -> {
                            String raw = StringArgumentType.getString(ctx, "entity");
                            Optional<ResourceLocation> id = parseEntityId(raw);
                            if (id.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.blacklist.invalid", raw));
                                return 0;
                            }
                            // Any result other than SUCCESS is reported as not found.
                            if (EntityBlacklist.remove(id.get()) == EntityBlacklist.RemoveResult.SUCCESS) {
                                ctx.getSource().sendSuccess(() -> Component.translatable(
                                        "chat.randommob.blacklist.removed", id.get().toString())
                                        .withStyle(ChatFormatting.GREEN), true);
                                return 1;
                            }
                            ctx.getSource().sendFailure(Component.translatable(
                                    "chat.randommob.blacklist.not_found", id.get().toString()));
                            return 0;
                        })
                )
        );
        dispatcher.register(blacklist);

        //setmodifier [modifier]
        LiteralArgumentBuilder<CommandSourceStack> setmodifier = Commands.literal("setmodifier")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("modifier", StringArgumentType.word())
                        .suggests((ctx, sb) -> {
                            // Suggests primary command names only; the aliases are accepted but
                            // not offered.
                            for (GameModifier mod : GameModifier.values()) {
                                sb.suggest(mod.commandName);
                            }
                            return sb.buildFuture();
                        })
                        .executes(ctx -> {
                            String modName = StringArgumentType.getString(ctx, "modifier");
                            Optional<GameModifier> found = GameModifier.findByCommandName(modName);
                            if (found.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable(
                                        "chat.randommob.unknown_modifier", modName));
                                return 0;
                            }
                            GameModifier chosenMod = found.get();
                            MinecraftServer server = ctx.getSource().getServer();
                            // A party is refused unless a game is running.
                            if (chosenMod == GameModifier.INSANE_PARTY && !isRunning) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.not_running"));
                                return 0;
                            }
                            List<ServerPlayer> players = server.getPlayerList().getPlayers();
                            if (players.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.no_players"));
                                return 0;
                            }
                            ServerPlayer target;
                            // A player source gets the mob at their feet. The console or a command
                            // block falls back to a random online player.
                            try {
                                target = ctx.getSource().getPlayerOrException();
                            } catch (Exception e) {
                                target = players.get(RANDOM.nextInt(players.size()));
                            }
                            ServerLevel level = target.serverLevel();
                            List<EntityType<?>> types = getSpawnableEntityTypes();
                            if (types.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.no_entity_types"));
                                return 0;
                            }
                            EntityType<?> type = pickWeightedSpawnType(types);
                            Entity created = type.create(level);
                            if (!(created instanceof LivingEntity living)) return 1;
                            living.setPos(target.getX(), target.getY(), target.getZ());
                            if (living instanceof Mob mob) {
                                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(living.blockPosition()), MobSpawnType.COMMAND, null);
                            }
                            applyModifier(living, chosenMod);
                            // Set only when the chosen modifier was party. The entity is never
                            // added, and a party already counting down or running is refused.
                            if (partyPending) {
                                boolean insaneActive = partyCountdownTicks > 0 || partyActiveTicks > 0;
                                if (insaneActive) {
                                    partyPending = false;
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "chat.randommob.party_already_running"));
                                    return 0;
                                }
                                partyPending = false;
                                partyCountdownTicks = 100;
                                partyServer = server;
                                server.getPlayerList().broadcastSystemMessage(Component.translatable(
                                                "chat.randommob.party_starting", 5)
                                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
                                return 1;
                            }
                            // The entity joins the world only after its modifier is applied, so
                            // all modifier state is in place from its first tick.
                            level.addFreshEntity(living);
                            ModFeedback.playModifierSpawn(level, living, chosenMod);
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "chat.randommob.setmodifier", living.getDisplayName(),
                                    chosenMod.getDisplayName()).withStyle(ChatFormatting.GREEN), true);
                            // Roulette mobs also announce the modifier they drew.
                            if (chosenMod == GameModifier.INSANE_ROULETTE) {
                                getRouletteCurrentModifier(living)
                                        .ifPresent(current -> broadcastRouletteModifier(living, current));
                            }
                            return 1;
                        })
                );
        dispatcher.register(setmodifier);
    }

    /**
     * Starts a game once, shows a fresh countdown bar to current players, and announces the
     * difficulty.
     */
    private void startMinigame(MinecraftServer server) {
        if (isRunning) return;
        // Config is reloaded before the timers reset, so the first countdown uses the configured
        // interval.
        applyConfig();
        deathCounts.clear();
        partyPending = false;
        partyCountdownTicks = 0;
        partyActiveTicks = 0;
        partySpawnCooldown = 0;
        partyServer = null;
        fireworkTicks = 0;
        isRunning = true;
        timerTicks = currentMaxTicks;

        // The old bar is detached before a new one replaces it.
        if (bossBar != null) bossBar.removeAllPlayers();
        bossBar = new ServerBossEvent(
                Component.translatable("bossbar.randommob.timer", currentMaxTicks / 20),
                BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            bossBar.addPlayer(player);
        }

        ModFeedback.playGameStart(server);
        server.getPlayerList().broadcastSystemMessage(Component.translatable("chat.randommob.started")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("chat.randommob.started_difficulty",
                        currentDifficulty.getDisplayName())
                .withStyle(ChatFormatting.GRAY), false);
    }

    /**
     * Ends a game, including when only a victory or a party still needs stopping.
     */
    private void stopMinigame(MinecraftServer server, boolean victory) {
        // A party may still be pending or running, so it counts as reason enough to stop.
        boolean partyRunning = partyPending || partyCountdownTicks > 0 || partyActiveTicks > 0;
        if (!isRunning && !victory && !partyRunning) return;

        isRunning = false;
        partyPending = false;
        partyCountdownTicks = 0;
        partyActiveTicks = 0;
        partySpawnCooldown = 0;
        partyServer = null;

        if (bossBar != null) bossBar.removeAllPlayers();
        clearAllMiniBossBars();
        clearAllTimerBars();
        // Lock release returns saved items or queues them for offline players before the no-sprint
        // flags and glow links are cleared.
        releaseAllBlockLocks(server);
        clearNoSprintMobs(server);
        firefly2Affected.clear();

        if (victory) {
            // 200 ticks with a round every 10 ticks gives 20 rounds of rockets around every
            // player.
            fireworkTicks = 200;
            ModFeedback.playGameFinished(server);
            server.getPlayerList().broadcastSystemMessage(Component.translatable("chat.randommob.finished")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        } else {
            fireworkTicks = 0;
            ModFeedback.playGameStopped(server);
            server.getPlayerList().broadcastSystemMessage(Component.translatable("chat.randommob.stopped")
                    .withStyle(ChatFormatting.RED), false);
        }
        // Prints the game's death counts whether it was stopped or won.
        broadcastDeathStats(server);
    }

    /**
     * Prints a header, then either the none line or one line per player sorted by deaths, highest
     * first.
     */
    private void broadcastDeathStats(MinecraftServer server) {
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("chat.randommob.death_stats_header")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        if (deathCounts.isEmpty()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("chat.randommob.death_stats_none")
                            .withStyle(ChatFormatting.GRAY), false);
            return;
        }
        deathCounts.entrySet().stream()
                .sorted(Map.Entry.<UUID, Integer>comparingByValue(Comparator.reverseOrder()))
                .forEach(entry -> server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("chat.randommob.death_stats_line",
                                resolvePlayerName(server, entry.getKey()), entry.getValue()), false));
    }

    private Component resolvePlayerName(MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) return online.getDisplayName();
        // For an offline player, falls back to the profile cache name, then to the raw UUID.
        return server.getProfileCache().get(uuid)
                .map(profile -> Component.literal(profile.getName()))
                .orElse(Component.literal(uuid.toString()));
    }

    /**
     * Resets every static field, since static state would otherwise carry into the next world
     * opened in the same process. Queued XP and slot restores are not cleared here.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        isRunning = false;
        timerTicks   = 0;
        fireworkTicks= 0;
        partyPending = false;
        partyCountdownTicks = 0;
        partyActiveTicks    = 0;
        partySpawnCooldown  = 0;
        partyServer         = null;
        deathCounts.clear();
        activeNoSprintMobs.clear();
        clientNoSprintActive = false;
        firefly2Affected.clear();
        ACTIVE_BLOCK_LOCKS.clear();
        clearAllMiniBossBars();
        clearAllTimerBars();
        if (bossBar != null) {
            bossBar.removeAllPlayers();
            bossBar = null;
        }
    }

    /**
     * Per-server-tick driver: it runs the main countdown while a game runs, the firework show, and
     * the party countdown and spawns.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        if (isRunning) {
            // Sprint is blocked for every player each server tick while any blocker exists.
            enforceNoSprint(server);

            boolean partyCountdown = partyCountdownTicks > 0;
            boolean partyActive    = partyActiveTicks    > 0;

            // The spawn countdown is frozen during both the party countdown and the party itself.
            if (!partyCountdown && !partyActive) {
                timerTicks--;

                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Passes the seconds left, rounded up, to each player's low-timer warning.
                    ModFeedback.warnLowTimer(player, (int) Math.ceil(timerTicks / 20.0));
                }

                // At zero a mob spawns and the countdown restarts from the full interval, so 600
                // ticks gives a spawn every 30 seconds.
                if (timerTicks <= 0) {
                    spawnRandomMob(server);
                    timerTicks = currentMaxTicks;
                }
            }
            if (bossBar != null) {
                // During a party the bar is driven by the party ticks instead of the spawn timer.
                int partyTicks = partyCountdown ? partyCountdownTicks : partyActiveTicks;
                ModFeedback.updateBossBar(bossBar, timerTicks, currentMaxTicks,
                        partyCountdown, partyActive, partyTicks);
            }
        }

        if (fireworkTicks > 0) {
            fireworkTicks--;
            // A round fires whenever the decremented value is a multiple of 10, including the last
            // value, 0.
            if (fireworkTicks % 10 == 0) spawnFireworks(server);
        }

        // The party branches run outside the isRunning check and use the server saved in
        // partyServer.
        if (partyCountdownTicks > 0) {
            partyCountdownTicks--;
            // Announces at 80, 60, 40 and 20 ticks left, which read as 4, 3, 2 and 1 seconds.
            if (partyCountdownTicks > 0 && partyCountdownTicks % 20 == 0) {
                int secondsLeft = partyCountdownTicks / 20;
                partyServer.getPlayerList().broadcastSystemMessage(
                        Component.translatable("chat.randommob.party_countdown", secondsLeft)
                                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), false);
            }
            if (partyCountdownTicks == 0) {
                // Starts 600 ticks of party. A cooldown of 0 makes the first spawn happen on the
                // first party tick.
                partyActiveTicks   = 600;
                partySpawnCooldown = 0;
                ModFeedback.playPartyStart(partyServer);
            }
        }

        if (partyActiveTicks > 0) {
            partyActiveTicks--;
            partySpawnCooldown--;
            // Spawns on party ticks 1, 41, 81 and every 40 after, which gives 15 mobs over 600
            // ticks.
            if (partySpawnCooldown <= 0) {
                partySpawnCooldown = 40;
                spawnPartyMob(partyServer);
            }
            // Ends the party; the next tick resumes the main countdown.
            if (partyActiveTicks == 0) {
                partyServer.getPlayerList().broadcastSystemMessage(
                        Component.translatable("chat.randommob.party_ended")
                                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                partyServer = null;
            }
        }
    }

    /**
     * Picks a tier by the difficulty's weights, then a modifier uniformly from that tier.
     */
    private static GameModifier pickModifierByDifficulty(GameDifficulty difficulty) {
        int easyW   = difficulty.getTierWeight(ModifierTier.EASY);
        int normalW = difficulty.getTierWeight(ModifierTier.NORMAL);
        int hardW   = difficulty.getTierWeight(ModifierTier.HARD);
        int insaneW = difficulty.getTierWeight(ModifierTier.INSANE);
        int total   = easyW + normalW + hardW + insaneW;

        // Example with weights 40, 30, 20 and 10: the total is 100, and a roll of 75 leaves 35
        // after easy, 5 after normal and -15 after hard, so HARD is picked.
        int roll = RANDOM.nextInt(Math.max(1, total));
        ModifierTier tier;
        roll -= easyW;
        if (roll < 0) { tier = ModifierTier.EASY; } else {
            roll -= normalW;
            if (roll < 0) { tier = ModifierTier.NORMAL; } else {
                roll -= hardW;
                tier = roll < 0 ? ModifierTier.HARD : ModifierTier.INSANE;
            }
        }

        // Party and loud are kept out of the tier pools; rollRandomModifier reaches them only
        // through its own chances.
        List<GameModifier> pool = Arrays.stream(GameModifier.values())
                .filter(m -> m.tier == tier)
                .filter(m -> m != GameModifier.INSANE_PARTY && m != GameModifier.HARD_LOUD)
                .toList();

        // Reached only when the chosen tier has no eligible modifier. It then picks uniformly from
        // all eligible ones.
        if (pool.isEmpty()) {
            GameModifier[] fallback = Arrays.stream(GameModifier.values())
                    .filter(m -> m != GameModifier.INSANE_PARTY && m != GameModifier.HARD_LOUD)
                    .toArray(GameModifier[]::new);
            return fallback[RANDOM.nextInt(fallback.length)];
        }
        return pool.get(RANDOM.nextInt(pool.size()));
    }

    /**
     * Rolls party first, loud second, and otherwise the tier pick.
     */
    private GameModifier rollRandomModifier() {
        boolean partyAlreadyRunning = partyCountdownTicks > 0 || partyActiveTicks > 0;
        // Chances are whole percents after the difficulty multiplier, with party capped at 100.
        int partyChance = (int) Math.min(100, Math.round(
                Config.PARTY_CHANCE_PERCENT.get() * currentDifficulty.getPartyChanceMultiplier()));
        // Loud is capped at what party leaves, so the two chances never add up to more than 100.
        int loudChance  = (int) Math.min(100 - partyChance, Math.round(
                Config.LOUD_CHANCE_PERCENT.get() * currentDifficulty.getLoudChanceMultiplier()));

        // Example: party 5 and loud 10 give party for rolls 0 to 4 and loud for 5 to 14. A party
        // roll while a party is running falls through to the tier pick.
        int roll = RANDOM.nextInt(100);
        if (roll < partyChance) {
            if (!partyAlreadyRunning) return GameModifier.INSANE_PARTY;
        } else if (roll < partyChance + loudChance) {
            return GameModifier.HARD_LOUD;
        }
        return pickModifierByDifficulty(currentDifficulty);
    }

    /**
     * Spawns one random entity at a random player's exact position with a rolled modifier, then
     * plays the feedback and sends the chat message.
     */
    private void spawnRandomMob(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;

        ServerPlayer targetPlayer = players.get(RANDOM.nextInt(players.size()));
        ServerLevel level = targetPlayer.serverLevel();

        List<EntityType<?>> validTypes = getSpawnableEntityTypes();
        if (validTypes.isEmpty()) return;

        // The type is weighted by the difficulty's hostile chance, and rare bosses are very
        // unlikely.
        EntityType<?> randomType  = pickWeightedSpawnType(validTypes);
        Entity spawnedEntity      = randomType.create(level);

        if (spawnedEntity instanceof LivingEntity living) {
            living.setPos(targetPlayer.getX(), targetPlayer.getY(), targetPlayer.getZ());
            if (living instanceof Mob mob) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(living.blockPosition()),
                        MobSpawnType.COMMAND, null);
            }

            GameModifier randomMod = rollRandomModifier();
            applyModifier(living, randomMod);

            // For a party roll, the entity is never added to the world; the five-second countdown
            // starts instead.
            if (partyPending) {
                partyPending = false;
                partyCountdownTicks = 100;
                partyServer = server;
                server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("chat.randommob.party_starting", 5)
                                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
                return;
            }

            // The mob is added only after its modifier is applied, so all of its state is in place
            // from its first tick.
            level.addFreshEntity(living);

            ModFeedback.playModifierSpawn(level, living, randomMod);

            if (chatMessagesEnabled) {
                server.getPlayerList().broadcastSystemMessage(
                        ModFeedback.formatSpawnMessage(targetPlayer, living, randomMod), false);
            }

            if (randomMod == GameModifier.INSANE_ROULETTE) {
                getRouletteCurrentModifier(living)
                        .ifPresent(current -> broadcastRouletteModifier(living, current));
            }

            // A loud mob shouts one of three phrases at the target player and enrages mobs within
            // 50 blocks at once, without waiting for its 200-tick repeat.
            if (living.getPersistentData().getBoolean("randommob:loud")) {
                int phraseIndex = RANDOM.nextInt(3) + 1;
                Component message = Component.literal("<")
                        .append(living.getDisplayName())
                        .append("> ")
                        .append(Component.translatable("chat.randommob.loud_phrase_" + phraseIndex,
                                targetPlayer.getDisplayName()));

                server.getPlayerList().broadcastSystemMessage(message, false);
                enrageNearbyMobs(level, living);
            }
        }
    }

    /**
     * Flags mobs within 50 blocks as enraged and tracked, so the tick handler makes them chase the
     * nearest player within 50 blocks.
     */
    private void enrageNearbyMobs(ServerLevel level, LivingEntity source) {
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                source.getBoundingBox().inflate(50.0D));
        for (Mob m : mobs) {
            // Skips the source itself and mobs that never target players.
            if (m != source && !neverTargetsPlayers(m)) {
                m.getPersistentData().putBoolean("randommob:enraged_by_loud", true);
                m.getPersistentData().putBoolean("randommob:tracked", true);
            }
        }
    }

    /**
     * Like a normal spawn, but scattered up to 3 blocks off the player on each axis and always
     * using the tier pick, so a party cannot chain into another party or loud.
     */
    private void spawnPartyMob(MinecraftServer server) {
        if (server == null) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;

        ServerPlayer targetPlayer = players.get(RANDOM.nextInt(players.size()));
        ServerLevel level = targetPlayer.serverLevel();
        List<EntityType<?>> validTypes = getSpawnableEntityTypes();
        if (validTypes.isEmpty()) return;

        EntityType<?> randomType = pickWeightedSpawnType(validTypes);
        Entity spawnedEntity = randomType.create(level);

        if (spawnedEntity instanceof LivingEntity living) {
            living.setPos(
                    targetPlayer.getX() + (RANDOM.nextDouble() - 0.5) * 6.0,
                    targetPlayer.getY(),
                    targetPlayer.getZ() + (RANDOM.nextDouble() - 0.5) * 6.0);
            if (living instanceof Mob mob) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(living.blockPosition()),
                        MobSpawnType.COMMAND, null);
            }

            // Always a tier pick, never party or loud.
            GameModifier randomMod = pickModifierByDifficulty(currentDifficulty);
            applyModifier(living, randomMod);
            level.addFreshEntity(living);

            ModFeedback.playModifierSpawn(level, living, randomMod);
            level.playSound(null, targetPlayer.blockPosition(),
                    SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.MASTER, 0.6f, 1.4f);

            if (chatMessagesEnabled) {
                server.getPlayerList().broadcastSystemMessage(
                        ModFeedback.formatSpawnMessage(targetPlayer, living, randomMod), false);
            }

            if (randomMod == GameModifier.INSANE_ROULETTE) {
                getRouletteCurrentModifier(living)
                        .ifPresent(current -> broadcastRouletteModifier(living, current));
            }
        }
    }

    /**
     * Sprint is cleared before and after each player's tick, and again in the entity tick, so a
     * sprint started during the tick does not carry into the next.
     */
    @SubscribeEvent
    public void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        blockPlayerSprint(player);
    }

    @SubscribeEvent
    public void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        blockPlayerSprint(player);
    }

    @SubscribeEvent
    public void onLivingTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (entity.level().isClientSide()) return;

        // Runs for every living server entity; it only acts on webbers.
        clearCobwebSlowdown(entity);
    }

    /**
     * Dispatches modifier behaviour from the persisted flags every tick. Most behaviours are
     * rate-limited by tickCount modulo a period. The dancer, watching, ars and sleepy branches set
     * a local flag that suppresses the mirror, helper and aggression branches after them.
     */
    @SubscribeEvent
    public void onLivingTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }

        if (entity.level().isClientSide) {
            return;
        }

        // Player entities go through the sprint block here as well.
        if (entity instanceof ServerPlayer player) {
            blockPlayerSprint(player);
        }

        CompoundTag data = entity.getPersistentData();
        // Untracked entities stop here; only the sprint block above applies to them.
        if (!data.getBoolean("randommob:tracked")) {
            return;
        }

        // Keeps the locked slot holding its barrier each tick.
        if (data.getBoolean("randommob:block")) {
            enforceBlockLock(entity);
        }

        if (data.getBoolean("randommob:firefly") && entity.tickCount % 20 == 0
                && !entity.hasEffect(MobEffects.GLOWING)) {
            // Infinite glowing, reapplied only when it is missing.
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
        }
        
        // Registering every tick puts mobs loaded from disk back into the in-memory set.
        if (data.getBoolean("randommob:no_sprint")) {
            registerNoSprintMob(entity);
        }

        if (data.getBoolean("randommob:webber")) {
            tickWebber(entity);
        }

        if (data.getBoolean("randommob:firefly_2")) {
            tickFirefly2(entity);
        }

        // Runs every tick and does its own flag check.
        tickTimerMob(entity);

        // Every 100 ticks the roulette mob loses all modifier state and draws a new modifier. The
        // first draw was made when roulette was applied.
        if (data.getBoolean("randommob:roulette") && entity.tickCount > 0 && entity.tickCount % 100 == 0) {
            clearRandomMobModifierState(entity);
            GameModifier next = pickRouletteModifier();
            applyRouletteModifier(entity, next);
            broadcastRouletteModifier(entity, next);

            if (entity.level() instanceof ServerLevel serverLevel) {
                serverLevel.playSound(null, entity.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.HOSTILE, 0.8f, 1.6f);
                serverLevel.sendParticles(ParticleTypes.WITCH, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 8, 0.3, 0.4, 0.3, 0.01);
            }
        }

        // Set by the branches that hold the mob in place this tick.
        boolean immobilized = false;

        // Dancing stops pathing and targeting and counts as immobilized.
        if (data.getBoolean("randommob:dancer")) {
            int dir = data.getInt("randommob:dancer_dir");
            // A missing direction reads as 0, which becomes 1.
            if (dir == 0) dir = 1;
            // 18 degrees per tick is a full turn every 20 ticks.
            float spin = dir * 18.0F;
            entity.setYRot(entity.getYRot() + spin);
            entity.yRotO = entity.getYRot();
            entity.setXRot(0.0F);

            if (entity instanceof Mob mob) {
                mob.getNavigation().stop();
                mob.setTarget(null);
                mob.setYBodyRot(entity.getYRot());
                mob.setYHeadRot(entity.getYRot());
            }
            immobilized = true;
        }

        // The mob stays still with AI off while keeping its vertical velocity, and turns to face
        // the nearest player.
        if (data.getBoolean("randommob:watching")) {
            // Watching mobs drop their aggression flags.
            data.remove("randommob:enraged_by_loud");
            data.remove("randommob:aggressive");

            // Cancel horizontal movement only; vertical velocity is kept.
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.0, 1.0, 0.0));
            if (entity instanceof Mob mob) {
                mob.setNoAi(true);
                mob.setTarget(null);
                mob.setLastHurtByMob(null);
                mob.getNavigation().stop();
            }

            Player nearest = entity.level().getNearestPlayer(entity, 64.0);
            if (nearest != null) {
                double dx = nearest.getX() - entity.getX();
                double dy = nearest.getEyeY() - entity.getEyeY();
                double dz = nearest.getZ() - entity.getZ();
                // atan2 measures from the +X axis; subtracting 90 converts that to the game's yaw,
                // where 0 faces +Z.
                float yRot = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
                // Pitch is negative when the player's eyes are above the mob's.
                float xRot = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0D / Math.PI));
                entity.setYRot(yRot);
                entity.yRotO = yRot;
                entity.setXRot(xRot);
                entity.xRotO = xRot;
                if (entity instanceof Mob mob) {
                    mob.setYBodyRot(yRot);
                    mob.setYHeadRot(yRot);
                }
            }

            immobilized = true;
        }

        // The mob stands frozen, complains once, and is then removed as if a player had left.
        if (data.getBoolean("randommob:ars")) {
            if (entity instanceof Mob mob) {
                mob.setNoAi(true);
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            immobilized = true;

            // Complains once after 40 ticks, then "leaves the game" after 100 ticks.
            MinecraftServer server = entity.getServer();
            if (server != null) {
                // The start tick is recorded on the first pass, so the ages below count from when
                // ars began rather than from the spawn.
                if (!data.contains("randommob:ars_start")) {
                    data.putInt("randommob:ars_start", entity.tickCount);
                }
                int arsAge = entity.tickCount - data.getInt("randommob:ars_start");

                if (arsAge >= 40 && !data.getBoolean("randommob:ars_complained")) {
                    data.putBoolean("randommob:ars_complained", true);
                    Player nearest = entity.level().getNearestPlayer(entity, 64.0);
                    // Dirt is named when no player, or no item, is found.
                    Component itemName = Component.translatable("item.minecraft.dirt");
                    if (nearest instanceof ServerPlayer serverPlayer) {
                        List<ItemStack> items = new ArrayList<>();
                        for (int i = 0; i < serverPlayer.getInventory().getContainerSize(); i++) {
                            ItemStack stack = serverPlayer.getInventory().getItem(i);
                            if (!stack.isEmpty()) {
                                items.add(stack);
                            }
                        }
                        if (!items.isEmpty()) {
                            itemName = items.get(RANDOM.nextInt(items.size())).getHoverName();
                        }
                    }
                    Component message = Component.literal("<").append(entity.getDisplayName()).append("> ")
                            .append(Component.translatable("chat.randommob.ars_complaint", itemName));
                    server.getPlayerList().broadcastSystemMessage(message, false);
                }

                // Discarding fires the leave handler with DISCARDED, which drops stolen items,
                // runs cleanup and releases any lock.
                if (arsAge >= 100) {
                    server.getPlayerList().broadcastSystemMessage(Component.translatable("multiplayer.player.left", entity.getDisplayName())
                            .withStyle(ChatFormatting.YELLOW), false);
                    entity.discard();
                    return;
                }
            }
        }

        // Spawn a chicken once and ride it.
        if (data.getBoolean("randommob:chicken_rider") && !data.getBoolean("randommob:chicken_mounted") && entity.level() instanceof ServerLevel serverLevel) {
            // The mounted flag is set only if both the spawn and the mount succeed, so a failed
            // attempt tries again next tick with another chicken.
            Chicken chicken = EntityType.CHICKEN.create(serverLevel);
            if (chicken != null) {
                chicken.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), 0.0F);
                if (serverLevel.addFreshEntity(chicken) && entity.startRiding(chicken, true)) {
                    data.putBoolean("randommob:chicken_mounted", true);
                }
            }
        }

        // Love clears aggression flags and targets.
        if (data.getBoolean("randommob:love")) {
            // Love drops aggression every tick, so a loud shout cannot enrage the mob.
            data.remove("randommob:enraged_by_loud");
            data.remove("randommob:aggressive");
            if (entity instanceof Mob mob) {
                mob.setTarget(null);
                mob.setLastHurtByMob(null);
            }

            // Hearts appear every 10 ticks above the mob's head.
            if (entity.tickCount % 10 == 0 && entity.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.HEART, entity.getX(), entity.getY() + entity.getBbHeight() + 0.3, entity.getZ(), 2, 0.3, 0.2, 0.3, 0.01);
            }
        }

        // Skipped on ticks where dancer, watching or ars already fixed the mob in place.
        if (data.getBoolean("randommob:mirror") && !immobilized) {
            // Owner lookup may bind a new owner, or clear stored positions when the owner is away.
            Player owner = resolveMirrorOwner(entity);
            if (owner != null && owner.isAlive()) {
                data.remove("randommob:mirror_lost");

                if (entity instanceof Mob mob) {
                    mob.setNoAi(true);
                    mob.setTarget(null);
                    mob.setLastHurtByMob(null);
                    mob.getNavigation().stop();
                }

                // Yaw is negated so the mob faces as the owner's reflection; pitch is copied as it
                // is.
                float mirroredYaw = -owner.getYRot();
                float mirroredYawO = -owner.yRotO;
                entity.setYRot(mirroredYaw);
                entity.yRotO = mirroredYawO;
                entity.setXRot(owner.getXRot());
                entity.xRotO = owner.xRotO;
                if (entity instanceof Mob mob) {
                    mob.setYBodyRot(mirroredYaw);
                    mob.setYHeadRot(mirroredYaw);
                }

                // Owner movement this tick, flipped 180 degrees, becomes the mirror's velocity and
                // its move for the tick.
                Vec3 ownerDelta = readOwnerDelta(entity, owner);
                Vec3 mirrored = mirroredMovement(owner, ownerDelta);
                entity.setDeltaMovement(mirrored);
                entity.hasImpulse = true;
                entity.hurtMarked = true;

                // SELF movement keeps collisions, so the mirror cannot pass through walls.
                entity.move(MoverType.SELF, mirrored);
                syncMirrorFromPlayer(entity, owner);
                // A punch the owner aims at the mirror hurts the owner.
                tickMirrorPunch(entity, owner);
            } else {
                // Counts consecutive ticks without a usable owner. After 200, ten seconds, the
                // mirror is removed.
                int lost = data.getInt("randommob:mirror_lost") + 1;
                data.putInt("randommob:mirror_lost", lost);

                if (entity instanceof Mob mob) {
                    mob.setNoAi(true);
                    mob.getNavigation().stop();
                }

                if (lost > 200) {
                    data.remove("randommob:mirror");
                    entity.discard();
                    return;
                }
            }
        }

        if (data.getBoolean("randommob:dj") && entity.tickCount % 10 == 0) {
            Holder.Reference<SoundEvent> note = DJ_NOTES[RANDOM.nextInt(DJ_NOTES.length)];
            // nextInt(24) - 12 spans -12 to 11 semitones, with pitch 2^(n/12): -12 gives 0.5 and 0
            // gives 1.0.
            float pitch = (float) Math.pow(2.0, (RANDOM.nextInt(24) - 12) / 12.0);
            entity.level().playSound(null, entity.blockPosition(), note.value(), SoundSource.RECORDS, 0.8f, pitch);
        }

        // Checked every 10 ticks. Each check re-ignites the mob for 8 seconds, so it burns without
        // a break while under open daytime sky.
        if (data.getBoolean("randommob:sun_hater") && entity.tickCount % 10 == 0 && entity.level().isDay() && entity.level().canSeeSky(entity.blockPosition())) {
            entity.igniteForSeconds(8.0F);
        }

        // First strike at tick 60, then every 200 ticks.
        if (data.getBoolean("randommob:lightning") && entity.tickCount > 0 && (entity.tickCount == 60 || entity.tickCount > 60 && (entity.tickCount - 60) % 200 == 0)) {
            fireLightningNear(entity);
        }

        // Swap positions with the nearest player.
        if (data.getBoolean("randommob:mob_swap") && entity.tickCount > 0 && entity.tickCount % 200 == 0) {
            // Both positions are read before either teleport, so the swap is exact.
            Player nearest = entity.level().getNearestPlayer(entity, 64.0);
            if (nearest != null) {
                double px = nearest.getX();
                double py = nearest.getY();
                double pz = nearest.getZ();
                double mx = entity.getX();
                double my = entity.getY();
                double mz = entity.getZ();
                entity.teleportTo(px, py, pz);
                nearest.teleportTo(mx, my, mz);
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 1.0f);
            }
        }

        // Every 300 ticks: the charge sound, then the boom.
        if (data.getBoolean("randommob:warden_jr") && entity.tickCount > 0 && entity.tickCount % 300 == 0) {
            entity.playSound(SoundEvents.WARDEN_SONIC_CHARGE, 3.0F, 1.0F);
            performJuniorSonicBoom(entity);
        }

        // The bar is removed once the mob dies, and it is shown, created or refreshed only while
        // the game runs.
        if (data.getBoolean("randommob:mini_boss")) {
            if (!entity.isAlive()) {
                removeMiniBossBar(entity.getUUID());
            } else {
                // The boss bar is only shown while the mod is running.
                if (isRunning) {
                    if (!miniBossBars.containsKey(entity.getUUID())) {
                        createMiniBossBar(entity);
                    }
                    updateMiniBossBar(entity);
                } else {
                    removeMiniBossBar(entity.getUUID());
                }
            }
        }

        if (data.getBoolean("randommob:sleepy") && entity.tickCount % 60 < 40) {
            // Pitch 90 points the head straight down. Sleeping covers ticks 0 to 39 of every 60,
            // and 40 to 59 are awake.
            entity.setXRot(90.0F);
            entity.xRotO = 90.0F;
            entity.setDeltaMovement(Vec3.ZERO);

            if (entity instanceof Mob mob) {
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
            immobilized = true;
        }
        
        // Vegan mobs drop player targets every tick but may still target other mobs.
        if (data.getBoolean("randommob:vegan") && entity instanceof Mob mob) {
            if (mob.getTarget() instanceof Player) {
                mob.setTarget(null);
            }
            // Vegans destroy plants in a 5x3x5 area around them.
            if (entity.tickCount % 10 == 0) {
                BlockPos center = entity.blockPosition();
                for (BlockPos p : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 1, 2))) {
                    BlockState state = entity.level().getBlockState(p);
                    if (isPlantBlock(state)) {
                        // Plants in the 5x3x5 box are destroyed without drops.
                        entity.level().destroyBlock(p, false);
                    }
                }
            }
        }
                
        // Helpers that are not immobilized defend the nearest player and otherwise follow them.
        if (isHelper(entity) && !immobilized && entity instanceof Mob mob) {
            // Helpers never keep aggression flags.
            entity.getPersistentData().remove("randommob:enraged_by_loud");
            entity.getPersistentData().remove("randommob:aggressive");
            // Never allow allies to attack the player they are supposed to follow.
            if (mob.getTarget() instanceof Player || mob.getLastHurtByMob() instanceof Player) {
                mob.setTarget(null);
                mob.setLastHurtByMob(null);
            }
            
            // The owner is just the nearest player within 32 blocks, chosen again every tick.
            Player owner = mob.level().getNearestPlayer(mob, 32.0);
            if (owner != null) {
                // Look for an enemy to attack
                LivingEntity targetEnemy = null;
                List<Mob> nearby = mob.level().getEntitiesOfClass(
                        Mob.class, owner.getBoundingBox().inflate(16.0));
                
                // Enemies are searched around the owner, not the helper: first any loud non-helper
                // mob within 16 blocks.
                for (Mob m : nearby) {
                    if (m != mob && !isHelper(m)) {
                        // If a mob was made Loud, attack it. Otherwise, attack hostile ones.
                        if (m.getPersistentData().getBoolean("randommob:loud")) {
                            targetEnemy = m;
                            break;
                        }
                    }
                }
                
                // Without a loud mob, the first non-helper monster near the owner becomes the
                // enemy.
                if (targetEnemy == null) {
                    List<Monster> monsters = mob.level().getEntitiesOfClass(
                            Monster.class, owner.getBoundingBox().inflate(16.0));
                    targetEnemy = monsters.stream().filter(m -> m != mob && !isHelper(m)).findFirst().orElse(null);
                }
                
                if (targetEnemy != null) {
                    mob.setTarget(targetEnemy);
                    if (mob instanceof PathfinderMob pm) {
                        pm.getNavigation().moveTo(targetEnemy, 1.5);
                    }
                    // Within 2 blocks, a squared distance of 4, the helper deals 4 damage every 10
                    // ticks.
                    if (mob.distanceToSqr(targetEnemy) < 4.0) {
                        if (entity.tickCount % 10 == 0) {
                            targetEnemy.hurt(mob.damageSources().mobAttack(mob), 4.0f);
                        }
                    }
                } else {
                    // No enemies, follow the owner
                    if (mob.distanceToSqr(owner) > 25.0 && mob instanceof PathfinderMob pm) {
                        // The helper follows only when more than 5 blocks away, a squared distance
                        // of 25.
                        pm.getNavigation().moveTo(owner, 1.4);
                    }
                }
            }
        }

        if (data.getBoolean("randommob:magnet")) {
            Player nearest = entity.level().getNearestPlayer(entity, 12.0);
            if (nearest != null) {
                Vec3 toMob = entity.position().subtract(nearest.position());
                double dist = toMob.length();
                // Only pull players between 1.25 and 12 blocks away.
                if (dist > 1.25 && dist <= 12.0) {
                    // Pull grows with distance and is capped. At 2 blocks it is 0.094, and the
                    // 0.28 cap is reached from about 10.5 blocks.
                    double pullStrength = Math.min(0.28, 0.05 + dist * 0.022);
                    Vec3 horizontal = new Vec3(toMob.x, 0.0, toMob.z);
                    if (horizontal.lengthSqr() > 1.0e-4) {
                        horizontal = horizontal.normalize().scale(pullStrength);
                        Vec3 motion = nearest.getDeltaMovement();
                        // Freefall velocity is preserved; we only add lateral attraction.
                        nearest.setDeltaMovement(motion.x + horizontal.x, motion.y, motion.z + horizontal.z);
                        nearest.hurtMarked = true;
                    }
                }
            }
        }

        if (entity.tickCount % 20 == 0 && data.getBoolean("randommob:gift") && !data.getBoolean("randommob:gift_done")) {
            Player p = entity.level().getNearestPlayer(entity, 16.0);
            if (p != null) {
                // One attempt per second until a gift succeeds.
                Optional<Holder.Reference<Item>> randomItemOpt = BuiltInRegistries.ITEM.getRandom(entity.level().getRandom());
                if (randomItemOpt.isPresent()) {
                    ItemStack gift = new ItemStack(randomItemOpt.get().value(), 1);
                    // An empty stack from the draw is skipped. gift_done stays unset, so another
                    // try comes a second later.
                    if (!gift.isEmpty()) {
                        ItemEntity itemEntity = new ItemEntity(entity.level(), entity.getX(), entity.getY() + 1.0, entity.getZ(), gift);
                        Vec3 dir = p.position().subtract(entity.position()).normalize().scale(0.5);
                        itemEntity.setDeltaMovement(dir);
                        entity.level().addFreshEntity(itemEntity);
                        data.putBoolean("randommob:gift_done", true);
                    }
                }
            }
        }

        // Every 200 ticks the loud mob shouts at the nearest player within 50 blocks, and enrages
        // nearby mobs even when no player is near.
        if (entity.tickCount > 0 && entity.tickCount % 200 == 0 && data.getBoolean("randommob:loud")) {
            Player nearest = entity.level().getNearestPlayer(entity, 50.0);
            if (nearest != null && entity.getServer() != null) {
                int phraseIndex = RANDOM.nextInt(3) + 1;
                Component message = Component.literal("<").append(entity.getDisplayName()).append("> ")
                        .append(Component.translatable("chat.randommob.loud_phrase_" + phraseIndex, nearest.getDisplayName()));
                entity.getServer().getPlayerList().broadcastSystemMessage(message, false);
            }
            if (entity.level() instanceof ServerLevel sl) {
                enrageNearbyMobs(sl, entity);
            }
        }

        // Block-placing modifiers act every 5 ticks, and each change first passes
        // canOverwriteTerrain.
        if (entity.tickCount % 5 == 0) {
            if (data.getBoolean("randommob:builder")) {
                BlockPos pos = entity.blockPosition().below();
                if (canOverwriteTerrain(entity.level(), pos)) {
                    entity.level().setBlockAndUpdate(pos, Blocks.BEDROCK.defaultBlockState());
                }
            }

            if (data.getBoolean("randommob:builder2")) {
                BlockPos center = entity.blockPosition();
                for (int x = -3; x <= 3; x++) {
                    for (int y = -3; y <= 3; y++) {
                        for (int z = -3; z <= 3; z++) {
                            BlockPos p = center.offset(x, y, z);
                            BlockState state = entity.level().getBlockState(p);
                            // Air and existing obsidian are skipped, so only solid blocks change.
                            if (!state.isAir() && state.getBlock() != Blocks.OBSIDIAN && canOverwriteTerrain(entity.level(), p)) {
                                entity.level().setBlockAndUpdate(p, Blocks.OBSIDIAN.defaultBlockState());
                            }
                        }
                    }
                }
            }

            if (data.getBoolean("randommob:sticky")) {
                BlockPos below = entity.blockPosition().below();
                BlockState currentBelow = entity.level().getBlockState(below);
                // tickCount / 5 counts 5-tick steps, so slime and honey swap on each step.
                boolean useSlime = (entity.tickCount / 5) % 2 == 0;
                Block block = useSlime ? Blocks.SLIME_BLOCK : Blocks.HONEY_BLOCK;
                // The block is not replaced when it is already the target block or obsidian.
                if (currentBelow.getBlock() != block && currentBelow.getBlock() != Blocks.OBSIDIAN && canOverwriteTerrain(entity.level(), below)) {
                    entity.level().setBlockAndUpdate(below, block.defaultBlockState());
                }
            }

            if (data.getBoolean("randommob:slippery")) {
                BlockPos below = entity.blockPosition().below();
                if (canOverwriteTerrain(entity.level(), below)) {
                    entity.level().setBlockAndUpdate(below, Blocks.BLUE_ICE.defaultBlockState());
                }
            }
        }

        // Victims within 3 blocks are replaced by a fresh entity of the infector's type flagged as
        // infected. Players and already-infected entities are skipped.
        if (data.getBoolean("randommob:infection") && entity.tickCount % 40 == 0 && entity.level() instanceof ServerLevel sl) {
            List<LivingEntity> nearby = sl.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(3.0),
                    e -> e != entity && !(e instanceof Player) && !e.getPersistentData().getBoolean("randommob:infection"));
            for (LivingEntity victim : nearby) {
                Entity newMob = entity.getType().create(sl);
                if (newMob instanceof LivingEntity livingCopy) {
                    livingCopy.setPos(victim.getX(), victim.getY(), victim.getZ());
                    livingCopy.getPersistentData().putBoolean("randommob:infection", true);
                    if (livingCopy instanceof Mob mob) {
                        mob.finalizeSpawn(sl, sl.getCurrentDifficultyAt(livingCopy.blockPosition()), MobSpawnType.COMMAND, null);
                    }
                    sl.addFreshEntity(livingCopy);
                }
                // The victim is removed even when its replacement could not be created.
                victim.discard();
            }
        }

        if (data.getBoolean("randommob:poisonous") && !neverTargetsPlayers(entity) && entity.tickCount % 10 == 0) {
            // Only players touching the mob are poisoned.
            AABB touchBox = entity.getBoundingBox().inflate(0.3);
            for (Player p : entity.level().getEntitiesOfClass(Player.class, touchBox)) {
                // Refresh before expiry so sustained contact keeps the poison going.
                MobEffectInstance active = p.getEffect(MobEffects.POISON);
                if (active == null || active.getDuration() < 40) {
                    p.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
                }
            }
        }

        // Within 3 blocks, Slowness IV for 30 ticks is renewed when the current slowness is weaker
        // or has fewer than 15 ticks left.
        if (data.getBoolean("randommob:freeze") && !neverTargetsPlayers(entity) && entity.tickCount % 10 == 0) {
            for (Player p : entity.level().getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(3.0))) {
                MobEffectInstance active = p.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                if (active == null || active.getDuration() < 15 || active.getAmplifier() < 3) {
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 3));
                }
            }
        }

        if (data.getBoolean("randommob:sneezy") && entity.tickCount > 0 && entity.tickCount % 100 == 0) {
            sneeze(entity);
        }

        if (data.getBoolean("randommob:hungry") && !neverTargetsPlayers(entity) && entity.tickCount > 0 && entity.tickCount % 20 == 0) {
            for (Player p : entity.level().getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(HUNGRY_RADIUS))) {
                // This exhaustion comes on top of the Hunger effect given below.
                p.causeFoodExhaustion(HUNGRY_EXHAUSTION_PER_SECOND);
                MobEffectInstance active = p.getEffect(MobEffects.HUNGER);
                if (active == null || active.getDuration() < 30) {
                    p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 0, false, true));
                }
            }
        }

        // Teleports onto the nearest player within 64 blocks every 200 ticks.
        if (data.getBoolean("randommob:bound") && entity.tickCount > 0 && entity.tickCount % 200 == 0) {
            Player p = entity.level().getNearestPlayer(entity, 64.0);
            if (p != null) {
                entity.teleportTo(p.getX(), p.getY(), p.getZ());
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.6f, 1.2f);
            }
        }

        if (data.getBoolean("randommob:summoner") && entity.tickCount > 0 && entity.tickCount % 400 == 0 && entity.level() instanceof ServerLevel sl) {
            int summoned = data.getInt("randommob:summon_count");
            // With a cap of 8 summons every 400 ticks, the last one comes at tick 3200 of the
            // mob's life.
            if (summoned < SUMMONER_MAX_SPAWNS) {
                data.putInt("randommob:summon_count", summoned + 1);
                spawnSummonedMob(sl, entity);
            }
        }

        if (entity.tickCount % 5 == 0) {
            if (data.getBoolean("randommob:farmer")) {
                BlockPos cropPos = entity.blockPosition();
                BlockPos ground = cropPos.below();
                BlockState cropSpace = entity.level().getBlockState(cropPos);
                BlockState groundState = entity.level().getBlockState(ground);
                // Plant only on solid ground with free space above it.
                if (cropSpace.isAir() && !groundState.isAir() && canOverwriteTerrain(entity.level(), ground)
                        && canOverwriteTerrain(entity.level(), cropPos)) {
                    // The ground becomes farmland and a random crop is planted at age 0 above it,
                    // only where that space is air.
                    Block crop = FARM_CROPS[RANDOM.nextInt(FARM_CROPS.length)];
                    entity.level().setBlock(ground, Blocks.FARMLAND.defaultBlockState(), 3);
                    BlockState cropState = crop.defaultBlockState();
                    if (cropState.hasProperty(CropBlock.AGE)) {
                        cropState = cropState.setValue(CropBlock.AGE, 0);
                    }
                    entity.level().setBlock(cropPos, cropState, 3);
                }
            }

            if (data.getBoolean("randommob:lava")) {
                // Fire is cleared every 5 ticks, while the fire resistance from setup blocks burn
                // damage.
                entity.clearFire();
                BlockPos below = entity.blockPosition().below();
                BlockState belowState = entity.level().getBlockState(below);
                // Non-air ground below that is not lava is turned into lava source blocks.
                if (!belowState.isAir() && belowState.getBlock() != Blocks.LAVA && canOverwriteTerrain(entity.level(), below)) {
                    entity.level().setBlock(below, Blocks.LAVA.defaultBlockState(), 3);
                }
                BlockPos feetBlock = BlockPos.containing(entity.getX(), entity.getY() - 0.2, entity.getZ());
                if (entity.level().getBlockState(feetBlock).is(Blocks.LAVA)) {
                    // Keep the mob standing on top of the lava.
                    entity.setPos(entity.getX(), feetBlock.getY() + 1.02, entity.getZ());
                    // Vertical speed is zeroed with the lift, so the mob rests on the lava surface
                    // instead of sinking.
                    entity.setDeltaMovement(entity.getDeltaMovement().x, 0.0, entity.getDeltaMovement().z);
                    entity.setOnGround(true);
                }
            }
        }

        // Aggression, thief and coward steps run every 10 ticks, and never while immobilized.
        if (entity.tickCount % 10 == 0 && !immobilized) {
            boolean isAggressive = data.getBoolean("randommob:aggressive");
            boolean isEnraged = data.getBoolean("randommob:enraged_by_loud");
            
            if ((isAggressive || isEnraged) && entity instanceof Mob mob && !neverTargetsPlayers(entity)) {
                // Enraged mobs search 50 blocks and merely aggressive ones 16.
                Player p = mob.level().getNearestPlayer(mob, isEnraged ? 50.0 : 16.0);
                if (p != null) {
                    mob.setTarget(p);
                    if (mob instanceof PathfinderMob pm) {
                        pm.getNavigation().moveTo(p, 1.4);
                    }
                    // Within a squared distance of 4, a direct 2-damage hit lands on top of any
                    // normal attack.
                    if (mob.distanceToSqr(p) < 4.0) {
                        p.hurt(mob.damageSources().mobAttack(mob), 2.0f);
                    }
                }
            }

            if ((data.getBoolean("randommob:thief") || data.getBoolean("randommob:thief2"))
                    && entity instanceof PathfinderMob pm) {
                // Thieves run 10 blocks away from a player within 16 blocks at speed 1.5.
                fleeFromNearestPlayer(pm, 16.0, 10.0, 1.5);
            }
            
            if (data.getBoolean("randommob:coward") && entity instanceof PathfinderMob pm) {
                pm.setTarget(null);
                pm.setLastHurtByMob(null);
                Player p = pm.level().getNearestPlayer(pm, 32.0);
                if (p != null) {
                    Vec3 flee = pm.position().subtract(p.position());
                    if (flee.lengthSqr() > 0.01) {
                        // Cowards run 12 blocks away at speed 1.6 from a player within 32 blocks.
                        flee = flee.normalize().scale(12.0);
                        pm.getNavigation().moveTo(pm.getX() + flee.x, pm.getY(), pm.getZ() + flee.z, 1.6);
                    }
                }
            }
        }

        // Wizard casts its spells whether or not the mob is immobilized.
        if (data.getBoolean("randommob:wizard") && !neverTargetsPlayers(entity) && entity.tickCount % 100 == 0) {
            // A wizard affects only players within 5 blocks, every 100 ticks.
            Player p = entity.level().getNearestPlayer(entity, 5.0);
            if (p != null) {
                Holder<MobEffect>[] negativeEffects = new Holder[] {
                        MobEffects.POISON,
                        MobEffects.WITHER,
                        MobEffects.MOVEMENT_SLOWDOWN,
                        MobEffects.WEAKNESS,
                        MobEffects.BLINDNESS,
                        MobEffects.HUNGER,
                        MobEffects.CONFUSION,
                        MobEffects.DIG_SLOWDOWN,
                        MobEffects.LEVITATION
                };
                Holder<MobEffect> effectType = negativeEffects[RANDOM.nextInt(negativeEffects.length)];
                // Amplifier 0 or 1, lasting 100 ticks.
                int effectLvl = RANDOM.nextInt(2);
                p.addEffect(new MobEffectInstance(effectType, 100, effectLvl));
            }
        }
    }

    // === Helper Methods ===
    private static void fleeFromNearestPlayer(PathfinderMob mob, double searchRange, double fleeDistance, double speed) {
        // Drops any player target, then paths away from the nearest player in range. It does
        // nothing more when no player is near.
        if (mob.getTarget() instanceof Player) {
            mob.setTarget(null);
        }

        Player p = mob.level().getNearestPlayer(mob, searchRange);
        if (p != null) {
            // Direction is flattened to the horizontal plane before scaling. A player at the mob's
            // exact x and z gives a zero vector, so the mob paths to its own spot.
            Vec3 dir = mob.position().subtract(p.position()).multiply(1, 0, 1).normalize().scale(fleeDistance);
            mob.getNavigation().moveTo(mob.getX() + dir.x, mob.getY(), mob.getZ() + dir.z, speed);
        }
    }

    /**
     * Refuses unloaded positions, positions outside build height, and bedrock. Any other block may
     * be replaced.
     */
    private static boolean canOverwriteTerrain(Level level, BlockPos pos) {
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) {
            return false;
        }
        return !level.getBlockState(pos).getBlock().equals(Blocks.BEDROCK);
    }

    /**
     * Flowers, leaves, listed ground plants and any crop count as plants.
     */
    private static boolean isPlantBlock(BlockState state) {
        Block block = state.getBlock();
        return state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.LEAVES)
                || block == Blocks.SHORT_GRASS
                || block == Blocks.TALL_GRASS
                || block == Blocks.FERN
                || block == Blocks.LARGE_FERN
                || block == Blocks.DEAD_BUSH
                || block == Blocks.SUGAR_CANE
                || block == Blocks.BAMBOO
                || block == Blocks.MOSS_CARPET
                || block == Blocks.HANGING_ROOTS
                || block == Blocks.AZALEA
                || block == Blocks.FLOWERING_AZALEA
                || block instanceof CropBlock;
    }

    // === Universal Copy on Conversion ===
    @SubscribeEvent
    public void onLivingConversion(LivingConversionEvent.Post event) {
        LivingEntity oldEntity = event.getEntity();
        // Only mobs carrying this mod's data are handled.
        boolean ours = oldEntity.getPersistentData().getBoolean("randommob:tracked")
                || oldEntity.getPersistentData().getAllKeys().stream().anyMatch(k -> k.startsWith("randommob:"));
        // Converted entities that never carried mod data are ignored.
        if (!ours) {
            return;
        }

        // Carry the mod's data over to the converted entity.
        LivingEntity outcome = event.getOutcome();
        copyRandomMobData(oldEntity, outcome);
        // Tracked is set even when only other keys were present, so the new entity starts ticking.
        outcome.getPersistentData().putBoolean("randommob:tracked", true);

        // Remove the modifiers from the old entity.
        stripConversionOldEntityModifiers(oldEntity);
    }

    @SubscribeEvent
    public void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Pacifist, watching and ars mobs refuse every new target, and helpers refuse only
        // players. Vegan is not checked here.
        if (event.getEntity() instanceof Mob mob) {
            LivingEntity newTarget = event.getNewAboutToBeSetTarget();
            if (newTarget == null) return;

            // isPacifist already covers watching, so that check adds nothing new.
            if (isPacifist(mob) || mob.getPersistentData().getBoolean("randommob:watching")
                    || mob.getPersistentData().getBoolean("randommob:ars")) {
                event.setNewAboutToBeSetTarget(null);
                return;
            }

            // Helpers may still target other mobs.
            if (isHelper(mob) && newTarget instanceof Player) {
                event.setNewAboutToBeSetTarget(null);
            }
        }
    }

    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        // Helpers, pacifists, watching and ars mobs deal no damage to players.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && (isHelper(attacker) || isPacifist(attacker)
                || attacker.getPersistentData().getBoolean("randommob:watching")
                || attacker.getPersistentData().getBoolean("randommob:ars"))
                && event.getEntity() instanceof Player) {
            event.setNewDamage(0.0F);
            return;
        }

        // Halving comes before the fire, wither and lifesteal checks, so they see the reduced
        // amount: 6 damage becomes 3, and a lifesteal weakling heals 3.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker.getPersistentData().getBoolean("randommob:weakling")) {
            event.setNewDamage(event.getNewDamage() * 0.5F);
        }

        if (event.getSource().getEntity() instanceof LivingEntity attacker && event.getEntity() instanceof Player player) {
            // Sets the player on fire for 5 seconds only when the hit does damage.
            if (attacker.getPersistentData().getBoolean("randommob:fire_punch") && event.getNewDamage() > 0) {
                player.igniteForSeconds(5);
            }
            if (attacker.getPersistentData().getBoolean("randommob:wither_touch") && event.getNewDamage() > 0) {
                // Applies Wither II for 100 ticks, again only on a damaging hit.
                player.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
            }
        }
		
		if (event.getSource().getEntity() instanceof LivingEntity attacker
				&& attacker.getPersistentData().getBoolean("randommob:lifesteal")
				&& event.getNewDamage() > 0) {
			// Heals by the damage dealt, then adds 40 ticks of Regeneration II.
			attacker.heal(event.getNewDamage());
			attacker.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 1, false, true));
			attacker.level().playSound(null, attacker.blockPosition(),
					SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.HOSTILE, 0.8f, 1.4f);
			if (attacker.level() instanceof ServerLevel sl) {
				sl.sendParticles(ParticleTypes.HEART,
						attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.8, attacker.getZ(),
						6, 0.3, 0.3, 0.3, 0.02);
			}
		}
    }

    // === Cleanup when leaving the level ===
    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Bars, no-sprint and glow end on any leave, including chunk unloads. The tick handler
        // brings back the bars and no-sprint when the mob ticks again.
        if (event.getEntity() instanceof LivingEntity living) {
            if (living.getPersistentData().getBoolean("randommob:mini_boss")) {
                removeMiniBossBar(living.getUUID());
            }
            if (living.getPersistentData().getBoolean("randommob:timer")) {
                removeTimerBar(living.getUUID());
            }
            if (living.getPersistentData().getBoolean("randommob:no_sprint")) {
                unregisterNoSprintMob(living);
            }
            if (living.getPersistentData().getBoolean("randommob:firefly_2")) {
                clearFirefly2Glow(living);
            }
            // Payouts, drops and lock releases happen only for discarded entities; killed ones are
            // handled in the death handler.
            if (living.getRemovalReason() == Entity.RemovalReason.DISCARDED) {
                dropStolenItems(living);
                cleanupModifierSideEffects(living);
                releaseBlockLock(living);
            }
        }
    }

    // === Blocked barrier items ===
    @SubscribeEvent
    public void onItemToss(ItemTossEvent event) {
        // A lock barrier cannot be thrown out of the inventory.
        if (isBlockedBarrier(event.getEntity().getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onItemStackedOnOther(ItemStackedOnOtherEvent event) {
        // Only the server side decides whether stacking is allowed.
        if (event.getPlayer().level().isClientSide) {
            return;
        }
        // A blocked barrier can't be stacked onto anything, nor anything onto it.
        if (isBlockedBarrier(event.getCarriedItem()) || isBlockedBarrier(event.getStackedOnItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Using a lock barrier on air or on a block fails, so it cannot be placed or used.
        if (isBlockedBarrier(event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isBlockedBarrier(event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    // === Death ===
    @SubscribeEvent
    public void onEntityDeath(LivingDeathEvent event) {
        // Handles deaths: the one-time immortality save, player death bookkeeping, loot and side
        // effects of modified mobs, and victory on the dragon's death.
        LivingEntity entity = event.getEntity();
        CompoundTag data = entity.getPersistentData();

        // Immortality cancels this one death, refills health, strips harmful effects, grants
        // Regeneration II for 45 seconds and removes its flag, so the next death is final. The
        // other modifiers stay on the mob.
        if (data.getBoolean("randommob:immortality")) {
            event.setCanceled(true);
            entity.setHealth(entity.getMaxHealth());
            // Iterates a copy, because removing effects while iterating the live collection would
            // change it underneath.
            for (MobEffectInstance active : List.copyOf(entity.getActiveEffects())) {
                if (active.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    entity.removeEffect(active.getEffect());
                }
            }
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 20 * 45, 1));
            entity.level().broadcastEntityEvent(entity, (byte) 35);
            entity.getPersistentData().remove("randommob:immortality");
            return;
        }

        if (entity instanceof ServerPlayer p) {
            // Deaths are counted only while a game runs.
            if (isRunning) {
                deathCounts.merge(p.getUUID(), 1, Integer::sum);
            }
            // Blocked barriers are removed from the inventory and the cursor on death.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                if (isBlockedBarrier(p.getInventory().getItem(i))) {
                    p.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
            if (p.containerMenu != null && isBlockedBarrier(p.containerMenu.getCarried())) {
                p.containerMenu.setCarried(ItemStack.EMPTY);
            }
            if (p.level() instanceof ServerLevel sl) {
                // Mirrors of the dead player within 256 blocks are removed.
                for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(256))) {
                    if (le.getPersistentData().getBoolean("randommob:mirror")
                            && le.getPersistentData().hasUUID("randommob:mirror_owner")
                            && le.getPersistentData().getUUID("randommob:mirror_owner").equals(p.getUUID())) {
                        le.getPersistentData().remove("randommob:mirror");
                        le.discard();
                    }
                }
            }
        }

        // A dying mirror's copied gear is wiped, so none of the owner's items drop.
        if (data.getBoolean("randommob:mirror") && entity instanceof Mob mob) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                mob.setItemSlot(slot, ItemStack.EMPTY);
                mob.setDropChance(slot, 0f);
            }
        }

        // Drop, cleanup and release run for every living death, player or mob, and each step
        // checks its own keys.
        dropStolenItems(entity);
        cleanupModifierSideEffects(entity);
        releaseBlockLock(entity);

        // One random registry item drops on top of normal loot.
        if (data.getBoolean("randommob:random_drop")) {
            Optional<Holder.Reference<Item>> randomItemOpt = BuiltInRegistries.ITEM.getRandom(entity.level().getRandom());
            if (randomItemOpt.isPresent()) {
                entity.spawnAtLocation(new ItemStack(randomItemOpt.get().value(), 1));
            }
        }

        if (data.getBoolean("randommob:boom") && entity.level() instanceof ServerLevel sl) {
            PrimedTnt tnt = new PrimedTnt(sl, entity.getX(), entity.getY(), entity.getZ(), null);
            // A 40-tick fuse gives two seconds before the blast.
            tnt.setFuse(40);
            sl.addFreshEntity(tnt);
        }

        if (data.getBoolean("randommob:golden")) {
            // 3 + nextInt(5) gives 3 to 7 nuggets.
            int nuggets = 3 + RANDOM.nextInt(5);
            entity.spawnAtLocation(new ItemStack(Items.GOLD_NUGGET, nuggets));
        }

        if (data.getBoolean("randommob:firework") && entity.level() instanceof ServerLevel sl) {
            spawnDeathFireworks(sl, entity);
        }

        if (data.getBoolean("randommob:backup") && entity.level() instanceof ServerLevel sl) {
            // Two zombies spawn within 1 block of the body.
            for (int i = 0; i < 2; i++) {
                Zombie z = EntityType.ZOMBIE.create(sl);
                if (z != null) {
                    z.moveTo(entity.getX() + (RANDOM.nextDouble() - 0.5) * 2,
                            entity.getY(),
                            entity.getZ() + (RANDOM.nextDouble() - 0.5) * 2,
                            entity.getYRot(), 0);
                    z.finalizeSpawn(sl, sl.getCurrentDifficultyAt(z.blockPosition()), MobSpawnType.EVENT, null);
                    sl.addFreshEntity(z);
                }
            }
        }

        if (data.getBoolean("randommob:mini_boss")) {
            removeMiniBossBar(entity.getUUID());
        }

        // Killing an ender dragon while running ends the game as a victory.
        if (isRunning && entity instanceof EnderDragon && entity.getServer() != null) {
            stopMinigame(entity.getServer(), true);
        }
    }

    /**
     * One rocket per online player each round, placed from -5 to 4 blocks off horizontally and 0
     * to 4 up.
     */
    private void spawnFireworks(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerLevel level = player.serverLevel();
            BlockPos pos = player.blockPosition().offset(RANDOM.nextInt(10) - 5, RANDOM.nextInt(5), RANDOM.nextInt(10) - 5);

            ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
            FireworkExplosion ex = new FireworkExplosion(
                    FireworkExplosion.Shape.BURST,
                    IntList.of(RANDOM.nextInt(0xFFFFFF)),
                    IntList.of(RANDOM.nextInt(0xFFFFFF)),
                    true,
                    true
            );
            stack.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(ex)));
            level.addFreshEntity(new FireworkRocketEntity(level, pos.getX(), pos.getY(), pos.getZ(), stack));
        }
    }

    // === Player Join ===
    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Adds the player to every open bar, applies queued slot and XP restores for this save,
        // removes orphan lock barriers, then sends the current no-sprint state.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (isRunning && bossBar != null) {
                bossBar.addPlayer(player);
            }
            for (ServerBossEvent miniBar : miniBossBars.values()) {
                miniBar.addPlayer(player);
            }
            for (ServerBossEvent timerBar : timerBossBars.values()) {
                timerBar.addPlayer(player);
            }
            // Slot restores run before the orphan sweep; each restore clears its own lock's
            // barriers first.
            consumePendingBlockRestores(player);
            consumePendingXpRestores(player);
            clearOrphanBlockedBarriers(player);
            // Sent to every joiner, so a client never keeps a stale no-sprint state from another
            // world.
            PacketDistributor.sendToPlayer(player, new NoSprintPayload(!activeNoSprintMobs.isEmpty()));
            if (Config.SHOW_WELCOME_MESSAGE.get()) {
                player.sendSystemMessage(ModFeedback.welcomeMessage());
            }
        }
    }

    /** Restores the pending blocked slots recorded for the current world; restores for other worlds stay pending. */
    private static void consumePendingBlockRestores(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        List<PendingBlockRestore> pending = PENDING_BLOCK_RESTORES.get(player.getUUID());
        if (pending == null) {
            return;
        }
        String world = worldNameOf(server);
        List<PendingBlockRestore> remaining = new ArrayList<>();
        for (PendingBlockRestore restore : pending) {
            if (restore.world().equals(world)) {
                restoreBlockedSlot(player, restore.slot(), restore.lockId(), restore.item());
                continue;
            }
            remaining.add(restore);
        }
        if (remaining.isEmpty()) {
            PENDING_BLOCK_RESTORES.remove(player.getUUID());
        } else {
            PENDING_BLOCK_RESTORES.put(player.getUUID(), remaining);
        }
    }

    @SubscribeEvent
    public void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Players leaving are taken off every bar.
            removeFromAllBossBars(player);
        }
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        // On clone, the old player object is taken off all bars; the respawn handler adds the new
        // one.
        if (event.getOriginal() instanceof ServerPlayer original) {
            removeFromAllBossBars(original);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawned players rejoin the main bar only while running, but rejoin every mini-boss and
        // timer bar regardless.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (isRunning && bossBar != null) {
                bossBar.addPlayer(player);
            }
            for (ServerBossEvent miniBar : miniBossBars.values()) {
                miniBar.addPlayer(player);
            }
            for (ServerBossEvent timerBar : timerBossBars.values()) {
                timerBar.addPlayer(player);
            }
        }
    }

    /**
     * Detaches the player from the main bar and from every mini-boss and timer bar.
     */
    private static void removeFromAllBossBars(ServerPlayer player) {
        if (bossBar != null) {
            bossBar.removePlayer(player);
        }
        for (ServerBossEvent miniBar : miniBossBars.values()) {
            miniBar.removePlayer(player);
        }
        for (ServerBossEvent timerBar : timerBossBars.values()) {
            timerBar.removePlayer(player);
        }
    }

}
