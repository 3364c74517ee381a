package com.zalsavan.randommob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;

public class ChaosMobMod {
    private static final Random RANDOM = new Random();
    
    /**
     * Each tier's colour is used for the brackets and name in getDisplayName.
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
    
    public enum GameModifier {
        ;
        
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
         * The brackets and the name take the tier colour, and only the name is bold.
         */
        public Component getDisplayName() {
            return Component.empty()
                    .append(Component.literal("[").withStyle(tier.color))
                    .append(Component.translatable(translationKey).withStyle(tier.color, ChatFormatting.BOLD))
                    .append(Component.literal("]").withStyle(tier.color));
        }
        
        /**
         * An exact command name, ignoring case, wins over the alternative names below; several
         * alternatives lead to the same modifier.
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
     * The lock id in the item's custom data ties each barrier to one lock, so releasing one lock
     * never removes another lock's barrier.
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
     * Matches any lock barrier whatever its lock id; it is used to skip barriers when choosing or
     * stealing slots.
     */
    private static boolean isBlockedBarrier(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.BARRIER)) return false;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom != null && custom.copyTag().getBoolean("randommob:blocked");
    }
    
    /**
     * A null lockId never matches.
     */
    private static boolean isBlockedBarrier(ItemStack stack, UUID lockId) {
        if (!isBlockedBarrier(stack) || lockId == null) return false;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return false;
        CompoundTag tag = custom.copyTag();
        return tag.hasUUID("randommob:block_id") && lockId.equals(tag.getUUID("randommob:block_id"));
    }
    
    /**
     * The whole container and the stack held on the cursor are scanned, because the player can
     * move the barrier out of its slot.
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
    
    private static void discardBlockedBarrierEntities(ServerLevel level, UUID lockId, AABB area) {
        if (lockId == null) return;
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, area)) {
            if (isBlockedBarrier(itemEntity.getItem(), lockId)) {
                itemEntity.discard();
            }
        }
    }
    
    @FunctionalInterface
    interface ModifierAction {
        void apply(LivingEntity entity);
    }
    
    private static void applyBlockLock(LivingEntity entity) {
        // Inventory changes are made only on the server side.
        if (entity.level().isClientSide) return;
        Player player = entity.level().getNearestPlayer(entity, 64.0);
        if (player == null) return;
        
        List<Integer> candidates = new ArrayList<>();
        // Only the first 36 slots are candidates, and a slot already holding any lock barrier is
        // skipped so two locks never share a slot.
        for (int i = 0; i < 36; i++) {
            if (!isBlockedBarrier(player.getInventory().getItem(i))) {
                candidates.add(i);
            }
        }
        
        if (candidates.isEmpty()) return;
        
        int slot = candidates.get(RANDOM.nextInt(candidates.size()));
        // The stack is copied because setItem below replaces the slot's contents.
        ItemStack original = player.getInventory().getItem(slot).copy();
        UUID lockId = UUID.randomUUID();
        
        CompoundTag data = entity.getPersistentData();
        data.putBoolean("randommob:block", true);
        data.putUUID("randommob:block_player", player.getUUID());
        data.putInt("randommob:block_slot", slot);
        data.putUUID("randommob:block_id", lockId);
        
        // The original stack is stored on the entity so the slot can be given back after the
        // entity is saved and reloaded. The else branch removes an item left by an earlier lock on
        // the same entity.
        Tag itemTag = original.saveOptional(entity.level().registryAccess());
        if (itemTag != null) {
            data.put("randommob:block_item", itemTag);
        } else {
            data.remove("randommob:block_item");
        }
        
        // The lock is registered and written to the entity before the barrier goes into the slot,
        // so a barrier never exists without an active lock id.
        ACTIVE_BLOCK_LOCKS.put(lockId, player.getUUID());
        player.getInventory().setItem(slot, createBlockedBarrier(lockId));
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.HOSTILE, 1.0f, 0.6f);
    }
    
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
    
    private static void releaseBlockLock(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.getBoolean("randommob:block")) return;
        
        UUID playerId = data.hasUUID("randommob:block_player") ? data.getUUID("randommob:block_player") : null;
        // getInt gives 0 for a missing key, so a lock without a stored slot restores into slot 0.
        int slot = data.getInt("randommob:block_slot");
        UUID lockId = data.hasUUID("randommob:block_id") ? data.getUUID("randommob:block_id") : null;
        ItemStack restored = ItemStack.EMPTY;
        
        if (data.contains("randommob:block_item")) {
            Tag itemTag = data.get("randommob:block_item");
            if (itemTag != null) {
                restored = ItemStack.parse(entity.level().registryAccess(), itemTag).orElse(ItemStack.EMPTY);
            }
        }
        
        // Every value this method needs is read above this call, because stripBlockKeys deletes
        // those keys and drops the lock id from ACTIVE_BLOCK_LOCKS, so any leftover barrier
        // becomes an orphan.
        stripBlockKeys(entity);
        
        MinecraftServer server = entity.getServer();
        if (server != null && playerId != null && slot >= 0 && slot < 36) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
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
    
    private record PendingBlockRestore(String world, int slot, UUID lockId, ItemStack item) {}
    
    /**
     * Restores waiting for offline players, keyed by player UUID; one player can have several.
     */
    private static final Map<UUID, List<PendingBlockRestore>> PENDING_BLOCK_RESTORES = new HashMap<>();
    /**
     * Maps a lock id to the UUID of the player whose slot it locks.
     */
    private static final Map<UUID, UUID> ACTIVE_BLOCK_LOCKS = new HashMap<>();
    
    private static String worldNameOf(MinecraftServer server) {
        return server.getWorldData().getLevelName();
    }
    
    private static void queuePendingBlockRestore(UUID playerId, PendingBlockRestore restore) {
        PENDING_BLOCK_RESTORES.computeIfAbsent(playerId, id -> new ArrayList<>()).add(restore);
    }
    
    private static void restoreBlockedSlot(ServerPlayer player, int slot, UUID lockId, ItemStack restored) {
        // Barriers are cleared first so the locked slot is usually empty again when the item is
        // put back.
        clearMatchingBarriers(player, lockId);
        if (player.level() instanceof ServerLevel sl) {
            // A barrier the player threw away can lie nearby as an item entity; those within 48
            // blocks are removed too.
            discardBlockedBarrierEntities(sl, lockId, player.getBoundingBox().inflate(48.0));
        }
        if (restored.isEmpty()) return;
        // If the slot was refilled in the meantime, the item goes to any free slot, and if the
        // inventory is full it is dropped at the player.
        if (player.getInventory().getItem(slot).isEmpty()) {
            player.getInventory().setItem(slot, restored.copy());
        } else if (!player.getInventory().add(restored.copy())) {
            player.drop(restored.copy(), false);
        }
    }
    
    private static Set<UUID> collectActiveBlockLockIds(MinecraftServer server) {
        // ACTIVE_BLOCK_LOCKS exists only in memory and is empty after a restart, so lock ids are
        // also collected from the persistent data of every loaded entity still holding a lock.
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
    
    private static void releaseAllBlockLocks(MinecraftServer server) {
        // Locked entities are collected first and released afterwards, because a release can spawn
        // an item entity while the level's entity list is being walked.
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
                // A barrier with no lock id, or with an id that no live lock holds, is deleted
                // without giving anything back.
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
    
    private static void enforceBlockLock(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.getBoolean("randommob:block") || !data.hasUUID("randommob:block_player")) return;
        UUID playerId = data.getUUID("randommob:block_player");
        int slot = data.getInt("randommob:block_slot");
        UUID lockId = data.hasUUID("randommob:block_id") ? data.getUUID("randommob:block_id") : null;
        // A lock with no id or a slot outside 0..35 is left alone.
        if (lockId == null || slot < 0 || slot >= 36) return;
        MinecraftServer server = entity.getServer();
        if (server == null) return;
        // Puts the lock back into ACTIVE_BLOCK_LOCKS after a restart, so
        // clearOrphanBlockedBarriers does not delete a barrier whose lock is still live.
        ACTIVE_BLOCK_LOCKS.putIfAbsent(lockId, playerId);
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // For an offline player nothing is enforced until the player is online again.
        if (player == null) return;
        ItemStack current = player.getInventory().getItem(slot);
        if (!isBlockedBarrier(current, lockId)) {
            // Barrier was moved or replaced: drop whatever is in the slot and put the barrier back
            if (!current.isEmpty()) player.drop(current.copy(), false);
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
    
    private static void stealItems(LivingEntity thief, int count) {
        Player victim = thief.level().getNearestPlayer(thief, 10.0);
        if (victim == null) return;
        ListTag stolen = new ListTag();
        int stolenCount = 0;
        // Stops after count stacks, scanning from slot 0 upwards.
        for (int i = 0; i < victim.getInventory().getContainerSize() && stolenCount < count; i++) {
            ItemStack stack = victim.getInventory().getItem(i);
            // Lock barriers are never stolen, so a locked slot stays locked.
            if (!stack.isEmpty() && !isBlockedBarrier(stack)) {
                Tag itemTag = stack.saveOptional(thief.level().registryAccess());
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
    
    private static void dropStolenItems(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // The list form is read first; the single-item key is handled only when no list is
        // present.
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
    
    private static void applyBeekeeper(LivingEntity owner) {
        owner.getPersistentData().putBoolean("randommob:beekeeper", true);
        if (owner.level() instanceof ServerLevel sl) {
            // When isHelper(owner) is true no target is chosen, so the bees spawn without anger.
            Player target = isHelper(owner) ? null : sl.getNearestPlayer(owner, 32.0);
            // Spawns 2 to 5 bees, since nextInt(4) gives 0..3.
            int count = 2 + RANDOM.nextInt(4);
            for (int i = 0; i < count; i++) {
                Bee bee = EntityType.BEE.create(sl);
                if (bee != null) {
                    // Each bee is placed up to 1.5 blocks from the owner on both horizontal axes,
                    // one block higher.
                    bee.moveTo(owner.getX() + (RANDOM.nextDouble() - 0.5) * 3.0, owner.getY() + 1.0, owner.getZ() + (RANDOM.nextDouble() - 0.5) * 3.0, RANDOM.nextFloat() * 360.0f, 0.0f);
                    // finalizeSpawn runs before addFreshEntity so the bee joins the level already
                    // initialised.
                    bee.finalizeSpawn(sl, sl.getCurrentDifficultyAt(bee.blockPosition()), MobSpawnType.EVENT, null);
                    inheritHelperFrom(bee, owner);
                    if (target != null) {
                        bee.setPersistentAngerTarget(target.getUUID());
                        // 1200 ticks is 60 seconds at 20 ticks per second.
                        bee.setRemainingPersistentAngerTime(1200);
                        bee.setTarget(target);
                    }
                    sl.addFreshEntity(bee);
                }
            }
            sl.playSound(null, owner.blockPosition(), SoundEvents.BEEHIVE_WORK, SoundSource.HOSTILE, 1.2f, 1.0f);
        }
    }

}
