package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.zalsavan.randommob.example.ConsoleServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client mod on the stand-in client "Alex", built once per JVM (the buses are process-wide). */
class NoSprintClientTest extends ModTestSupport {
    static final Minecraft MC;
    static final String SETUP_LOG;

    static { // the host's client part, as the example does it, with the setup log caught
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            MC = ConsoleServer.loadClient(CONFIG_DIR, "Alex");
        } finally {
            System.setErr(err);
        }
        SETUP_LOG = log.toString();
    }

    LocalPlayer local;

    @BeforeEach
    void joinClient() {
        local = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Alex"));
        MC.login(local);
    }

    /** One client tick with the keys asking for this forward input while sprinting; the input after. */
    float clientTick(float forward) {
        local.input.forwardImpulse = forward;
        local.setSprinting(true);
        MC.tick();
        return local.input.forwardImpulse;
    }

    void assertCapped(boolean capped) {
        assertEquals(capped ? 0.79F : 1F, clientTick(1F));
        assertEquals(!capped, local.isSprinting());
    }

    List<LivingEntity> noSprintMobs() {
        return entities(LivingEntity.class).stream()
                .filter(e -> !(e instanceof Player) && e.getPersistentData().getBoolean("randommob:no_sprint")).toList();
    }

    /** Job 26: a no-sprint mob stops the server's sprint and caps the client until the last one dies or leaves. */
    @Test
    void noSprintMobStopsSprintUntilTheLastOneIsGone() {
        seed(1);
        assertEquals(1, run("/setmodifier no_sprint"));
        assertEquals(1, run("/setmodifier no_sprint"));
        List<LivingEntity> mobs = noSprintMobs();
        assertEquals(2, mobs.size());
        player.setSprinting(true);
        tick(1);
        assertFalse(player.isSprinting());
        assertCapped(true);
        mobs.get(0).hurt(level.damageSources().generic(), 1e6F);
        assertFalse(mobs.get(0).isAlive());
        assertCapped(true); // one still lives
        mobs.get(1).discard();
        assertCapped(false);
        player.setSprinting(true);
        tick(1);
        assertTrue(player.isSprinting());
    }

    /** Job 27: the mods list gets a ConfigurationScreen for the container; client setup logged the user. */
    @Test
    void clientModGivesConfigScreenAndLogsUser() {
        Screen modList = new Screen() { };
        IConfigScreenFactory factory = ConsoleServer.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        ConfigurationScreen screen = assertInstanceOf(ConfigurationScreen.class, factory.createScreen(ConsoleServer.container(), modList));
        assertSame(ConsoleServer.container(), screen.getContainer());
        assertSame(modList, screen.getParent());
        assertTrue(SETUP_LOG.contains("Random Mob client ready for Alex"), SETUP_LOG);
    }

    /** The flag alone (no mob on the server): both values survive the codec; only input of 0.8 up is
     *  capped; server players' tick events are left to the server's rule. */
    @Test
    void clientFlagCapsOnlyTheLocalPlayersFullInput() {
        PacketDistributor.sendToPlayer(player, new NoSprintPayload(true));
        assertEquals(0.79F, clientTick(0.8F));
        assertEquals(0.5F, clientTick(0.5F));
        assertFalse(local.isSprinting());
        player.setSprinting(true);
        tick(1);
        assertTrue(player.isSprinting());
        PacketDistributor.sendToPlayer(player, new NoSprintPayload(false));
        assertCapped(false);
    }

    /** Logging out resets the flag; /stop clears it and strips the mobs so they do not register again. */
    @Test
    void flagClearedOnLogoutAndByStop() {
        PacketDistributor.sendToPlayer(player, new NoSprintPayload(true));
        MC.logout();
        MC.login(local);
        assertCapped(false);
        assertEquals(1, run("/start"));
        assertEquals(1, run("/setmodifier no_sprint"));
        assertCapped(true);
        assertEquals(1, run("/stop"));
        tick(2);
        assertCapped(false);
        assertTrue(noSprintMobs().isEmpty());
    }
}
