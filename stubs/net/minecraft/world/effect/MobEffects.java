// Host stand-in for Minecraft's MobEffects: the effects the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = effect("speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = effect("slowness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DIG_SLOWDOWN = effect("mining_fatigue", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DAMAGE_BOOST = effect("strength", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> CONFUSION = effect("nausea", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> REGENERATION = effect("regeneration", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> FIRE_RESISTANCE = effect("fire_resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> INVISIBILITY = effect("invisibility", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> BLINDNESS = effect("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> HUNGER = effect("hunger", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WEAKNESS = effect("weakness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> POISON = effect("poison", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WITHER = effect("wither", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> GLOWING = effect("glowing", MobEffectCategory.NEUTRAL);
    public static final Holder<MobEffect> LEVITATION = effect("levitation", MobEffectCategory.HARMFUL);

    private MobEffects() {
    }

    /**
     * These are bare holders, not registry entries, with no colour or attribute modifiers such as
     * speed's movement bonus, which Minecraft's effects carry.
     */
    private static Holder<MobEffect> effect(String name, MobEffectCategory category) {
        return new Holder.Reference<>(new MobEffect(name, category));
    }
}
