// Host stand-in for Minecraft's LightningBolt: strikes where it is placed and is gone a few ticks later.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (tickCount >= 3) discard();
    }
}
