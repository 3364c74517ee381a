// Host stand-in for Minecraft's Packet: something sent to a player's client.
package net.minecraft.network.protocol;

public interface Packet {
}
