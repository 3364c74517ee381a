// Host stand-in for Minecraft's SoundSource: sound categories.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, RECORDS, HOSTILE, NEUTRAL, PLAYERS
}
