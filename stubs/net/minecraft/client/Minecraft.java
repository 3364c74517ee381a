// Stand-in for Minecraft's client Minecraft class (host stand-in, not the game's code).
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The in-process client: a user, and a player and level while logged in to a world. */
public class Minecraft {
    private static Minecraft instance;

    private final User user;
    public LocalPlayer player;
    public ClientLevel level;

    private Minecraft(User user) {
        this.user = user;
    }

    /** Host: starts the client for a user; later calls to getInstance() return it. */
    public static synchronized Minecraft start(User user) {
        instance = new Minecraft(user);
        return instance;
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No client: the host has not called Minecraft.start(User)");
        }
        return instance;
    }

    public User getUser() {
        return user;
    }

    /** Host: enters a world with this player (its level becomes the client level). */
    public void login(LocalPlayer player) {
        this.player = player;
        this.level = (ClientLevel) player.level();
    }

    /** Host: leaves the world, posting ClientPlayerNetworkEvent.LoggingOut first. */
    public void logout() {
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }
        player = null;
        level = null;
    }

    /** Host: one client tick: input update and player tick (when in a world), then ClientTickEvent.Post. */
    public void tick() {
        LocalPlayer current = player;
        if (current != null) {
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(current, current.input));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(current));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(current));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
