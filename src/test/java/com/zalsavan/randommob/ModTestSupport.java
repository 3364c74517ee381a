package com.zalsavan.randommob;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import com.zalsavan.randommob.example.ConsoleServer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Loads the mod once per test JVM as the console example does (the mod bus and the game bus are
 * process-wide), starts a fresh stand-in server with one player before each test and stops it after.
 */
abstract class ModTestSupport {
    static final Path CONFIG_DIR;

    static {
        try {
            CONFIG_DIR = Files.createTempDirectory("randommob-config");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConsoleServer.loadMod(CONFIG_DIR);
    }

    protected ServerPlayer player;
    protected MinecraftServer server;
    protected ServerLevel level;

    @BeforeEach
    void startServer() {
        resetConfig();
        player = ConsoleServer.startServer("Steve", line -> { });
        server = player.getServer();
        level = player.serverLevel();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Puts every config value back to its default (in memory) and applies it. */
    static void resetConfig() {
        Config.DEFAULT_SPAWN_SECONDS.set(30);
        Config.ENABLE_SPAWN_CHAT.set(true);
        Config.SHOW_WELCOME_MESSAGE.set(true);
        Config.PARTY_CHANCE_PERCENT.set(1);
        Config.LOUD_CHANCE_PERCENT.set(5);
        Config.DEFAULT_DIFFICULTY.set("normal");
        Config.ENTITY_BLACKLIST.set(List.of("minecraft:player"));
        Config.reload();
    }

    /** Types a command line as the player (permission level 4). */
    int run(String line) {
        return ConsoleServer.run(player, line);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** Makes the mod's shared Random repeatable. */
    static void seed(long seed) {
        try {
            Field field = ChaosMobMod.class.getDeclaredField("RANDOM");
            field.setAccessible(true);
            ((Random) field.get(null)).setSeed(seed);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player's screen lines so far, joined, for contains checks. */
    String screen() {
        return String.join("\n", player.screen);
    }

    <T extends Entity> List<T> entities(Class<T> type) {
        return level.getAllEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A mob of the type added to the level at an offset from the player. */
    <T extends LivingEntity> T spawn(EntityType<T> type, double dx, double dz) {
        T mob = type.create(level);
        mob.setPos(player.getX() + dx, player.getY(), player.getZ() + dz);
        level.addFreshEntity(mob);
        return mob;
    }
}
