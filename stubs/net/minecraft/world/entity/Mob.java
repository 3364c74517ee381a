// Host stand-in for Minecraft's Mob: target, AI switch, drop chances, navigation and conversion.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;

public class Mob extends LivingEntity {
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final PathNavigation navigation = new PathNavigation();
    private LivingEntity target;
    private boolean noAi;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** Posts LivingChangeTargetEvent; its handlers may change or clear the new target. */
    public void setTarget(LivingEntity target) {
        this.target = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target)).getNewAboutToBeSetTarget();
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085F);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    /** Body and head turn are only drawn by a client; the facing the mod reads is the yaw. */
    public void setYBodyRot(float rot) {
    }

    public void setYHeadRot(float rot) {
    }

    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData data) {
        return data;
    }

    /**
     * Replaces this mob with a new one of the given type at the same place (as a zombie turning into
     * another kind would), posts LivingConversionEvent.Post and discards this mob.
     */
    public <T extends Mob> T convertTo(EntityType<T> type) {
        T outcome = type.create(level());
        outcome.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        level().addFreshEntity(outcome);
        NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(this, outcome));
        discard();
        return outcome;
    }
}
