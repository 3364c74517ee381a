// Host stand-in for Minecraft's DifficultyInstance: the local difficulty handed to finalizeSpawn.
package net.minecraft.world;

public record DifficultyInstance(float effectiveDifficulty) {
}
