// Host stand-in for Minecraft's Bee: keeps whom it is angry at and for how long.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Bee extends PathfinderMob {
    private UUID persistentAngerTarget;
    private int remainingPersistentAngerTime;

    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        // Anger counts down in tick here; Minecraft's bee does this in its server-side AI step
        // instead.
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) persistentAngerTarget = null;
    }

    public void setPersistentAngerTarget(UUID target) {
        this.persistentAngerTarget = target;
    }

    public UUID getPersistentAngerTarget() {
        return persistentAngerTarget;
    }

    public void setRemainingPersistentAngerTime(int ticks) {
        this.remainingPersistentAngerTime = ticks;
    }

    public int getRemainingPersistentAngerTime() {
        return remainingPersistentAngerTime;
    }
}
