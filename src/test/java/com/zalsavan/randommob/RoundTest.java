/*
 * Round-lifecycle tests that drive the mod only through commands, tick(n) and the text the players
 * see. Each test reads results from screen(), the boss bars and the mobs in the level, and seed(n)
 * makes the random draws repeatable. The inherited player and server fields are shared state:
 * deathStatsListHighestFirst and serverStoppingResetsRound reassign them, so later lines act on
 * the new objects.
 */
package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.zalsavan.randommob.example.ConsoleServer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent.BossBarColor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import org.junit.jupiter.api.Test;

/** Jobs 3-7, 14, 25: rounds, the timer, spawns, party, victory and death stats. */
class RoundTest extends ModTestSupport {
    /**
     * Reads only the first boss bar, or "none" when none is shown; a progress of 1.0 means a full
     * bar.
     */
    String bar() {
        List<ServerBossEvent> bars = player.getBossBars();
        return bars.isEmpty() ? "none" : bars.get(0).getName().getString() + " " + bars.get(0).getProgress();
    }

    List<Mob> mobs() {
        return entities(Mob.class);
    }

    /**
     * Counts over the whole chat log, so the value only grows across a test.
     */
    long spawnLines() {
        return player.screen.stream().filter(l -> l.startsWith("[chat] [!] Steve <- ")).count();
    }

    /**
     * placeNewPlayer adds the player to the server's list, which is how it receives the round's
     * boss bar.
     */
    ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        p.setPos(3.5, 64, 0.5);
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /** Job 3: start shows the bar to everyone, the titles and the difficulty. */
    @Test
    void startBeginsRound() {
        ServerPlayer alex = join("Alex");
        assertEquals(1, run("/start"));
        assertEquals("Next mob in 30s 1.0", bar());
        assertEquals(1, alex.getBossBars().size());
        assertTrue(screen().contains("[title] Random Mob\n[subtitle] The game has begun. Good luck!"), screen());
        assertTrue(screen().contains("[chat] Random Mob has started!"), screen());
        assertTrue(screen().endsWith("[chat] Difficulty: Normal"), screen());
    }

    /** Job 4: warnings at 5..1 s, then a modified mob at the player, the chat line, the timer again. */
    @Test
    void timerSpawnsModifiedMobAtPlayer() {
        seed(4);
        run("/start");
        // 30 s at 20 ticks a second is 600 ticks, so after 599 ticks the spawn is still one tick
        // away while all five warnings have already been shown.
        tick(599);
        assertTrue(mobs().isEmpty());
        assertTrue(screen().contains(String.join("\n", "[actionbar] A mob spawns in 5...", "[actionbar] A mob spawns in 4...",
                "[actionbar] A mob spawns in 3...", "[actionbar] A mob spawns in 2...", "[actionbar] A mob spawns in 1...")), screen());
        tick(1);
        Mob mob = mobs().get(0);
        // Comparing the toString forms checks the exact spawn position, with no tolerance.
        assertEquals(player.position().toString(), mob.position().toString());
        // The spawn line must be the last output: mob name, a dash, then the bracketed modifier.
        assertTrue(screen().matches("(?s).*\\[chat] \\[!] Steve <- " + mob.getDisplayName().getString() + " - \\[.+]$"), screen());
        assertEquals("Next mob in 30s 1.0", bar());
    }

    /** Job 5: stop removes the bar, shows the stop title and the (empty) death stats. */
    @Test
    void stopEndsRound() {
        run("/start");
        run("/setmodifier no_sprint");
        assertTrue(ChaosMobMod.isNoSprintActiveForClient());
        assertEquals(1, run("/stop"));
        assertEquals("none", bar());
        assertFalse(ChaosMobMod.isNoSprintActiveForClient());
        assertTrue(screen().endsWith("[title] Game Stopped\n[subtitle] Random Mob is over\n[chat] Random Mob has been stopped."
                + "\n[chat] Deaths this round:\n[chat] Nobody died this round!"), screen());
    }

    /** Job 6: the dragon killed in a round wins it, with fireworks. */
    @Test
    void dragonDeathWinsRound() {
        run("/start");
        LivingEntity dragon = spawn(EntityType.ENDER_DRAGON, 5, 0);
        dragon.hurt(level.damageSources().mobAttack(player), 1000);
        assertTrue(screen().contains("[title] Victory!\n[subtitle] The Ender Dragon has fallen\n[chat] The Ender Dragon is dead. You won Random Mob!"), screen());
        assertEquals("none", bar());
        // The victory already ended the round, so /stop finds nothing to stop and returns 0.
        assertEquals(0, run("/stop"));
        tick(10);
        FireworkRocketEntity rocket = entities(FireworkRocketEntity.class).get(0);
        assertNotNull(rocket.getItem().get(DataComponents.FIREWORKS));
    }

    /** Job 7: deaths in a round are counted and listed highest first. */
    @Test
    void deathStatsListHighestFirst() {
        ServerPlayer alex = join("Alex");
        run("/start");
        alex.hurt(level.damageSources().generic(), 100);
        for (int i = 0; i < 2; i++) {
            player.hurt(level.damageSources().generic(), 100);
            // respawn returns a new ServerPlayer; without this reassignment the second hurt would
            // hit the dead one and Steve's count would stay at 1.
            player = server.getPlayerList().respawn(player);
        }
        run("/stop");
        assertTrue(screen().endsWith("[chat] Deaths this round:\n[chat] Steve: 2\n[chat] Alex: 1"), screen());
    }

    /** Job 14 and its rules: 5 s countdown announced at 4..1, pink then purple bar, a mob every 2 s, the end. */
    @Test
    void partyCountsDownRunsAndEnds() {
        seed(14);
        run("/start");
        // 100 of the 600 timer ticks have passed, leaving 25 s for the check at the end.
        tick(100);
        assertEquals(1, run("/setmodifier party"));
        assertTrue(mobs().isEmpty());
        assertTrue(screen().endsWith("[chat] A party starts in 5 seconds!"), screen());
        // The countdown runs 100 ticks: 1 + 98 + 1 ticks reach the party start.
        tick(1);
        assertEquals("Party starts in 5s 1.0", bar());
        assertEquals(BossBarColor.PINK, player.getBossBars().get(0).getColor());
        tick(98);
        assertTrue(screen().endsWith("[chat] Party in 4...\n[chat] Party in 3...\n[chat] Party in 2...\n[chat] Party in 1..."), screen());
        tick(1);
        assertTrue(screen().contains("Party in 1...\n[title] PARTY TIME!\n[subtitle] Mobs incoming for 30 seconds!\n[chat] Let's party!"), screen());
        assertEquals(1, spawnLines());
        tick(1);
        assertEquals(BossBarColor.PURPLE, player.getBossBars().get(0).getColor());
        // Spawns every 40 ticks from the start: ticks 0, 40, ... 560 give 15 lines within the 598
        // ticks passed, and the 30 s (600 ticks) end comes next.
        tick(597);
        assertEquals(15, spawnLines());
        assertFalse(screen().contains("party is over"));
        tick(1);
        assertTrue(screen().endsWith("[chat] The party is over."), screen());
        tick(1);
        // The round timer resumes where it paused: 500 ticks left shows 25s, and one tick later
        // the progress is 499/600 = 0.83166665.
        assertEquals("Next mob in 25s 0.83166665", bar());
    }

    /** Job 25: stopping the server resets the round and the party. */
    @Test
    void serverStoppingResetsRound() {
        run("/start");
        run("/setmodifier party");
        // Stopping fires the server-stopping handling, which must drop the bar before any new
        // server exists.
        server.stop();
        assertEquals("none", bar());
        ServerPlayer old = player;
        player = ConsoleServer.startServer("Steve", line -> { });
        server = player.getServer();
        // Checked on the old player's log: 100 ticks on the new server would have covered the old
        // countdown, so no "Party in" line may appear.
        tick(100);
        assertFalse(String.join("", old.screen).contains("Party in"), screen());
        assertEquals(0, run("/stop"));
    }
}
