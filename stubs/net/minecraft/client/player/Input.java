// Stand-in for Minecraft's client Input (host stand-in, not the game's code).
package net.minecraft.client.player;

/** The movement the keys ask for this tick; the host sets it. */
public class Input {
    public float forwardImpulse;
}
