package com.zalsavan.randommob;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class ChaosMobMod {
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
    private static GameDifficulty currentDifficulty = GameDifficulty.NORMAL;

    private static final Set<UUID> activeNoSprintMobs =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static volatile boolean clientNoSprintActive = false;
    private static final Map<UUID, Set<UUID>> firefly2Affected = new HashMap<>();

    public enum ModifierTier {
        EASY(ChatFormatting.GREEN),
        NORMAL(ChatFormatting.YELLOW),
        HARD(ChatFormatting.GOLD),
        INSANE(ChatFormatting.RED);

        public final ChatFormatting color;
        ModifierTier(ChatFormatting color) { this.color = color; }
    }

    private static final Map<UUID, UUID> ACTIVE_BLOCK_LOCKS = new HashMap<>();

    private void startMinigame(MinecraftServer server) {
        // Starting again while a round runs is ignored, so the timer and boss bar are not reset
        // mid-round.
        if (isRunning) return;
        // Runs before currentMaxTicks is read below for the timer and the bar title.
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

        // Viewers are taken off the old bar before it is replaced; otherwise it would stay on
        // their screens with no way to remove it.
        if (bossBar != null) bossBar.removeAllPlayers();
        // The title takes seconds, e.g. 600 ticks / 20 = 30.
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

    private void stopMinigame(MinecraftServer server, boolean victory) {
        // Stopping still goes ahead when a victory is reported or a party is pending or running
        // after isRunning went false, so party state and bars get cleared.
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
        releaseAllBlockLocks(server);
        clearNoSprintMobs(server);
        firefly2Affected.clear();

        if (victory) {
            // 200 ticks with a burst every 10 ticks gives 20 firework bursts.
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
        broadcastDeathStats(server);
    }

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
        // Highest death count first; players with equal counts come out in no fixed order.
        deathCounts.entrySet().stream()
                .sorted(Map.Entry.<UUID, Integer>comparingByValue(Comparator.reverseOrder()))
                .forEach(entry -> server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("chat.randommob.death_stats_line",
                                resolvePlayerName(server, entry.getKey()), entry.getValue()), false));
    }

    /**
     * Uses the online name first, then the profile cache, then the raw UUID for players never
     * cached.
     */
    private Component resolvePlayerName(MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) return online.getDisplayName();
        return server.getProfileCache().get(uuid)
                .map(profile -> (Component) Component.literal(profile.getName()))
                .orElse(Component.literal(uuid.toString()));
    }

    /**
     * Static fields outlive the server instance, so every piece of round and party state is reset
     * here; otherwise a later server in the same JVM would inherit it.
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

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        if (isRunning) {
            enforceNoSprint(server);

            boolean partyCountdown = partyCountdownTicks > 0;
            boolean partyActive    = partyActiveTicks    > 0;

            // The main timer is frozen while a party counts down or runs.
            if (!partyCountdown && !partyActive) {
                timerTicks--;

                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Rounds up, so 41 ticks left shows as 3 seconds and the last tick still shows
                    // 1.
                    ModFeedback.warnLowTimer(player, (int) Math.ceil(timerTicks / 20.0));
                }

                if (timerTicks <= 0) {
                    spawnRandomMob(server);
                    timerTicks = currentMaxTicks;
                }
            }
            if (bossBar != null) {
                // During a party the bar shows party ticks instead of the main timer.
                int partyTicks = partyCountdown ? partyCountdownTicks : partyActiveTicks;
                ModFeedback.updateBossBar(bossBar, timerTicks, currentMaxTicks,
                        partyCountdown, partyActive, partyTicks);
            }
        }

        // Kept outside the isRunning check because a victory sets isRunning to false before the
        // fireworks play.
        if (fireworkTicks > 0) {
            fireworkTicks--;
            if (fireworkTicks % 10 == 0) spawnFireworks(server);
        }

        // Also outside the isRunning check so a countdown finishes after a win. partyServer is
        // non-null here because it is set together with the countdown.
        if (partyCountdownTicks > 0) {
            partyCountdownTicks--;
            // From 100 ticks this announces 4, 3, 2 and 1 seconds at ticks 80, 60, 40 and 20; tick
            // 0 starts the party instead.
            if (partyCountdownTicks > 0 && partyCountdownTicks % 20 == 0) {
                int secondsLeft = partyCountdownTicks / 20;
                partyServer.getPlayerList().broadcastSystemMessage(
                        Component.translatable("chat.randommob.party_countdown", secondsLeft)
                                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), false);
            }
            if (partyCountdownTicks == 0) {
                // 600 ticks is a 30-second party.
                partyActiveTicks   = 600;
                partySpawnCooldown = 0;
                ModFeedback.playPartyStart(partyServer);
            }
        }

        if (partyActiveTicks > 0) {
            partyActiveTicks--;
            // The cooldown starts at 0, so the first spawn comes on the first party tick, then
            // every 40 ticks: 15 mobs over 600 ticks.
            partySpawnCooldown--;
            if (partySpawnCooldown <= 0) {
                partySpawnCooldown = 40;
                spawnPartyMob(partyServer);
            }
            if (partyActiveTicks == 0) {
                partyServer.getPlayerList().broadcastSystemMessage(
                        Component.translatable("chat.randommob.party_ended")
                                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                // Cleared once the party ends; spawnPartyMob returns early on null.
                partyServer = null;
            }
        }
    }

    private static GameModifier pickModifierByDifficulty(GameDifficulty difficulty) {
        int easyW   = difficulty.getTierWeight(ModifierTier.EASY);
        int normalW = difficulty.getTierWeight(ModifierTier.NORMAL);
        int hardW   = difficulty.getTierWeight(ModifierTier.HARD);
        int insaneW = difficulty.getTierWeight(ModifierTier.INSANE);
        int total   = easyW + normalW + hardW + insaneW;

        // nextInt needs a positive bound, so a zero total still rolls 0; with all weights 0 every
        // step leaves roll at 0 and INSANE is chosen.
        int roll = RANDOM.nextInt(Math.max(1, total));
        ModifierTier tier;
        // Subtracts each weight in turn. With weights 4, 3, 2, 1 a roll of 5 gives 1 after EASY
        // and -2 after NORMAL, so NORMAL is picked.
        roll -= easyW;
        if (roll < 0) { tier = ModifierTier.EASY; } else {
            roll -= normalW;
            if (roll < 0) { tier = ModifierTier.NORMAL; } else {
                roll -= hardW;
                tier = roll < 0 ? ModifierTier.HARD : ModifierTier.INSANE;
            }
        }

        // Party and loud are left out because rollRandomModifier rolls them on their own chances.
        List<GameModifier> pool = Arrays.stream(GameModifier.values())
                .filter(m -> m.tier == tier)
                .filter(m -> m != GameModifier.INSANE_PARTY && m != GameModifier.HARD_LOUD)
                .toList();

        // If the chosen tier has no modifiers, the pick is made from every tier.
        if (pool.isEmpty()) {
            GameModifier[] fallback = Arrays.stream(GameModifier.values())
                    .filter(m -> m != GameModifier.INSANE_PARTY && m != GameModifier.HARD_LOUD)
                    .toArray(GameModifier[]::new);
            return fallback[RANDOM.nextInt(fallback.length)];
        }
        return pool.get(RANDOM.nextInt(pool.size()));
    }

    private GameModifier rollRandomModifier() {
        boolean partyAlreadyRunning = partyCountdownTicks > 0 || partyActiveTicks > 0;
        int partyChance = (int) Math.min(100, Math.round(
                Config.PARTY_CHANCE_PERCENT.get() * currentDifficulty.getPartyChanceMultiplier()));
        // Capped so the two bands together never pass 100: party 30 and loud 80 gives loud 70,
        // rolls 0-29 party and 30-99 loud.
        int loudChance  = (int) Math.min(100 - partyChance, Math.round(
                Config.LOUD_CHANCE_PERCENT.get() * currentDifficulty.getLoudChanceMultiplier()));

        int roll = RANDOM.nextInt(100);
        if (roll < partyChance) {
            // A roll in the party band while a party is already running falls through to a tier
            // pick, not to loud.
            if (!partyAlreadyRunning) return GameModifier.INSANE_PARTY;
        } else if (roll < partyChance + loudChance) {
            return GameModifier.HARD_LOUD;
        }
        return pickModifierByDifficulty(currentDifficulty);
    }

    private void spawnRandomMob(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;

        ServerPlayer targetPlayer = players.get(RANDOM.nextInt(players.size()));
        ServerLevel level = targetPlayer.serverLevel();

        List<EntityType<?>> validTypes = getSpawnableEntityTypes();
        if (validTypes.isEmpty()) return;

        EntityType<?> randomType  = pickWeightedSpawnType(validTypes);
        Entity spawnedEntity      = randomType.create(level);

        if (spawnedEntity instanceof LivingEntity living) {
            living.setPos(targetPlayer.getX(), targetPlayer.getY(), targetPlayer.getZ());
            if (living instanceof Mob mob && level instanceof ServerLevel sl) {
                mob.finalizeSpawn(sl, sl.getCurrentDifficultyAt(living.blockPosition()),
                        MobSpawnType.COMMAND, null);
            }

            GameModifier randomMod = rollRandomModifier();
            applyModifier(living, randomMod);

            // When partyPending is set, this mob is never added to the world. A 100-tick countdown
            // starts instead, matching the 5 seconds in the message.
            if (partyPending) {
                partyPending = false;
                partyCountdownTicks = 100;
                partyServer = server;
                server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("chat.randommob.party_starting", 5)
                                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
                return;
            }

            // Added only after the modifier is applied, so it enters the world already modified.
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

            if (living.getPersistentData().getBoolean("randommob:loud")) {
                // Picks phrase 1, 2 or 3.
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
     * Marks every mob within 50 blocks of the source's box on each side, except the source and
     * mobs that never target players.
     */
    private void enrageNearbyMobs(ServerLevel level, LivingEntity source) {
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                source.getBoundingBox().inflate(50.0D));
        for (Mob m : mobs) {
            if (m != source && !neverTargetsPlayers(m)) {
                m.getPersistentData().putBoolean("randommob:enraged_by_loud", true);
                m.getPersistentData().putBoolean("randommob:tracked", true);
            }
        }
    }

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
            // Spreads party mobs up to 3 blocks from the player on X and Z; Y stays the player's.
            living.setPos(
                    targetPlayer.getX() + (RANDOM.nextDouble() - 0.5) * 6.0,
                    targetPlayer.getY(),
                    targetPlayer.getZ() + (RANDOM.nextDouble() - 0.5) * 6.0);
            if (living instanceof Mob mob) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(living.blockPosition()),
                        MobSpawnType.COMMAND, null);
            }

            // Party mobs skip rollRandomModifier, so they never get party or loud.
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
     * Sprint is blocked on both sides of the player tick so sprinting set during the tick is
     * cleared again.
     */
    @SubscribeEvent
    public void onPlayerTickPre(PlayerTickEvent.Pre event) {
        // Applied on the server side only.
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
        // Runs for every living entity on the server each tick, whether or not a round is running.
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (entity.level().isClientSide()) return;

        clearCobwebSlowdown(entity);
    }

}
