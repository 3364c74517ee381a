package com.zalsavan.randommob;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class ChaosMobMod {

    // === Variables ===
    private static boolean isRunning = false;
    private static ServerBossEvent bossBar;
    private static final Random RANDOM = new Random();
    private static final Map<UUID, Integer> deathCounts = new HashMap<>();
    private static final Map<UUID, ServerBossEvent> miniBossBars = new HashMap<>();

    // === Helper Methods ===
    private static void fleeFromNearestPlayer(PathfinderMob mob, double searchRange, double fleeDistance, double speed) {
        // The player target is dropped first, so the mob stops chasing before it is sent away.
        if (mob.getTarget() instanceof Player) {
            mob.setTarget(null);
        }

        Player p = mob.level().getNearestPlayer(mob, searchRange);
        if (p != null) {
            // This is the horizontal direction from the player to the mob, scaled to fleeDistance,
            // and Y is kept. For example, a player 3 blocks west with fleeDistance 8 sends the mob
            // 8 blocks east.
            Vec3 dir = mob.position().subtract(p.position()).normalize().scale(fleeDistance);
            mob.getNavigation().moveTo(mob.getX() + dir.x, mob.getY(), mob.getZ() + dir.z, speed);
        }
    }

    private static boolean canOverwriteTerrain(Level level, BlockPos pos) {
        // Unloaded or out-of-height positions are rejected before the block state is read.
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) {
            return false;
        }
        // Bedrock is never overwritten.
        return !level.getBlockState(pos).getBlock().equals(Blocks.BEDROCK);
    }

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
        if (!ours) {
            return;
        }

        // Carry the mod's data over to the converted entity.
        LivingEntity outcome = event.getOutcome();
        copyRandomMobData(oldEntity, outcome);
        // Marking the outcome as tracked means it passes the check above on its next conversion,
        // even if no prefixed keys were copied.
        outcome.getPersistentData().putBoolean("randommob:tracked", true);

        // Remove the modifiers from the old entity.
        stripConversionOldEntityModifiers(oldEntity);
    }

    // === Boss bars ===
    private static final Map<UUID, ServerBossEvent> timerBossBars = new HashMap<>();

    private static final Set<UUID> activeNoSprintMobs = ConcurrentHashMap.newKeySet();

    private record PendingBlockRestore(String world, int slot, UUID lockId, ItemStack item) {}

    private static final Map<UUID, List<PendingBlockRestore>> PENDING_BLOCK_RESTORES = new HashMap<>();

    @SubscribeEvent
    public void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob mob) {
            LivingEntity newTarget = event.getNewAboutToBeSetTarget();
            if (newTarget == null) return;

            // Pacifist, watching and ars mobs never take any target. Helpers refuse only players
            // and can still target other mobs.
            if (isPacifist(mob) || mob.getPersistentData().getBoolean("randommob:watching")
                    || mob.getPersistentData().getBoolean("randommob:ars")) {
                event.setNewAboutToBeSetTarget(null);
                return;
            }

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
            // Returning here also skips fire, wither and lifesteal, so a hit zeroed for a player
            // never triggers any of them.
            event.setNewDamage(0.0F);
            return;
        }

        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker.getPersistentData().getBoolean("randommob:weakling")) {
            // The later checks read this halved value. For example, a 6-damage hit from a weakling
            // with lifesteal deals 3 and heals 3.
            event.setNewDamage(event.getNewDamage() * 0.5F);
        }

        if (event.getSource().getEntity() instanceof LivingEntity attacker && event.getEntity() instanceof Player player) {
            // The damage > 0 guards stop a hit that was reduced to nothing from still igniting or
            // withering the player.
            if (attacker.getPersistentData().getBoolean("randommob:fire_punch") && event.getNewDamage() > 0) {
                player.igniteForSeconds(5);
            }
            if (attacker.getPersistentData().getBoolean("randommob:wither_touch") && event.getNewDamage() > 0) {
                // 100 ticks is 5 seconds, and amplifier 1 is Wither II.
                player.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
            }
        }
		
		if (event.getSource().getEntity() instanceof LivingEntity attacker
				&& attacker.getPersistentData().getBoolean("randommob:lifesteal")
				&& event.getNewDamage() > 0) {
			attacker.heal(event.getNewDamage());
			// Regeneration II for 40 ticks, which is 2 seconds.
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
            // Only discarded entities are cleaned up here. Killed ones are handled in
            // onEntityDeath, and entities unloaded with their chunk keep their stolen items and
            // block lock.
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
        // A blocked barrier can't be dropped out of the inventory.
        if (isBlockedBarrier(event.getEntity().getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onItemStackedOnOther(ItemStackedOnOtherEvent event) {
        // Stacking is only checked on the server side.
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
        LivingEntity entity = event.getEntity();
        CompoundTag data = entity.getPersistentData();

        // Cancelling the event keeps the mob alive, and the early return skips every other death
        // effect below, including drops and boss-bar cleanup.
        if (data.getBoolean("randommob:immortality")) {
            event.setCanceled(true);
            entity.setHealth(entity.getMaxHealth());
            // Iterate over a copy, because removing effects from the live collection while looping
            // over it would throw a ConcurrentModificationException.
            for (MobEffectInstance active : List.copyOf(entity.getActiveEffects())) {
                if (active.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    entity.removeEffect(active.getEffect());
                }
            }
            // 20 * 45 = 900 ticks, so 45 seconds of Regeneration II.
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 20 * 45, 1));
            entity.level().broadcastEntityEvent(entity, (byte) 35);
            // Immortality saves the mob only once: dropping the flag lets the next lethal hit kill
            // it normally.
            entity.getPersistentData().remove("randommob:immortality");
            return;
        }

        if (entity instanceof ServerPlayer p) {
            if (isRunning) {
                // Deaths are counted only while the minigame runs. Barriers are cleared either
                // way.
                deathCounts.merge(p.getUUID(), 1, Integer::sum);
            }
            // Blocked barriers are removed from the inventory and the cursor on death.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                if (isBlockedBarrier(p.getInventory().getItem(i))) {
                    p.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
            // A blocked barrier held on the cursor is not part of the inventory, so it is cleared
            // separately.
            if (p.containerMenu != null && isBlockedBarrier(p.containerMenu.getCarried())) {
                p.containerMenu.setCarried(ItemStack.EMPTY);
            }
            if (p.level() instanceof ServerLevel sl) {
                // Mirror mobs owned by the dead player are discarded within 256 blocks of them in
                // each direction. Mirrors farther away are left alone.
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

        // Clearing the gear and zeroing the drop chances before the drops happen keeps the copied
        // equipment of a mirror mob from falling to the ground.
        if (data.getBoolean("randommob:mirror") && entity instanceof Mob) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ((Mob) entity).setItemSlot(slot, ItemStack.EMPTY);
                ((Mob) entity).setDropChance(slot, 0f);
            }
        }

        dropStolenItems(entity);
        cleanupModifierSideEffects(entity);
        releaseBlockLock(entity);

        if (data.getBoolean("randommob:random_drop")) {
            Optional<Holder.Reference<Item>> randomItemOpt = BuiltInRegistries.ITEM.getRandom(entity.level().getRandom());
            if (randomItemOpt.isPresent()) {
                entity.spawnAtLocation(new ItemStack(randomItemOpt.get().value(), 1));
            }
        }

        if (data.getBoolean("randommob:boom") && entity.level() instanceof ServerLevel sl) {
            PrimedTnt tnt = new PrimedTnt(sl, entity.getX(), entity.getY(), entity.getZ(), null);
            // A 40-tick fuse explodes 2 seconds after death.
            tnt.setFuse(40);
            sl.addFreshEntity(tnt);
        }

        if (data.getBoolean("randommob:golden")) {
            // nextInt(5) gives 0 to 4, so 3 to 7 nuggets.
            int nuggets = 3 + RANDOM.nextInt(5);
            entity.spawnAtLocation(new ItemStack(Items.GOLD_NUGGET, nuggets));
        }

        if (data.getBoolean("randommob:firework") && entity.level() instanceof ServerLevel sl) {
            spawnDeathFireworks(sl, entity);
        }

        if (data.getBoolean("randommob:backup") && entity.level() instanceof ServerLevel sl) {
            for (int i = 0; i < 2; i++) {
                Zombie z = EntityType.ZOMBIE.create(sl);
                if (z != null) {
                    // Each zombie lands within 1 block of the death spot on X and Z.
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

        // Killing the dragon ends a running minigame.
        if (isRunning && entity instanceof EnderDragon && entity.getServer() != null) {
            stopMinigame(entity.getServer(), true);
        }
    }

    private void spawnFireworks(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerLevel level = player.serverLevel();
            // The X and Z offsets run from -5 to 4, and the Y offset from 0 to 4 above the player.
            BlockPos pos = player.blockPosition().offset(RANDOM.nextInt(10) - 5, RANDOM.nextInt(5), RANDOM.nextInt(10) - 5);

            ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
            FireworkExplosion ex = new FireworkExplosion(
                    FireworkExplosion.Shape.BURST,
                    IntList.of(RANDOM.nextInt(0xFFFFFF)),
                    IntList.of(RANDOM.nextInt(0xFFFFFF)),
                    true,
                    true
            );
            // Flight duration 1.
            stack.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(ex)));
            level.addFreshEntity(new FireworkRocketEntity(level, pos.getX(), pos.getY(), pos.getZ(), stack));
        }
    }

    // === Player Join ===
    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The main bar is shown only while the minigame runs, but mini-boss and timer bars are
            // shown regardless.
            if (isRunning && bossBar != null) {
                bossBar.addPlayer(player);
            }
            for (ServerBossEvent miniBar : miniBossBars.values()) {
                miniBar.addPlayer(player);
            }
            for (ServerBossEvent timerBar : timerBossBars.values()) {
                timerBar.addPlayer(player);
            }
            consumePendingBlockRestores(player);
            consumePendingXpRestores(player);
            clearOrphanBlockedBarriers(player);
            // Tells the joining client whether at least one no-sprint mob is currently registered.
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
        // No entry means nothing is pending for this player.
        List<PendingBlockRestore> pending = PENDING_BLOCK_RESTORES.get(player.getUUID());
        if (pending == null) {
            return;
        }
        String world = worldNameOf(server);
        List<PendingBlockRestore> remaining = new ArrayList<>();
        for (PendingBlockRestore restore : pending) {
            // Only restores recorded for the current world are applied. Restores for other worlds
            // stay queued for when the player joins that world.
            if (restore.world().equals(world)) {
                restoreBlockedSlot(player, restore.slot(), restore.lockId(), restore.item());
                continue;
            }
            remaining.add(restore);
        }
        // An empty list is removed rather than stored, so a player with nothing pending has no map
        // entry.
        if (remaining.isEmpty()) {
            PENDING_BLOCK_RESTORES.remove(player.getUUID());
        } else {
            PENDING_BLOCK_RESTORES.put(player.getUUID(), remaining);
        }
    }

    @SubscribeEvent
    public void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeFromAllBossBars(player);
        }
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            // The pre-respawn player object is replaced, so it is dropped from every bar.
            // onPlayerRespawn then adds the new object.
            removeFromAllBossBars(original);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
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
