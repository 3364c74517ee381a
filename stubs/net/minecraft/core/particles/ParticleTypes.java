// Host stand-in for Minecraft's ParticleTypes: the particles the mod sends (nothing is drawn).
package net.minecraft.core.particles;

/**
 * Each particle kind here is a plain named record, not a registered particle type as in the game.
 */
public final class ParticleTypes {
    public static final ParticleOptions HAPPY_VILLAGER = new ParticleOptions("happy_villager");
    public static final ParticleOptions WITCH = new ParticleOptions("witch");
    public static final ParticleOptions FLAME = new ParticleOptions("flame");
    public static final ParticleOptions LAVA = new ParticleOptions("lava");
    public static final ParticleOptions DRAGON_BREATH = new ParticleOptions("dragon_breath");
    public static final ParticleOptions REVERSE_PORTAL = new ParticleOptions("reverse_portal");
    public static final ParticleOptions SONIC_BOOM = new ParticleOptions("sonic_boom");
    public static final ParticleOptions SNEEZE = new ParticleOptions("sneeze");
    public static final ParticleOptions HEART = new ParticleOptions("heart");

    private ParticleTypes() {
    }
}
