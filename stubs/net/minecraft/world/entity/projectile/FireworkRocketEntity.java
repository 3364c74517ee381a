// Host stand-in for Minecraft's FireworkRocketEntity: flies for its flight duration, then bursts and is gone.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Entity {
    private final ItemStack item;
    private final int lifetime;

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        this.item = item.copy();
        Fireworks fireworks = item.get(DataComponents.FIREWORKS);
        // Minecraft adds a random 0 to 11 ticks to this lifetime; here it is fixed.
        this.lifetime = 10 * (1 + (fireworks == null ? 0 : fireworks.flightDuration()));
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public void tick() {
        super.tick();
        if (tickCount > lifetime) discard();
    }
}
