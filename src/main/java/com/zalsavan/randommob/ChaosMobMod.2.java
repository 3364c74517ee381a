package com.zalsavan.randommob;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ChaosMobMod {

    /** UUIDs of mobs currently carrying the No Sprint modifier. */
    private static final Set<UUID> activeNoSprintMobs = ConcurrentHashMap.newKeySet();
    private static volatile boolean clientNoSprintActive = false;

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

    private static final Random RANDOM = new Random();
    private static boolean chatMessagesEnabled = true;
    private static GameDifficulty currentDifficulty = GameDifficulty.NORMAL;

    private static void syncNoSprintState(MinecraftServer server) {
        // The local flag is updated even without a server, but the payload is sent only when one
        // exists.
        boolean active = !activeNoSprintMobs.isEmpty();
        clientNoSprintActive = active;
        if (server == null) return;
        PacketDistributor.sendToAllPlayers(
            new NoSprintPayload(active), new CustomPacketPayload[0]
        );
    }

    public static void setClientNoSprintActive(boolean active) {
        clientNoSprintActive = active;
    }

    public static boolean isNoSprintActiveForClient() {
        // On an integrated server the server-side set is visible in the same process. It covers
        // the time before the payload arrives.
        if (clientNoSprintActive) return true;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && !activeNoSprintMobs.isEmpty();
    }

    private static void blockPlayerSprint(ServerPlayer player) {
        if (activeNoSprintMobs.isEmpty()) return;

        boolean wasSprinting = player.isSprinting();
        player.setSprinting(false);
        if (wasSprinting) {
            Vec3 vel = player.getDeltaMovement();
            // Horizontal speed is cut only for a player who was sprinting. For example, 0.26
            // divided by 1.3 gives 0.2.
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

    private static void clearNoSprintMobs(MinecraftServer server) {
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    // The flag is stripped from every loaded entity in all levels, so reloaded
                    // mobs do not re-register.
                    if (entity instanceof LivingEntity le && le.getPersistentData().getBoolean("randommob:no_sprint")) {
                        le.getPersistentData().remove("randommob:no_sprint");
                    }
                }
            }
        }
        activeNoSprintMobs.clear();
        clientNoSprintActive = false;
        PacketDistributor.sendToAllPlayers(new NoSprintPayload(false), new CustomPacketPayload[0]);
    }

    /**
     * Each cleanup depends on its flag still being present in persistent data.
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
        if (!(entity.level() instanceof ServerLevel sl)) return;
        Player target = entity.level().getNearestPlayer(entity, 64.0);
        // With no player within 64 blocks, the strike lands on the entity's own position.
        if (target == null) target = entity instanceof Player p ? p : null;
        double x = target != null ? target.getX() : entity.getX();
        double y = target != null ? target.getY() : entity.getY();
        double z = target != null ? target.getZ() : entity.getZ();

        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
        // create() can return null. In that case no bolt is spawned.
        if (bolt == null) return;
        bolt.moveTo(x, y, z);
        sl.addFreshEntity(bolt);
    }

    private static void syncMirrorFromPlayer(LivingEntity entity, Player player) {
        if (!(entity instanceof Mob mob)) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.setItemSlot(slot, player.getItemBySlot(slot).copy());
            // A drop chance of zero keeps copied player gear from dropping when the mob dies.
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
        forward = -forward;
        strafe = -strafe;
        // The rotation cancels out, so the result is always (-x, y, -z) whatever the yaw. For
        // example, (0.2, 0.0, 0.1) becomes (-0.2, 0.0, -0.1). Vertical motion is never flipped.
        double mx = strafe * cos + forward * -sin;
        double mz = strafe * sin + forward * cos;
        return new Vec3(mx, playerDelta.y, mz);
    }

    private static Vec3 readOwnerDelta(LivingEntity mirror, Player owner) {
        CompoundTag data = mirror.getPersistentData();
        double ox = owner.getX();
        double oy = owner.getY();
        double oz = owner.getZ();
        // The delta is the owner's position change since the previous call. On the first call,
        // with no stored position, it falls back to the owner's velocity.
        Vec3 delta;
        if (data.contains("randommob:mirror_lx")) {
            delta = new Vec3(
                    ox - data.getDouble("randommob:mirror_lx"),
                    oy - data.getDouble("randommob:mirror_ly"),
                    oz - data.getDouble("randommob:mirror_lz"));
        } else {
            delta = owner.getDeltaMovement();
        }
        // The current position is stored before the small-delta fallback, so the next call always
        // measures from this tick.
        data.putDouble("randommob:mirror_lx", ox);
        data.putDouble("randommob:mirror_ly", oy);
        data.putDouble("randommob:mirror_lz", oz);
        // A squared length under 1.0E-6 means the owner moved less than about 0.001 blocks. In
        // that case velocity is used instead, so the mirror still reacts to knockback and similar
        // motion.
        if (delta.lengthSqr() < 1.0E-6) {
            delta = owner.getDeltaMovement();
        }
        return delta;
    }

    private static boolean isRareBoss(EntityType<?> type) {
        return type == EntityType.ENDER_DRAGON || type == EntityType.WITHER || type == EntityType.WARDEN;
    }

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
        // Bosses count as hostile, so they can only come from the hostile pool. If the chosen pool
        // is empty, the next one down is used.
        if (RANDOM.nextDouble() < currentDifficulty.getHostileSpawnChance() && !hostile.isEmpty()) {
            pool = hostile;
        } else if (!passive.isEmpty()) {
            pool = passive;
        } else {
            pool = types;
        }
        return pickWeightedFromPool(pool);
    }

    private static EntityType<?> pickWeightedFromPool(List<EntityType<?>> types) {
        // Bosses weigh 2 against 100 for other types. With 10 normal types and one boss, the boss
        // has 2 in 1002, about 0.2%.
        int normalWeight = 100;
        int rareWeight = 2;
        int total = 0;
        for (EntityType<?> type : types) {
            total += isRareBoss(type) ? rareWeight : normalWeight;
        }
        // Math.max keeps nextInt from receiving a zero bound.
        int roll = RANDOM.nextInt(Math.max(1, total));
        for (EntityType<?> type : types) {
            roll -= isRareBoss(type) ? rareWeight : normalWeight;
            if (roll < 0) {
                return type;
            }
        }
        // For a non-empty pool the loop always returns, since roll is below the total.
        return types.getLast();
    }

    private static Player resolveMirrorOwner(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // The owner is bound once, to the nearest player within 64 blocks. After that it is always
        // looked up by UUID.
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
        // An owner who is offline or in another level clears only the stored last position, not
        // the owner UUID. The next tracked tick then restarts from velocity instead of measuring a
        // cross-level jump.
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
            // The mirror_swung latch allows one hit per swing. It resets only when the owner is
            // not swinging.
            if (!data.getBoolean("randommob:mirror_swung")) {
                data.putBoolean("randommob:mirror_swung", true);
                Vec3 look = owner.getLookAngle().normalize();
                Vec3 toMob = entity.getEyePosition().subtract(owner.getEyePosition());
                double dist = toMob.length();
                // The lower bound keeps normalize() away from a near-zero vector. The upper bound
                // of 3.5 blocks limits this to melee reach.
                if (dist > 0.01 && dist <= 3.5) {
                    double align = look.dot(toMob.normalize());
                    // A dot product above 0.85 means the mob is within about 32 degrees of the
                    // owner's look direction.
                    if (align > 0.85) {
                        float damage = (float) owner.getAttributeValue(Attributes.ATTACK_DAMAGE);
                        // Damage is at least 1, even for an owner whose attack damage attribute is
                        // lower.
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

    private static void copyRandomMobData(LivingEntity from, LivingEntity to) {
        CompoundTag source = from.getPersistentData();
        CompoundTag target = to.getPersistentData();
        // The keys are snapshotted, and each tag is copied so the two entities never share a tag
        // instance.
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
        for (MobEffectInstance effect : from.getActiveEffects()) {
            to.addEffect(new MobEffectInstance(effect));
        }
        if (to instanceof Mob toMob && from instanceof Mob fromMob) {
            toMob.setNoAi(fromMob.isNoAi());
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                toMob.setDropChance(slot, 0.0f);
            }
        }
        // This must follow the key copy, because it reads flags from the target's data.
        reapplyAttributeModifiers(to);
        if (source.getBoolean("randommob:mini_boss")) {
            // Boss and timer bars are keyed by UUID, so they are recreated for the new entity's
            // UUID.
            removeMiniBossBar(from.getUUID());
            createMiniBossBar(to);
        }
        if (source.getBoolean("randommob:timer")) {
            removeTimerBar(from.getUUID());
            createTimerBar(to);
        }
        if (source.getBoolean("randommob:firefly_2")) {
            clearFirefly2Glow(from);
        }
    }

    private static void stripConversionOldEntityModifiers(LivingEntity oldEntity) {
        clearFirefly2Glow(oldEntity);
        removeTimerBar(oldEntity.getUUID());
        stripBlockKeys(oldEntity);
        CompoundTag data = oldEntity.getPersistentData();
        data.remove("randommob:xp_stolen");
        data.remove("randommob:xp_player");
        data.remove("randommob:xp_thief");
    }

    private static void performJuniorSonicBoom(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel sl)) return;
        Player target = owner.level().getNearestPlayer(owner, 15);
        if (target == null) return;

        Vec3 from = owner.position().add(0, owner.getBbHeight() * 0.6, 0);
        Vec3 to = target.getEyePosition().subtract(from);
        Vec3 dir = to.normalize();
        // Particles are drawn at 1 through floor(distance)+6 blocks, running past the target. A
        // distance of 8.4 gives steps 15 and particles up to 14 blocks out.
        int steps = Mth.floor(to.length()) + 7;
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(dir.scale(i));
            sl.sendParticles(ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        owner.playSound(net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 3f, 1f);
        // Knockback is applied only when the hit lands. It is scaled by 1 minus knockback
        // resistance, so a resistance of 1 gives no push.
        if (target.hurt(sl.damageSources().sonicBoom(owner), 10f)) {
            double vertical = 0.5 * (1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            double horizontal = 2.5 * (1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            target.push(dir.x * horizontal, dir.y * vertical, dir.z * horizontal);
        }
    }

    private static void applyModifier(LivingEntity entity, GameModifier modifier) {
        modifier.action.apply(entity);
        // The tracked flag is set only after the modifier's action has run.
        entity.getPersistentData().putBoolean("randommob:tracked", true);
    }

    /** Insane Roulette draw pool — excludes party and roulette entry modifiers themselves. */
    private static GameModifier pickRouletteModifier() {
        // Party and roulette are excluded so that a roulette draw cannot nest another roulette or
        // party.
        GameModifier[] pool = Arrays.stream(GameModifier.values())
                .filter(m -> m != GameModifier.INSANE_PARTY && m != GameModifier.INSANE_ROULETTE)
                .toArray(GameModifier[]::new);
        return pool[RANDOM.nextInt(pool.length)];
    }

    private static void applyRouletteModifier(LivingEntity entity, GameModifier modifier) {
        if (modifier == GameModifier.INSANE_ROULETTE) return;
        modifier.action.apply(entity);
        // The stored command name is what getRouletteCurrentModifier resolves later.
        entity.getPersistentData().putString("randommob:roulette_current", modifier.commandName);
    }

    private static Optional<GameModifier> getRouletteCurrentModifier(LivingEntity entity) {
        String name = entity.getPersistentData().getString("randommob:roulette_current");
        // A missing key reads as an empty string here and means no current modifier.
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
        // Bars and side effects read the randommob flags. They must run before the key removal
        // below, or their cleanup would be skipped.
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
        // The key list is collected first so the tag is not modified while its keys are being
        // streamed.
        List<String> keysToRemove = data.getAllKeys().stream()
                .filter(key -> key.startsWith("randommob:")
                        && !key.equals("randommob:roulette")
                        && !key.equals("randommob:tracked"))
                .toList();
        keysToRemove.forEach(data::remove);

        entity.removeAllEffects();
        entity.clearFire();
        resetEntityAttributes(entity);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            entity.setItemSlot(slot, ItemStack.EMPTY);
        }
        entity.setCustomName(null);
        entity.setCustomNameVisible(false);

        if (entity instanceof Mob mob) {
            mob.setNoAi(false);
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
            mob.getNavigation().stop();
        }
    }

    private static void resetEntityAttributes(LivingEntity entity) {
        // The health fraction is captured before max health changes, so the ratio survives the
        // reset. For example, 30 of 60 on a mini boss with a template max of 20 becomes 10.
        float healthFraction = entity.getMaxHealth() > 0.0f
                ? Mth.clamp(entity.getHealth() / entity.getMaxHealth(), 0.0f, 1.0f)
                : 1.0f;

        // The template is created only to read default base values. It is discarded without being
        // added to the level.
        Entity template = entity.getType().create(entity.level());
        if (template instanceof LivingEntity livingTemplate) {
            for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.SCALE)) {
                AttributeInstance own = entity.getAttribute(attribute);
                AttributeInstance reference = livingTemplate.getAttribute(attribute);
                if (own != null && reference != null) {
                    own.setBaseValue(reference.getBaseValue());
                }
            }
            livingTemplate.discard();
        }

        // Health is at least 1, so a reset never kills the entity.
        float restored = Math.max(1.0f, entity.getMaxHealth() * healthFraction);
        entity.setHealth(Math.min(restored, entity.getMaxHealth()));
    }

    /** Re-applies attribute changes from the stored modifier flags without re-running one-shot setup. */
    private static void reapplyAttributeModifiers(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (data.getBoolean("randommob:giant")) {
            AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(3.0);
            }
        }
        // If giant and minimalism are both set, this later assignment wins and the scale is 0.4.
        if (data.getBoolean("randommob:minimalism")) {
            AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(0.4);
            }
        }
        // This multiplies whatever base is present at call time, with a floor of 60. A base of 20
        // gives 60, and 30 gives 90. Health is set to full.
        if (data.getBoolean("randommob:mini_boss")) {
            AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                double boosted = Math.max(60.0, maxHealth.getBaseValue() * 3.0);
                maxHealth.setBaseValue(boosted);
                entity.setHealth((float) boosted);
            }
        }
        // This runs after mini_boss, so when both flags are set, one_hit wins with a maximum of 1.
        if (data.getBoolean("randommob:one_hit")) {
            AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.setBaseValue(1.0);
            }
            entity.setHealth(1.0f);
        }
    }

    private static List<EntityType<?>> getSpawnableEntityTypes() {
        return EntityBlacklist.getSpawnableTypes();
    }

    private static Optional<ResourceLocation> parseEntityId(String input) {
        return EntityBlacklist.parseEntityId(input);
    }
}
