package com.zalsavan.randommob;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Server-side tick handler that drives each tracked mob's behaviour from flags in its persistent
 * data.
 */
public class ChaosMobMod {

    /**
     * Gates the mini-boss bars. When false, any existing bar is removed on the mob's next tick.
     */
    private static boolean isRunning = false;

    private static final Random RANDOM = new Random();
    /**
     * One bar per mob UUID. The entry is dropped when the mob is no longer alive or the mod stops
     * running.
     */
    private static final Map<UUID, ServerBossEvent> miniBossBars = new HashMap<>();

    private static final Block[] FARM_CROPS = new Block[]{
            Blocks.POTATOES, Blocks.CARROTS, Blocks.WHEAT, Blocks.BEETROOTS
    };

    @SubscribeEvent
    public void onLivingTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }

        // All changes happen on the server, so client ticks are ignored.
        if (entity.level().isClientSide) {
            return;
        }

        // This runs before the tracked check, so it applies to every server player whatever their
        // flags.
        if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
            blockPlayerSprint(player);
        }

        CompoundTag data = entity.getPersistentData();
        // Every behaviour below needs this tag as well as its own flag. Untracked entities stop
        // here, but the sprint block above has already run for every server player.
        if (!data.getBoolean("randommob:tracked")) {
            return;
        }

        if (data.getBoolean("randommob:block")) {
            enforceBlockLock(entity);
        }

        // This is checked once per second and reapplies the glow only if it has been removed.
        if (data.getBoolean("randommob:firefly") && entity.tickCount % 20 == 0
                && !entity.hasEffect(MobEffects.GLOWING)) {
            // Infinite glowing, reapplied only when it is missing.
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
        }
        
        if (data.getBoolean("randommob:no_sprint")) {
            registerNoSprintMob(entity);
        }

        if (data.getBoolean("randommob:webber")) {
            tickWebber(entity);
        }

        if (data.getBoolean("randommob:firefly_2")) {
            tickFirefly2(entity);
        }

        tickTimerMob(entity);

        if (data.getBoolean("randommob:roulette") && entity.tickCount > 0 && entity.tickCount % 100 == 0) {
            // Clearing first means each roulette turn replaces the previous modifier instead of
            // stacking on it. The tickCount > 0 check skips tick 0, so turns fall every 100 ticks
            // (5 seconds).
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

        if (data.getBoolean("randommob:dancer")) {
            int dir = data.getInt("randommob:dancer_dir");
            // A missing direction reads as 0 and is treated as 1. At 18° per tick a full turn
            // takes 20 ticks, and -1 spins the other way.
            if (dir == 0) dir = 1;
            float spin = dir * 18.0F;
            entity.setYRot(entity.getYRot() + spin);
            // Setting the previous yaw to the new yaw stops the turn from being interpolated from
            // the old angle.
            entity.yRotO = entity.getYRot();
            entity.setXRot(0.0F);

            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                mob.getNavigation().stop();
                mob.setTarget(null);
                mob.setYBodyRot(entity.getYRot());
                mob.setYHeadRot(entity.getYRot());
            }
            immobilized = true;
        }

        if (data.getBoolean("randommob:watching")) {
            // Watching mobs drop their aggression flags.
            data.remove("randommob:enraged_by_loud");
            data.remove("randommob:aggressive");

            // Cancel horizontal movement only; vertical velocity is kept.
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.0, 1.0, 0.0));
            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                // No AI is switched on here and never switched back off in this handler.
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
                // atan2 measures from the +X axis, but yaw 0 faces +Z, so subtract 90°. For
                // example, a player straight along +Z (dx 0, dz 1) gives atan2 90° and yaw 0.
                float yRot = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
                // The sign is flipped because negative pitch looks up. A player above the mob (dy
                // > 0) gives a negative xRot.
                float xRot = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0D / Math.PI));
                entity.setYRot(yRot);
                entity.yRotO = yRot;
                entity.setXRot(xRot);
                entity.xRotO = xRot;
                if (entity instanceof net.minecraft.world.entity.Mob mob) {
                    mob.setYBodyRot(yRot);
                    mob.setYHeadRot(yRot);
                }
            }

            immobilized = true;
        }

        if (data.getBoolean("randommob:ars")) {
            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                mob.setNoAi(true);
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            immobilized = true;

            // Complains once after 40 ticks, then "leaves the game" after 100 ticks.
            MinecraftServer server = entity.getServer();
            if (server != null) {
                // The start tick is stored on the first ars tick, so the timings count from it.
                // For example, a start at tick 500 gives the complaint at 540 and the exit at 600.
                if (!data.contains("randommob:ars_start")) {
                    data.putInt("randommob:ars_start", entity.tickCount);
                }
                int arsAge = entity.tickCount - data.getInt("randommob:ars_start");

                // The flag limits the complaint to one message per mob.
                if (arsAge >= 40 && !data.getBoolean("randommob:ars_complained")) {
                    data.putBoolean("randommob:ars_complained", true);
                    Player nearest = entity.level().getNearestPlayer(entity, 64.0);
                    // Dirt is the fallback when there is no nearby server player or the inventory
                    // is empty.
                    Component itemName = Component.translatable("item.minecraft.dirt");
                    if (nearest instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                        java.util.List<ItemStack> items = new java.util.ArrayList<>();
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

                if (arsAge >= 100) {
                    server.getPlayerList().broadcastSystemMessage(Component.translatable("multiplayer.player.left", entity.getDisplayName())
                            .withStyle(ChatFormatting.YELLOW), false);
                    entity.discard();
                    // Returning right after discard keeps the rest of this tick from acting on a
                    // removed entity.
                    return;
                }
            }
        }

        // Spawn a chicken once and ride it.
        if (data.getBoolean("randommob:chicken_rider") && !data.getBoolean("randommob:chicken_mounted") && entity.level() instanceof ServerLevel serverLevel) {
            net.minecraft.world.entity.animal.Chicken chicken = net.minecraft.world.entity.EntityType.CHICKEN.create(serverLevel);
            if (chicken != null) {
                chicken.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), 0.0F);
                // The mounted flag is set only when both the spawn and the ride succeed. Otherwise
                // the whole attempt runs again next tick.
                if (serverLevel.addFreshEntity(chicken) && entity.startRiding(chicken, true)) {
                    data.putBoolean("randommob:chicken_mounted", true);
                }
            }
        }

        // Love clears aggression flags and targets.
        if (data.getBoolean("randommob:love")) {
            data.remove("randommob:enraged_by_loud");
            data.remove("randommob:aggressive");
            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                mob.setTarget(null);
                mob.setLastHurtByMob(null);
            }

            if (entity.tickCount % 10 == 0 && entity.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.HEART, entity.getX(), entity.getY() + entity.getBbHeight() + 0.3, entity.getZ(), 2, 0.3, 0.2, 0.3, 0.01);
            }
        }

        if (data.getBoolean("randommob:mirror") && !immobilized) {
            Player owner = resolveMirrorOwner(entity);
            if (owner != null && owner.isAlive()) {
                data.remove("randommob:mirror_lost");

                if (entity instanceof net.minecraft.world.entity.Mob mob) {
                    mob.setNoAi(true);
                    mob.setTarget(null);
                    mob.setLastHurtByMob(null);
                    mob.getNavigation().stop();
                }

                // Yaw is negated to mirror the owner's turning, while pitch is copied unchanged.
                float mirroredYaw = -owner.getYRot();
                float mirroredYawO = -owner.yRotO;
                entity.setYRot(mirroredYaw);
                entity.yRotO = mirroredYawO;
                entity.setXRot(owner.getXRot());
                entity.xRotO = owner.xRotO;
                if (entity instanceof net.minecraft.world.entity.Mob mob) {
                    mob.setYBodyRot(mirroredYaw);
                    mob.setYHeadRot(mirroredYaw);
                }

                Vec3 ownerDelta = readOwnerDelta(entity, owner);
                Vec3 mirrored = mirroredMovement(owner, ownerDelta);
                entity.setDeltaMovement(mirrored);
                // These flags make the server send the new velocity to clients this tick.
                entity.hasImpulse = true;
                entity.hurtMarked = true;

                // SELF movement keeps collisions, so the mirror cannot pass through walls.
                entity.move(MoverType.SELF, mirrored);
                syncMirrorFromPlayer(entity, owner);
                tickMirrorPunch(entity, owner);
            } else {
                // This counts ticks with no live owner. The branch above removes it, so only
                // consecutive ticks count. The mob is discarded on the 201st such tick, about 10
                // seconds.
                int lost = data.getInt("randommob:mirror_lost") + 1;
                data.putInt("randommob:mirror_lost", lost);

                if (entity instanceof net.minecraft.world.entity.Mob mob) {
                    mob.setNoAi(true);
                    mob.getNavigation().stop();
                }

                if (lost > 200) {
                    data.remove("randommob:mirror");
                    entity.discard();
                    // Return after discard so nothing later in this tick touches the removed mob.
                    return;
                }
            }
        }

        if (data.getBoolean("randommob:dj") && entity.tickCount % 10 == 0) {
            Holder.Reference<SoundEvent> note = DJ_NOTES[RANDOM.nextInt(DJ_NOTES.length)];
            // n in 0..23 gives -12..+11 semitones, so pitch runs from 0.5 (n = 0) through 1.0 (n =
            // 12) to about 1.89.
            float pitch = (float) Math.pow(2.0, (RANDOM.nextInt(24) - 12) / 12.0);
            entity.level().playSound(null, entity.blockPosition(), note.value(), SoundSource.RECORDS, 0.8f, pitch);
        }

        // Every 10 ticks a daytime mob under open sky is set on fire for 8 seconds.
        if (data.getBoolean("randommob:sun_hater") && entity.tickCount % 10 == 0 && entity.level().isDay() && entity.level().canSeeSky(entity.blockPosition())) {
            entity.igniteForSeconds(8.0F);
        }

        // First strike at tick 60, then every 200 ticks.
        if (data.getBoolean("randommob:lightning") && entity.tickCount > 0 && (entity.tickCount == 60 || entity.tickCount > 60 && (entity.tickCount - 60) % 200 == 0)) {
            fireLightningNear(entity);
        }

        // Swap positions with the nearest player.
        if (data.getBoolean("randommob:mob_swap") && entity.tickCount > 0 && entity.tickCount % 200 == 0) {
            Player nearest = entity.level().getNearestPlayer(entity, 64.0);
            if (nearest != null) {
                // Both positions are captured before either teleport, because the first teleport
                // moves the mob.
                double px = nearest.getX();
                double py = nearest.getY();
                double pz = nearest.getZ();
                double mx = entity.getX();
                double my = entity.getY();
                double mz = entity.getZ();
                entity.teleportTo(px, py, pz);
                nearest.teleportTo(mx, my, mz);
                // The mob has already moved, so the sound plays at the player's former position.
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 1.0f);
            }
        }

        // Every 300 ticks (15 seconds) the charge sound plays and a boom fires.
        if (data.getBoolean("randommob:warden_jr") && entity.tickCount > 0 && entity.tickCount % 300 == 0) {
            entity.playSound(SoundEvents.WARDEN_SONIC_CHARGE, 3.0F, 1.0F);
            performJuniorSonicBoom(entity);
        }

        if (data.getBoolean("randommob:mini_boss")) {
            // A dead mini-boss drops its bar.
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

        // The mob sleeps for 40 of every 60 ticks, which is 2 seconds asleep and 1 second awake.
        if (data.getBoolean("randommob:sleepy") && entity.tickCount % 60 < 40) {
            entity.setXRot(90.0F);
            entity.xRotO = 90.0F;
            entity.setDeltaMovement(Vec3.ZERO);

            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
            immobilized = true;
        }
        
        if (data.getBoolean("randommob:vegan") && entity instanceof net.minecraft.world.entity.Mob mob) {
            if (mob.getTarget() instanceof Player) {
                mob.setTarget(null);
            }
            // Vegans destroy plants in a 5x3x5 area around them.
            if (entity.tickCount % 10 == 0) {
                BlockPos center = entity.blockPosition();
                // The positions from betweenClosed are reused from one iteration to the next, so
                // each one is used right away and never stored.
                for (BlockPos p : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 1, 2))) {
                    BlockState state = entity.level().getBlockState(p);
                    if (isPlantBlock(state)) {
                        entity.level().destroyBlock(p, false);
                    }
                }
            }
        }
                
        // Helpers have no stored owner. Each tick they serve whichever player is nearest within 32
        // blocks.
        if (isHelper(entity) && !immobilized && entity instanceof net.minecraft.world.entity.Mob mob) {
            // Helpers never keep aggression flags.
            entity.getPersistentData().remove("randommob:enraged_by_loud");
            entity.getPersistentData().remove("randommob:aggressive");
            // Never allow allies to attack the player they are supposed to follow.
            if (mob.getTarget() instanceof Player || mob.getLastHurtByMob() instanceof Player) {
                mob.setTarget(null);
                mob.setLastHurtByMob(null);
            }
            
            Player owner = mob.level().getNearestPlayer(mob, 32.0);
            if (owner != null) {
                // Look for an enemy to attack
                LivingEntity targetEnemy = null;
                java.util.List<net.minecraft.world.entity.Mob> nearby = mob.level().getEntitiesOfClass(
                        net.minecraft.world.entity.Mob.class, owner.getBoundingBox().inflate(16.0));
                
                for (net.minecraft.world.entity.Mob m : nearby) {
                    // A loud mob takes priority over any monster, and the first one found wins.
                    if (m != mob && !isHelper(m)) {
                        // If a mob was made Loud, attack it. Otherwise, attack hostile ones.
                        if (m.getPersistentData().getBoolean("randommob:loud")) {
                            targetEnemy = m;
                            break;
                        }
                    }
                }
                
                if (targetEnemy == null) {
                    java.util.List<net.minecraft.world.entity.monster.Monster> monsters = mob.level().getEntitiesOfClass(
                            net.minecraft.world.entity.monster.Monster.class, owner.getBoundingBox().inflate(16.0));
                    targetEnemy = monsters.stream().filter(m -> m != mob && !isHelper(m)).findFirst().orElse(null);
                }
                
                if (targetEnemy != null) {
                    mob.setTarget(targetEnemy);
                    if (mob instanceof PathfinderMob pm) {
                        pm.getNavigation().moveTo(targetEnemy, 1.5);
                    }
                    // A squared distance under 4 means within 2 blocks. The hit lands on every
                    // 10th tick for 4 damage.
                    if (mob.distanceToSqr(targetEnemy) < 4.0) {
                        if (entity.tickCount % 10 == 0) {
                            targetEnemy.hurt(mob.damageSources().mobAttack(mob), 4.0f);
                        }
                    }
                } else {
                    // No enemies, follow the owner
                    if (mob.distanceToSqr(owner) > 25.0 && mob instanceof PathfinderMob pm) {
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
                    // The pull grows with distance and is capped. At 2 blocks it is 0.05 + 2 ×
                    // 0.022 = 0.094. The 0.28 cap applies from about 10.45 blocks out.
                    double pullStrength = Math.min(0.28, 0.05 + dist * 0.022);
                    Vec3 horizontal = new Vec3(toMob.x, 0.0, toMob.z);
                    // This skips normalizing an almost-zero vector when the player is straight
                    // above or below the mob.
                    if (horizontal.lengthSqr() > 1.0e-4) {
                        horizontal = horizontal.normalize().scale(pullStrength);
                        Vec3 motion = nearest.getDeltaMovement();
                        // Freefall velocity is preserved; we only add lateral attraction.
                        nearest.setDeltaMovement(motion.x + horizontal.x, motion.y, motion.z + horizontal.z);
                        // Player movement is driven by the client, so hurtMarked is needed to push
                        // the added velocity to that player.
                        nearest.hurtMarked = true;
                    }
                }
            }
        }

        // gift_done is set only once an item is actually thrown. Until then the attempt repeats
        // every 20 ticks while no player is within 16 blocks.
        if (entity.tickCount % 20 == 0 && data.getBoolean("randommob:gift") && !data.getBoolean("randommob:gift_done")) {
            Player p = entity.level().getNearestPlayer(entity, 16.0);
            if (p != null) {
                Optional<Holder.Reference<Item>> randomItemOpt = BuiltInRegistries.ITEM.getRandom(entity.level().getRandom());
                if (randomItemOpt.isPresent()) {
                    ItemStack gift = new ItemStack(randomItemOpt.get().value(), 1);
                    // A random registry pick that makes an empty stack, such as air, is skipped
                    // and tried again later.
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

        if (entity.tickCount > 0 && entity.tickCount % 200 == 0 && data.getBoolean("randommob:loud")) {
            Player nearest = entity.level().getNearestPlayer(entity, 50.0);
            if (nearest != null && entity.getServer() != null) {
                // The phrase index is 1, 2 or 3.
                int phraseIndex = RANDOM.nextInt(3) + 1;
                Component message = Component.literal("<").append(entity.getDisplayName()).append("> ")
                        .append(Component.translatable("chat.randommob.loud_phrase_" + phraseIndex, nearest.getDisplayName()));
                entity.getServer().getPlayerList().broadcastSystemMessage(message, false);
            }
            // Nearby mobs are enraged even when no player was close enough to hear the phrase.
            if (entity.level() instanceof ServerLevel sl) {
                enrageNearbyMobs(sl, entity);
            }
        }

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
                            // This scans 7×7×7 = 343 positions every 5 ticks. Air is skipped, so
                            // only existing blocks become obsidian.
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
                // The block alternates on each run. Tick 10 gives 10/5 = 2, which is even, so
                // slime. Tick 15 gives 3, which is odd, so honey. Obsidian is left alone so
                // builder2's blocks stay.
                boolean useSlime = (entity.tickCount / 5) % 2 == 0;
                Block block = useSlime ? Blocks.SLIME_BLOCK : Blocks.HONEY_BLOCK;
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

        if (data.getBoolean("randommob:infection") && entity.tickCount % 40 == 0 && entity.level() instanceof ServerLevel sl) {
            java.util.List<LivingEntity> nearby = sl.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(3.0),
                    e -> e != entity && !(e instanceof Player) && !e.getPersistentData().getBoolean("randommob:infection"));
            for (LivingEntity victim : nearby) {
                Entity newMob = entity.getType().create(sl);
                if (newMob instanceof LivingEntity livingCopy) {
                    livingCopy.setPos(victim.getX(), victim.getY(), victim.getZ());
                    if (livingCopy instanceof net.minecraft.world.entity.Mob mob) {
                        mob.finalizeSpawn(sl, sl.getCurrentDifficultyAt(livingCopy.blockPosition()), MobSpawnType.COMMAND, null);
                    }
                    sl.addFreshEntity(livingCopy);
                }
                // The victim is removed even when no copy could be created.
                victim.discard();
            }
        }

        // Mobs for which neverTargetsPlayers holds skip every player-harming effect: poison,
        // freeze, hunger, aggression and the wizard's spells.
        if (data.getBoolean("randommob:poisonous") && !neverTargetsPlayers(entity) && entity.tickCount % 10 == 0) {
            // Only players touching the mob are poisoned.
            net.minecraft.world.phys.AABB touchBox = entity.getBoundingBox().inflate(0.3);
            for (Player p : entity.level().getEntitiesOfClass(Player.class, touchBox)) {
                // Refresh before expiry so sustained contact keeps the poison going.
                MobEffectInstance active = p.getEffect(MobEffects.POISON);
                // Poison lasts 100 ticks and is renewed once under 40 remain, so steady contact
                // never lets it lapse.
                if (active == null || active.getDuration() < 40) {
                    p.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
                }
            }
        }

        if (data.getBoolean("randommob:freeze") && !neverTargetsPlayers(entity) && entity.tickCount % 10 == 0) {
            for (Player p : entity.level().getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(3.0))) {
                MobEffectInstance active = p.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                // This also replaces weaker slowness: anything below amplifier 3 (level IV) or
                // with under 15 ticks left is reset to 30 ticks at IV.
                if (active == null || active.getDuration() < 15 || active.getAmplifier() < 3) {
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 3));
                }
            }
        }

        if (data.getBoolean("randommob:sneezy") && entity.tickCount > 0 && entity.tickCount % 100 == 0) {
            sneeze(entity);
        }

        if (data.getBoolean("randommob:hungry") && !neverTargetsPlayers(entity) && entity.tickCount > 0 && entity.tickCount % 20 == 0) {
            for (Player p : entity.level().getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(8.0))) {
                p.causeFoodExhaustion(2.0F);
                MobEffectInstance active = p.getEffect(MobEffects.HUNGER);
                // Hunger lasts 60 ticks and is renewed under 30. The exhaustion above is added
                // every 20 ticks on top of it.
                if (active == null || active.getDuration() < 30) {
                    p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 0, false, true));
                }
            }
        }

        if (data.getBoolean("randommob:bound") && entity.tickCount > 0 && entity.tickCount % 200 == 0) {
            Player p = entity.level().getNearestPlayer(entity, 64.0);
            if (p != null) {
                entity.teleportTo(p.getX(), p.getY(), p.getZ());
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.6f, 1.2f);
            }
        }

        if (data.getBoolean("randommob:summoner") && entity.tickCount > 0 && entity.tickCount % 400 == 0 && entity.level() instanceof ServerLevel sl) {
            int summoned = data.getInt("randommob:summon_count");
            // The stored count caps summons at 8 per mob. One is allowed every 400 ticks.
            if (summoned < 8) {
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
                    Block crop = FARM_CROPS[RANDOM.nextInt(FARM_CROPS.length)];
                    // Farmland is placed before the crop so the crop has valid ground. Flag 3
                    // notifies neighbours and sends the change to clients.
                    entity.level().setBlock(ground, Blocks.FARMLAND.defaultBlockState(), 3);
                    BlockState cropState = crop.defaultBlockState();
                    if (cropState.hasProperty(CropBlock.AGE)) {
                        // Age 0 makes the crop start as a fresh seedling.
                        cropState = cropState.setValue(CropBlock.AGE, 0);
                    }
                    entity.level().setBlock(cropPos, cropState, 3);
                }
            }

            if (data.getBoolean("randommob:lava")) {
                // The lava mob has its fire cleared on every fifth tick.
                entity.clearFire();
                BlockPos below = entity.blockPosition().below();
                BlockState belowState = entity.level().getBlockState(below);
                if (!belowState.isAir() && belowState.getBlock() != Blocks.LAVA && canOverwriteTerrain(entity.level(), below)) {
                    entity.level().setBlock(below, Blocks.LAVA.defaultBlockState(), 3);
                }
                // Looking 0.2 below the feet finds lava the mob is sinking into. The mob is then
                // set 0.02 above the top of that block with vertical speed zeroed.
                BlockPos feetBlock = BlockPos.containing(entity.getX(), entity.getY() - 0.2, entity.getZ());
                if (entity.level().getBlockState(feetBlock).is(Blocks.LAVA)) {
                    // Keep the mob standing on top of the lava.
                    entity.setPos(entity.getX(), feetBlock.getY() + 1.02, entity.getZ());
                    entity.setDeltaMovement(entity.getDeltaMovement().x, 0.0, entity.getDeltaMovement().z);
                    entity.setOnGround(true);
                }
            }
        }

        // This runs every 10 ticks and is skipped while the mob is held in place.
        if (entity.tickCount % 10 == 0 && !immobilized) {
            boolean isAggressive = data.getBoolean("randommob:aggressive");
            boolean isEnraged = data.getBoolean("randommob:enraged_by_loud");
            
            if ((isAggressive || isEnraged) && entity instanceof net.minecraft.world.entity.Mob mob && !neverTargetsPlayers(entity)) {
                // Enraged mobs look for players within 50 blocks, merely aggressive ones within
                // 16.
                Player p = mob.level().getNearestPlayer(mob, isEnraged ? 50.0 : 16.0);
                if (p != null) {
                    mob.setTarget(p);
                    if (mob instanceof PathfinderMob pm) {
                        pm.getNavigation().moveTo(p, 1.4);
                    }
                    // Within 2 blocks the player takes 2 damage on each 10-tick check.
                    if (mob.distanceToSqr(p) < 4.0) {
                        p.hurt(mob.damageSources().mobAttack(mob), 2.0f);
                    }
                }
            }

            if ((data.getBoolean("randommob:thief") || data.getBoolean("randommob:thief2"))
                    && entity instanceof PathfinderMob pm) {
                fleeFromNearestPlayer(pm, 16.0, 10.0, 1.5);
            }
            
            if (data.getBoolean("randommob:coward") && entity instanceof PathfinderMob pm) {
                pm.setTarget(null);
                pm.setLastHurtByMob(null);
                Player p = pm.level().getNearestPlayer(pm, 32.0);
                if (p != null) {
                    Vec3 flee = pm.position().subtract(p.position());
                    if (flee.lengthSqr() > 0.01) {
                        // Flee 12 blocks straight away from the player, horizontally only.
                        flee = flee.normalize().scale(12.0);
                        pm.getNavigation().moveTo(pm.getX() + flee.x, pm.getY(), pm.getZ() + flee.z, 1.6);
                    }
                }
            }
        }

        // Wizard casts its spells whether or not the mob is immobilized.
        if (data.getBoolean("randommob:wizard") && !neverTargetsPlayers(entity) && entity.tickCount % 100 == 0) {
            Player p = entity.level().getNearestPlayer(entity, 5.0);
            if (p != null) {
                // Nine harmful effects, each with an equal chance.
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
                int effectLvl = RANDOM.nextInt(2);
                p.addEffect(new MobEffectInstance(effectType, 100, effectLvl));
            }
        }
    }

}
