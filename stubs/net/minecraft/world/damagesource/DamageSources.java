// Host stand-in for Minecraft's DamageSources: the damage sources the mod makes.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Each source is built from a fixed message id with no damage-type registry, unlike the game's.
 */
public class DamageSources {
    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource("mob", attacker, attacker);
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource("explosion", direct, causing);
    }

    public DamageSource sonicBoom(Entity attacker) {
        return new DamageSource("sonic_boom", attacker, attacker);
    }
}
