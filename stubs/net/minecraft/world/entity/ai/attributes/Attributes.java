// Host stand-in for Minecraft's Attributes: the attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = attribute("max_health");
    public static final Holder<Attribute> SCALE = attribute("scale");
    public static final Holder<Attribute> ATTACK_DAMAGE = attribute("attack_damage");
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = attribute("knockback_resistance");

    private Attributes() {
    }

    private static Holder<Attribute> attribute(String name) {
        return new Holder.Reference<>(new Attribute(name));
    }
}
