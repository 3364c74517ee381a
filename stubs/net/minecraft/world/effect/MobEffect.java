// Host stand-in for Minecraft's MobEffect: an effect kind and its category.
package net.minecraft.world.effect;

public record MobEffect(String name, MobEffectCategory getCategory) {
}
