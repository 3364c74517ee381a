package com.zalsavan.randommob.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.zalsavan.randommob.Randommob;
import com.zalsavan.randommob.RandommobClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The console example: does the host's part to load the mod on the stand-in server (as NeoForge
 * would), loads the client for the same player, logs that player in and runs typed lines:
 * "/command" as that player, "tick N" for N server ticks; the end of input stops the server. It is
 * kept out of the mod jar.
 */
public final class ConsoleServer {
    private static IEventBus modBus;
    private static ModContainer container;
    private static Minecraft client;

    private ConsoleServer() {
    }

    /**
     * Loads the mod as FML does, once per JVM: constructs Randommob with a mod bus and a container,
     * posts RegisterPayloadHandlersEvent, then loads the COMMON config (posting ModConfigEvent.Loading).
     */
    public static synchronized IEventBus loadMod(Path configDir) {
        if (modBus == null) {
            modBus = BusBuilder.builder().build();
            container = new ModContainer(Randommob.MODID);
            new Randommob(modBus, container);
            modBus.post(new RegisterPayloadHandlersEvent());
            ConfigTracker.loadConfigs(container, modBus, configDir);
        }
        return modBus;
    }

    /**
     * On a client the host also constructs the client mod with the same container, registers its
     * class on the mod bus and posts client setup; once per JVM.
     */
    public static synchronized Minecraft loadClient(Path configDir, String userName) {
        loadMod(configDir);
        if (client == null) {
            client = Minecraft.start(new User(userName));
            new RandommobClient(container);
            modBus.register(RandommobClient.class);
            modBus.post(new FMLClientSetupEvent());
        }
        return client;
    }

    public static ModContainer container() {
        return container;
    }

    /** Starts a server with one level (registering commands) and logs in one player with permission level 4. */
    public static ServerPlayer startServer(String playerName, Consumer<String> screen) {
        MinecraftServer server = new MinecraftServer("world");
        server.start();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, playerName));
        player.screenListener = screen;
        player.setPos(0.5, 64.0, 0.5);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Runs a typed command line as the player. */
    public static int run(ServerPlayer player, String line) {
        return Commands.performPrefixedCommand(new CommandSourceStack(player.getServer(), player, 4), line);
    }

    /**
     * Plays the host as a single-player game does: the client is loaded for the same player, whose
     * LocalPlayer holds forward and sprint through one client tick after each server tick.
     */
    public static void main(String[] args) throws IOException {
        String playerName = args.length > 0 ? args[0] : "Steve";
        Minecraft minecraft = loadClient(Path.of("config"), playerName);
        ServerPlayer player = startServer(playerName, System.out::println);
        MinecraftServer server = player.getServer();
        LocalPlayer local = new LocalPlayer(new ClientLevel(), player.getGameProfile());
        minecraft.login(local);
        boolean sprintBlocked = false;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("/")) {
                System.out.println("> " + line);
                run(player, line);
            } else if (line.matches("tick( \\d+)?")) {
                System.out.println("> " + line);
                int ticks = line.length() > 4 ? Integer.parseInt(line.substring(5)) : 1;
                for (int i = 0; i < ticks; i++) {
                    server.tickServer();
                    local.input.forwardImpulse = 1.0F; // the forward and sprint keys held
                    local.setSprinting(true);
                    minecraft.tick();
                    sprintBlocked = !local.isSprinting() && local.input.forwardImpulse < 1.0F;
                }
                for (ServerBossEvent bar : player.getBossBars()) {
                    System.out.printf("[bossbar] %s (%d%%)%n", bar.getName().getString(), Math.round(bar.getProgress() * 100));
                }
                if (sprintBlocked) {
                    System.out.println("[client] sprint blocked");
                }
            } else if (!line.isEmpty()) {
                System.out.println("Type /command, tick N, or end the input to stop the server.");
            }
        }
        server.stop();
    }
}
