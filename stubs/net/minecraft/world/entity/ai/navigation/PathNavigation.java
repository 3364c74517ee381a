// Host stand-in for Minecraft's PathNavigation: remembers where the mob was sent (no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Vec3 targetPos;

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    /**
     * Always true here; Minecraft returns false when no path exists.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetPos = new Vec3(x, y, z);
        return true;
    }

    public void stop() {
        targetPos = null;
    }

    public boolean isDone() {
        return targetPos == null;
    }

    public Vec3 getTargetPos() {
        return targetPos;
    }
}
