package com.zalsavan.randommob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ChaosMobMod {

    public static final String MODID = "randommob";
    public static final String NBT_TRACKED = MODID + ":tracked";

    private static boolean isRunning = false;
    private static boolean chatMessagesEnabled = true;
    private static int timerTicks = 0;
    private static int currentMaxTicks = 600;
    private static int fireworkTicks = 0;
    private static ServerBossEvent bossBar;
    private static final Random RANDOM = new Random();
    private static boolean partyPending = false;
    private static int partyCountdownTicks = 0;
    private static int partyActiveTicks = 0;
    private static int partySpawnCooldown = 0;
    private static MinecraftServer partyServer = null;

    private static final Map<UUID, Integer> deathCounts = new HashMap<>();
    private static final Map<UUID, ServerBossEvent> miniBossBars = new HashMap<>();
    private static final Map<UUID, ServerBossEvent> timerBossBars = new HashMap<>();

    private static GameDifficulty currentDifficulty = GameDifficulty.NORMAL;
    private static final Set<UUID> activeNoSprintMobs = ConcurrentHashMap.newKeySet();
    private static volatile boolean clientNoSprintActive = false;
    // Firefly II source -> entities it currently makes glow.
    private static final Map<UUID, Set<UUID>> firefly2Affected = new HashMap<>();
    private static final int FIREFLY_II_RADIUS = 16;
    private static final int MOB_TIMER_TICKS = 600;
    private static final int SUMMONER_MAX_SPAWNS = 8;
    private static final int BEEKEEPER_MIN_BEES = 2;
    private static final int BEEKEEPER_MAX_BEES = 5;
    private static final int BEEKEEPER_ANGER_TICKS = 1200;
    private static final float HUNGRY_EXHAUSTION_PER_SECOND = 2.0F;
    private static final double HUNGRY_RADIUS = 8.0;
    private static final FireworkExplosion.Shape[] FIREWORK_SHAPES = {FireworkExplosion.Shape.SMALL_BALL,
            FireworkExplosion.Shape.LARGE_BALL, FireworkExplosion.Shape.STAR, FireworkExplosion.Shape.CREEPER,
            FireworkExplosion.Shape.BURST};
    private static final double XP_THIEF_RETURN_RATIO = 0.6;
    @SuppressWarnings("unchecked")
    private static final Holder.Reference<SoundEvent>[] DJ_NOTES = new Holder.Reference[]{SoundEvents.NOTE_BLOCK_HARP,
            SoundEvents.NOTE_BLOCK_BASS, SoundEvents.NOTE_BLOCK_PLING, SoundEvents.NOTE_BLOCK_BELL,
            SoundEvents.NOTE_BLOCK_CHIME, SoundEvents.NOTE_BLOCK_FLUTE, SoundEvents.NOTE_BLOCK_GUITAR,
            SoundEvents.NOTE_BLOCK_BIT, SoundEvents.NOTE_BLOCK_BANJO, SoundEvents.NOTE_BLOCK_XYLOPHONE};

    public static void applyConfig() {
        // The config is in seconds and converted to ticks at 20 per second, so 30 seconds becomes
        // 600 ticks.
        currentMaxTicks = Config.DEFAULT_SPAWN_SECONDS.get() * 20;
        chatMessagesEnabled = Config.ENABLE_SPAWN_CHAT.get();
        currentDifficulty = Config.getDifficulty();
        if (isRunning) {
            // This clamps the remaining time when the config lowers the maximum, so the bar's
            // progress never goes above 1. For example, 45 seconds set to 30 gives 900 ticks
            // clamped to 600.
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
        CompoundTag data = entity.getPersistentData();
        return data.getBoolean("randommob:love")
                || data.getBoolean("randommob:watching");
    }

    // Any mob meant never to aggress.
    private static boolean neverTargetsPlayers(LivingEntity entity) {
        // Vegan mobs count as non-aggressive too, even though they are neither helpers nor
        // pacifists.
        return isHelper(entity) || isPacifist(entity)
                || entity.getPersistentData().getBoolean("randommob:vegan");
    }

    // Set the persisted helper marker and remove any hostile drive.
    private static void markAsHelper(LivingEntity entity) {
        entity.getPersistentData().putBoolean("randommob:helper", true);
        // Helpers are also marked as tracked, and their anger flags, target and last attacker are
        // cleared so they stop fighting right away.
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
        // This only ever adds the helper marker; a source that is not a helper changes nothing.
        if (isHelper(source)) markAsHelper(entity);
    }

    private static void createMiniBossBar(LivingEntity mob) {
        if (mob.getServer() == null) return;
        // Any existing bar for this mob is removed first, so there is never more than one per mob.
        // Only players online right now are added.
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
        // A max health of 0 gives 0 progress instead of dividing by zero.
        float progress = (mob.getMaxHealth() > 0) ? mob.getHealth() / mob.getMaxHealth() : 0.0F;
        bar.setProgress(Mth.clamp(progress, 0.0F, 1.0F));
    }

    private static void removeMiniBossBar(UUID uuid) {
        ServerBossEvent bar = miniBossBars.remove(uuid);
        if (bar != null) {
            // The bar is hidden before its players are removed. The clear-all methods skip hiding
            // and only drop players.
            bar.setVisible(false);
            bar.removeAllPlayers();
        }
    }

    private static void clearAllMiniBossBars() {
        // The bars are detached first, then the map is emptied, so no bar stays shown to players.
        for (ServerBossEvent bar : miniBossBars.values()) bar.removeAllPlayers();
        miniBossBars.clear();
    }


    private static void createTimerBar(LivingEntity mob) {
        if (mob.getServer() == null) return;
        removeTimerBar(mob.getUUID());
        int ticksLeft = mob.getPersistentData().getInt("randommob:timer_ticks");
        // When no count is stored (0 or negative), the bar starts full at 600 ticks.
        if (ticksLeft <= 0) ticksLeft = 600;
        // This rounds up, so 1 to 20 ticks left shows 1 second and 581 ticks shows 30.
        int secondsLeft = (int) Math.ceil(ticksLeft / 20.0);
        ServerBossEvent bar = new ServerBossEvent(
                Component.translatable("bossbar.randommob.mob_timer", secondsLeft)
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);
        // The divisor of 600 matches the 30 * 20 set by applyTimerModifier, so a fresh timer bar
        // starts at full progress.
        bar.setProgress(Mth.clamp(ticksLeft / 600.0F, 0.0F, 1.0F));
        for (ServerPlayer player : mob.getServer().getPlayerList().getPlayers())
            bar.addPlayer(player);
        timerBossBars.put(mob.getUUID(), bar);
    }

    private static void updateTimerBar(LivingEntity mob) {
        ServerBossEvent bar = timerBossBars.get(mob.getUUID());
        if (bar == null) return;
        // The count is clamped at zero because it goes negative after detonation.
        int ticksLeft = Math.max(0, mob.getPersistentData().getInt("randommob:timer_ticks"));
        int secondsLeft = (int) Math.ceil(ticksLeft / 20.0);
        bar.setName(Component.translatable("bossbar.randommob.mob_timer", secondsLeft)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        bar.setProgress(Mth.clamp(ticksLeft / 600.0F, 0.0F, 1.0F));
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

    private static void applyTimerModifier(LivingEntity mob) {
        CompoundTag data = mob.getPersistentData();
        data.putBoolean("randommob:timer", true);
        // 30 seconds is 600 ticks, which restarts the countdown even if the mob already had a
        // timer.
        data.putInt("randommob:timer_ticks", 30 * 20);
        data.remove("randommob:timer_exploded"); // one detonation per spawn
        createTimerBar(mob);
    }

    private static void explodeTimerMob(LivingEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        removeTimerBar(mob.getUUID());
        // Explosion first, so radius damage lands before the self-kill.
        level.explode(mob, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
                3.0F, false, Level.ExplosionInteraction.MOB);
        // The self-kill happens only if the explosion did not already kill the mob.
        // Float.MAX_VALUE makes sure the hit is lethal.
        if (mob.isAlive())
            mob.hurt(level.damageSources().explosion(mob, mob), Float.MAX_VALUE);
    }

    // Counts a timer mob down and detonates it when the time runs out.
    private static void tickTimerMob(LivingEntity mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.getBoolean("randommob:timer") || !mob.isAlive()) return;
        if (isRunning) {
            // While running, the bar is recreated if it is missing, for example for a mob loaded
            // with a timer already set. When the game stops, the bar is hidden.
            if (!timerBossBars.containsKey(mob.getUUID())) createTimerBar(mob);
        } else {
            removeTimerBar(mob.getUUID());
        }
        // Once per second (every 20 ticks).
        if (mob.tickCount > 0 && mob.tickCount % 20 == 0) {
            // The countdown runs whether or not the game is running; only the bar display depends
            // on isRunning. With 600 ticks, detonation comes on the 30th decrement.
            int ticksLeft = data.getInt("randommob:timer_ticks") - 20;
            data.putInt("randommob:timer_ticks", ticksLeft);
            if (isRunning) updateTimerBar(mob);
            // The tick count keeps going negative while the mob is alive. This flag makes sure it
            // detonates once per spawn and not on every later second.
            if (ticksLeft <= 0 && !data.getBoolean("randommob:timer_exploded")) {
                data.putBoolean("randommob:timer_exploded", true);
                explodeTimerMob(mob);
            }
        }
    }

    // Steal a level (or a few points) from the nearest player and remember how much.
    private static void applyXpThief(LivingEntity mob) {
        mob.getPersistentData().putBoolean("randommob:xp_thief", true);
        // The marker is set on both sides, but only the server takes XP.
        if (mob.level().isClientSide) return;
        // Only players within 64 blocks are considered; if there is none, nothing is stolen.
        Player player = mob.level().getNearestPlayer(mob, 64.0);
        if (player == null) return;
        int stolen = 0;
        if (player.experienceLevel >= 1) {
            int before = player.totalExperience;
            player.giveExperienceLevels(-1);
            // The points are measured as a difference rather than computed from the level, so the
            // stored amount matches what the player actually lost.
            stolen = before - player.totalExperience; // exact points the level drop held
        } else {
            int total = player.totalExperience;
            if (total > 0) {
                // A fifth of the points, clamped to between 1 and 30. For example, 3 total gives
                // 1, 100 gives 20 and 500 gives 30.
                stolen = Math.max(1, Math.min(30, total / 5));
                player.giveExperiencePoints(-stolen);
            }
        }
        if (stolen > 0) {
            mob.getPersistentData().putInt("randommob:xp_stolen", stolen);
            mob.getPersistentData().putUUID("randommob:xp_player", player.getUUID());
            mob.level().playSound(null, mob.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.HOSTILE, 0.6F, 0.5F);
        }
    }

    // Return a share of the stolen XP: to the player, held while they are offline,
    // or as orbs at the mob.
    private static void restoreXpThief(LivingEntity mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.contains("randommob:xp_stolen")) return;
        int stolen = data.getInt("randommob:xp_stolen");
        UUID playerId = data.hasUUID("randommob:xp_player")
                ? data.getUUID("randommob:xp_player") : null;
        // Both keys are removed before anything is paid out, so a second call on the same mob
        // returns nothing.
        data.remove("randommob:xp_stolen");
        data.remove("randommob:xp_player");
        if (stolen <= 0) return;
        // Floor of 60%, with a minimum of 1. For example, 1 stolen gives back 1, 7 gives back 4
        // and 30 gives back 18.
        int restore = Math.max(1, (int) Math.floor(stolen * XP_THIEF_RETURN_RATIO));
        MinecraftServer server = mob.getServer();
        // When there is no server or no stored player, the XP drops as orbs at the mob instead.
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

    private static final int BLOCK_MAIN_SLOTS = 36;

    // Apply any XP restore pending for this player in the current world.
    private static void consumePendingXpRestores(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        List<PendingXpRestore> pending = PENDING_XP_RESTORES.get(player.getUUID());
        if (pending == null) return;
        String world = worldNameOf(server);
        List<PendingXpRestore> remaining = new ArrayList<>();
        for (PendingXpRestore entry : pending) {
            if (entry.world().equals(world)) {
                player.giveExperiencePoints(entry.points());
            } else {
                remaining.add(entry);
            }
        }
        // The key is removed when nothing is left, so an absent key always means nothing is
        // pending. Entries for other worlds stay queued.
        if (remaining.isEmpty()) PENDING_XP_RESTORES.remove(player.getUUID());
        else PENDING_XP_RESTORES.put(player.getUUID(), remaining);
    }

    // Spawn the stolen XP back as real orbs close to the mob.
    private static void spawnExperienceOrbs(LivingEntity mob, int points) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        int remaining = points;
        while (remaining > 0) {
            // Large amounts are split across several orbs. For example, 5000 points gives orbs of
            // 2477, 2477 and 46.
            int burst = Math.min(remaining, 2477); // largest vanilla orb value
            remaining -= burst;
            level.addFreshEntity(new ExperienceOrb(level,
                    mob.getX(), mob.getY() + 0.5, mob.getZ(), burst));
        }
    }


    // Locate a living entity by UUID in the server.
    private static LivingEntity findLivingByUuid(MinecraftServer server, UUID uuid) {
        if (server == null) return null;
        // Every dimension is searched, and the first LivingEntity found is returned. The result is
        // null when there is no server, no match, or the match is not living.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    // Remove the glow this Firefly II source gave to the entities around it, and its own.
    private static void clearFirefly2Glow(LivingEntity entity) {
        UUID sourceUuid = entity.getUUID();
        MinecraftServer server = entity.getServer();

        // Clear every tracked affected entity.
        Set<UUID> affected = firefly2Affected.remove(sourceUuid);
        if (affected != null && server != null) {
            for (UUID targetUuid : affected) {
                LivingEntity target = findLivingByUuid(server, targetUuid);
                if (target == null) continue;
                CompoundTag data = target.getPersistentData();
                // The glow is only cleared while the marker still names this source, so glow given
                // by another source is left alone.
                if (data.hasUUID("randommob:firefly_2_source")
                        && data.getUUID("randommob:firefly_2_source").equals(sourceUuid)) {
                    data.remove("randommob:firefly_2_source");
                    target.removeEffect(MobEffects.GLOWING);
                }
            }
        }

        // Also sweep marked entities within 20 blocks.
        if (entity.level() instanceof ServerLevel level) {
            // The tracked map lives only in memory, but the marker is persistent data. This sweep
            // catches marked entities that the map no longer lists.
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
        if (entity.tickCount % 10 != 0) {
            // Between scans keep the source itself glowing, refreshed when under 30 ticks remain.
            MobEffectInstance selfGlow = entity.getEffect(MobEffects.GLOWING);
            if (selfGlow == null || selfGlow.getDuration() < 30) {
                // The 60-tick glow is refreshed once fewer than 30 ticks remain, so it never
                // lapses between refreshes.
                entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
            }
            return;
        }
        UUID sourceUuid = entity.getUUID();

        // The box is a cube, so entities in its corners farther than 16 blocks away are still
        // included.
        AABB scanBox = entity.getBoundingBox().inflate(FIREFLY_II_RADIUS);
        List<LivingEntity> nearby = entity.level().getEntitiesOfClass(LivingEntity.class, scanBox);

        Set<UUID> inRange = new HashSet<>();
        // tracked holds every entity glowed in earlier scans, while inRange holds only this
        // scan's. The difference between them is what gets cleared.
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
            // This overwrites any marker left by another Firefly II source, so the source that
            // scanned last owns the entity's glow. The cleanup code only removes glow whose marker
            // still names the source being cleared.
            data.putUUID("randommob:firefly_2_source", sourceUuid);
            other.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
        }

        // Mobs that have left the radius lose the sentinel and the effect.
        tracked.removeIf(uuid -> {
            if (inRange.contains(uuid)) return false;
            // getServer may be null here; in that case the entity is not found and is simply
            // dropped from tracking.
            LivingEntity other = findLivingByUuid(entity.getServer(), uuid);
            if (other != null) {
                CompoundTag data = other.getPersistentData();
                if (data.hasUUID("randommob:firefly_2_source")
                        && data.getUUID("randommob:firefly_2_source").equals(sourceUuid)) {
                    data.remove("randommob:firefly_2_source");
                    other.removeEffect(MobEffects.GLOWING);
                }
            }
            // The entry is dropped even when the entity cannot be found, for example when it is
            // dead or unloaded, so the tracked set never keeps stale UUIDs.
            return true;
        });
    }


    // Place a cobweb at the entity's feet when there is a free spot on solid ground.
    private static void tryPlaceCobwebAtFeet(ServerLevel level, LivingEntity entity) {
        // The coordinates are floored to the block that contains the entity.
        BlockPos feet = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        // Place into the block the entity occupies, or the one above,
        // whichever is a replaceable air/plant slot; if neither is free, skip placing.
        BlockState atFeet = level.getBlockState(feet);
        // An existing cobweb at the feet does not move placement up, so a webber never stacks a
        // second web above one.
        if (!atFeet.isAir() && !atFeet.canBeReplaced() && !atFeet.is(Blocks.COBWEB)) {
            feet = feet.above();
            atFeet = level.getBlockState(feet);
        }
        if (!atFeet.isAir() && !atFeet.canBeReplaced()) return;
        // There must be something solid directly below.
        BlockState below = level.getBlockState(feet.below());
        if (below.isAir() || below.canBeReplaced()) return;
        if (atFeet.is(Blocks.COBWEB)) return;
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(feet, Blocks.COBWEB.defaultBlockState(), 3);
    }


    // Reset the cobweb slowdown on a webber mob.
    private static void clearCobwebSlowdown(LivingEntity entity) {
        if (!entity.getPersistentData().getBoolean("randommob:webber")) return;
        // This overwrites the stuck-in-block multiplier with zero, so any web slowdown recorded
        // for the entity is dropped.
        entity.makeStuckInBlock(Blocks.AIR.defaultBlockState(), Vec3.ZERO);
    }

    // Every 10 ticks a webber leaves a cobweb at its feet.
    private static void tickWebber(LivingEntity entity) {
        if (!entity.getPersistentData().getBoolean("randommob:webber")) return;
        if (entity.level() instanceof ServerLevel level) {
            // The 10-tick check runs only on the server; clients never place webs.
            if (entity.tickCount % 10 != 0) return;
            tryPlaceCobwebAtFeet(level, entity);
        }
    }

    // Register / unregister a mob as a sprint blocker.
    private static void registerNoSprintMob(LivingEntity mob) {
        // This is read before the add, so the sync fires only on the empty-to-nonempty change.
        // Registering the same UUID again does not resync.
        boolean wasEmpty = activeNoSprintMobs.isEmpty();
        activeNoSprintMobs.add(mob.getUUID());
        if (wasEmpty) syncNoSprintState(mob.getServer());
    }

    private static void unregisterNoSprintMob(LivingEntity mob) {
        // The sync fires only on the nonempty-to-empty change. Removing an absent UUID does
        // nothing.
        if (!activeNoSprintMobs.remove(mob.getUUID())) return; // was not registered
        if (activeNoSprintMobs.isEmpty()) syncNoSprintState(mob.getServer());
    }

}
