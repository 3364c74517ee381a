// Host stand-in for Minecraft's Level: an entity list and a block map over a flat ground (solid below y 64).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    public static final int GROUND_TOP = 63;
    public final boolean isClientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    /**
     * The time never moves here, so isDay is always true, while in Minecraft day and night follow
     * the world's clock.
     */
    private final long dayTime = 1000;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** Called by Entity.remove: takes the entity out and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity));
    }

    /** A copy, so the caller may add or remove entities while walking it. */
    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** The nearest living player within the distance (a negative distance means any). */
    public Player getNearestPlayer(Entity from, double maxDistance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : entities) {
            if (entity instanceof Player player && player.isAlive()) {
                double d = player.distanceToSqr(from);
                if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < best) {
                    best = d;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    /**
     * Sounds and explosions do nothing here, unlike Minecraft, where the sound is played and the
     * explosion can hurt entities and break blocks.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        return (pos.getY() <= GROUND_TOP && pos.getY() >= MIN_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /**
     * The flags are ignored here and no neighbour or client updates happen, unlike Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        blocks.put(pos, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /**
     * dropBlock is ignored here, while Minecraft drops the block's items when it is true.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Every position counts as loaded here, while in Minecraft it depends on which chunks are
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MAX_Y;
    }

    public boolean isDay() {
        return dayTime % 24000 < 12000;
    }

    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < MAX_Y; y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
        }
        return true;
    }
}
