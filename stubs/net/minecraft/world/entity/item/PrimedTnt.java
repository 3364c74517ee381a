// Host stand-in for Minecraft's PrimedTnt: counts its fuse down, then explodes and is gone.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private final LivingEntity owner;
    private int fuse = 80;

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        super(EntityType.TNT, level);
        setPos(x, y, z);
        this.owner = owner;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }

    public int getFuse() {
        return fuse;
    }

    /**
     * Unlike Minecraft's primed TNT, it neither falls nor moves before exploding.
     */
    @Override
    public void tick() {
        super.tick();
        if (--fuse <= 0) {
            discard();
            level().explode(this, getX(), getY(), getZ(), 4.0F, false, Level.ExplosionInteraction.TNT);
        }
    }
}
