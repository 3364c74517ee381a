// Host stand-in for Minecraft's server: one level, the player list, commands and the tick loop that fires the NeoForge events.
package net.minecraft.server;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final WorldData worldData;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();

    public MinecraftServer(String worldName) {
        this.worldData = new WorldData(worldName);
    }

    /** The server starts: it becomes the running server and commands are registered. */
    public void start() {
        ServerLifecycleHooks.handleServerStarting(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        ServerLifecycleHooks.handleServerStopped(this);
    }

    /** One tick: every entity of every level (over a copy of the list), then ServerTickEvent.Post. */
    public void tickServer() {
        for (ServerLevel level : getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.isRemoved()) continue;
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
                if (entity.isRemoved()) continue;
                if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                entity.tick();
                if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        // Only the Post half is posted here; NeoForge also posts ServerTickEvent.Pre at the start
        // of each server tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /**
     * Only the one overworld is given here, while Minecraft's server holds a level for each
     * dimension and gives them all.
     */
    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Commands getCommands() {
        return commands;
    }
}
