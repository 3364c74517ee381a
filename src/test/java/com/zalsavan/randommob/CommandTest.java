/*
 * Runs the mod's chat commands through the dispatcher as the test player and checks the returned
 * code, the chat line left on the player's screen, the value written to randommob-common.toml and
 * the tab suggestions. Every case here expects 1 when a command succeeds and 0 when it is refused.
 * ModTestSupport gives each test a fresh server and default config, so the order of the tests does
 * not matter. The helpers below read the newest screen line, the saved file, build a source at a
 * chosen permission level, or list completion texts.
 */
package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** Jobs 8-13: the setting commands, their answers, permission, suggestions and failures. */
class CommandTest extends ModTestSupport {
    /**
     * Newest line the player received; callers run a command first, because an empty screen list
     * has no index size-1.
     */
    String last() {
        return player.screen.get(player.screen.size() - 1);
    }

    /**
     * Reads the file from disk, so a check proves the command saved its value and did not only
     * change memory.
     */
    static String file() throws IOException {
        return Files.readString(CONFIG_DIR.resolve("randommob-common.toml"));
    }

    /**
     * The player as command source at a given level, for checking the level-2 threshold: levels 0
     * and 1 are used below, level 2 passes.
     */
    CommandSourceStack source(int permission) {
        return new CommandSourceStack(server, player, permission);
    }

    /**
     * The partial line has no leading slash; join waits for Brigadier's future, and only the
     * suggestion texts are kept, in order.
     */
    List<String> suggest(String line) {
        return server.getCommands().getDispatcher().getCompletionSuggestions(line, source(2)).join()
                .getList().stream().map(s -> s.text()).toList();
    }

    /** Job 8: spawn chat off and on, saved to the config. */
    @Test
    void chatMessagesToggle() throws IOException {
        // A 5-second interval is 100 ticks at Minecraft's 20 ticks per second, so each tick(100)
        // below spans one spawn; the seed makes the spawned mob repeat.
        seed(8);
        Config.setSpawnIntervalSeconds(5);
        Config.reload();
        assertEquals(1, run("/disablechatmessage"));
        assertEquals("[chat] Spawn messages in chat are now off.", last());
        assertTrue(file().contains("enableSpawnChat = false"), file());
        run("/start");
        tick(100);
        // The round runs a full interval with chat off, so the absence of any "[!]" line shows the
        // spawn message was suppressed.
        assertFalse(screen().contains("[!]"), screen());
        assertEquals(1, run("/enablechatmessage"));
        assertEquals("[chat] Spawn messages in chat are now on.", last());
        assertTrue(file().contains("enableSpawnChat = true"));
        tick(100);
        // Back on, the next spawn is announced with the player's name followed by "<- ".
        assertTrue(screen().contains("[chat] [!] Steve <- "), screen());
    }

    /** Job 9: help header and eight lines, for a player without permission. */
    @Test
    void modhelpForAnyPlayer() {
        // Level 0 still gets help, unlike the level-2 commands that failuresReturnZero shows as
        // unknown.
        assertEquals(1, Commands.performPrefixedCommand(source(0), "/modhelp"));
        // The last nine lines are the header plus the eight lines of help.
        List<String> lines = player.screen.subList(player.screen.size() - 9, player.screen.size());
        assertEquals("[chat] Random Mob commands", lines.get(0));
        assertEquals("[chat] /start - start the game", lines.get(1));
        assertEquals("[chat] Kill the Ender Dragon during a round to win!", lines.get(8));
        // No raw translation key is left in any line, so every entry was turned into text.
        assertTrue(lines.stream().noneMatch(l -> l.contains("chat.randommob")), lines.toString());
    }

    /** Job 10: each difficulty set and saved; bare shows the current one. */
    @Test
    void setDifficulty() throws IOException {
        // For each difficulty: set it by id, check the chat name, the in-memory current difficulty
        // and the quoted id in the file, then ask with no argument.
        for (GameDifficulty d : GameDifficulty.values()) {
            assertEquals(1, run("/setdifficulty " + d.getId()));
            String name = d.getDisplayName().getString();
            assertEquals("[chat] Difficulty set to " + name + ".", last());
            assertEquals(d, ChaosMobMod.getCurrentDifficulty());
            assertTrue(file().contains("defaultDifficulty = \"" + d.getId() + "\""), file());
            assertEquals(1, run("/setdifficulty"));
            assertEquals("[chat] Current difficulty: " + name, last());
        }
    }

    /** Job 11: each preset saved and used by the next round; a running timer is clamped, never raised. */
    @Test
    void setTimeAndClamp() throws IOException {
        // The presets go in rising order, so the round started below uses the last one, 120
        // seconds.
        for (int s : new int[]{15, 30, 60, 90, 120}) {
            assertEquals(1, run("/settime " + s));
            assertEquals("[chat] A mob will now spawn every " + s + " seconds.", last());
            assertTrue(file().contains("defaultSpawnSeconds = " + s), file());
        }
        run("/start");
        tick(20);
        // One second into a 120-second interval the bar shows 119 left.
        assertEquals("Next mob in 119s", player.getBossBars().get(0).getName().getString());
        run("/settime 15");
        // Lowering the interval to 15 cuts the running countdown to 15 s, which is a full bar
        // against the new interval.
        assertEquals(1.0f, player.getBossBars().get(0).getProgress());
        run("/settime 60");
        // Raising the interval to 60 leaves the running countdown at 15 s, and progress becomes
        // 15/60 = 0.25.
        assertEquals("Next mob in 15s", player.getBossBars().get(0).getName().getString());
        assertEquals(0.25f, player.getBossBars().get(0).getProgress());
        // 300 ticks are 15 s, so the clamped countdown runs out and the next one starts from the
        // new 60.
        tick(300);
        assertEquals("Next mob in 60s", player.getBossBars().get(0).getName().getString());
    }

    /** Job 12: list, add and remove with suggestions; the list is saved. */
    @Test
    void blacklistListAddRemove() throws IOException {
        assertEquals(1, run("/blacklist list"));
        // The default blacklist holds only minecraft:player, hence the count of 1.
        assertTrue(screen().endsWith("[chat] Blacklisted mobs (1):\n[chat]  - Player (minecraft:player)"), screen());
        // Add offers spawnable types that are not yet listed, so player is missing from the
        // suggestions and the prefix minecraft:b leaves only bee.
        assertTrue(suggest("blacklist add ").contains("minecraft:zombie"));
        assertFalse(suggest("blacklist add ").contains("minecraft:player"));
        assertEquals(List.of("minecraft:bee"), suggest("blacklist add minecraft:b"));
        // The short id "zombie" is taken in the minecraft namespace.
        assertEquals(1, run("/blacklist add zombie"));
        assertEquals("[chat] Added minecraft:zombie to the blacklist.", last());
        assertTrue(file().contains("entityBlacklist = [\"minecraft:player\", \"minecraft:zombie\"]"), file());
        // Remove suggests only ids already on the list.
        assertEquals(List.of("minecraft:player", "minecraft:zombie"), suggest("blacklist remove "));
        // A blacklisted type leaves the spawnable list at once, before any reload.
        assertFalse(EntityBlacklist.getSpawnableTypes().stream().anyMatch(t -> t.toString().contains("zombie")));
        assertEquals(1, run("/blacklist remove minecraft:zombie"));
        assertEquals("[chat] Removed minecraft:zombie from the blacklist.", last());
        assertTrue(file().contains("entityBlacklist = [\"minecraft:player\"]"), file());
    }

    /** Job 13: a mob with the named (or alternative) modifier at the player, or at a player from the console. */
    @Test
    void setModifierSpawnsAtPlayer() {
        seed(13);
        assertEquals(List.of("giant"), suggest("setmodifier gia"));
        assertEquals(1, run("/setmodifier giant"));
        // The test level had no mobs before, so the first Mob is the one just spawned.
        Mob mob = entities(Mob.class).get(0);
        assertTrue(mob.getPersistentData().getBoolean("randommob:giant"));
        assertEquals(player.position().toString(), mob.position().toString());
        assertEquals("[chat] Spawned " + mob.getDisplayName().getString() + " with [Giant].", last());
        // "wave" is accepted and gives the watching flag, so a modifier can also be named by
        // another word.
        assertEquals(1, run("/setmodifier wave"));
        assertTrue(entities(Mob.class).get(1).getPersistentData().getBoolean("randommob:watching"));
        // A source with no entity at level 4 stands for the console; the mob still appears, at a
        // player, making three.
        assertEquals(1, Commands.performPrefixedCommand(new CommandSourceStack(server, null, 4), "/setmodifier firefly"));
        assertEquals(3, entities(Mob.class).size());
    }

    /** Blacklist add: ALREADY before INVALID, players refused, the last allowed mob kept. */
    @Test
    void blacklistAddResults() {
        // The ALREADY answer wins over INVALID: player is on the default list, so it is reported
        // as already there rather than as not a mob.
        assertEquals(0, run("/blacklist add player"));
        assertEquals("[chat] minecraft:player is already on the blacklist.", last());
        run("/blacklist remove player");
        // Once off the list, player is refused outright because it is not a spawnable mob.
        assertEquals(0, run("/blacklist add player"));
        assertEquals("[chat] player is not a mob that can be spawned.", last());
        // After these seven only snow_golem can spawn, so adding it would leave nothing to spawn.
        for (String id : List.of("zombie", "warden", "wither", "ender_dragon", "bee", "chicken", "iron_golem")) {
            assertEquals(1, run("/blacklist add " + id), id);
        }
        assertEquals(0, run("/blacklist add snow_golem"));
        assertEquals("[chat] You can't blacklist the last mob that can still spawn.", last());
        assertEquals(List.of(EntityType.SNOW_GOLEM), EntityBlacklist.getSpawnableTypes());
    }

    /** Refused commands answer in red and return 0; level-2 commands are hidden below level 2. */
    @Test
    void failuresReturnZero() {
        for (String line : List.of("/start", "/stop", "/enablechatmessage", "/disablechatmessage",
                "/setdifficulty", "/settime 30", "/blacklist list", "/setmodifier giant")) {
            // Below level 2 these commands are hidden, so Brigadier answers "Unknown command"
            // instead of a permission message.
            assertEquals(0, Commands.performPrefixedCommand(source(1), line), line);
            assertTrue(last().startsWith("[chat] Unknown command"), last());
        }
        assertEquals(1, Commands.performPrefixedCommand(source(2), "/setdifficulty"));
        // Each key is a command line at level 4, so these refusals come from the commands
        // themselves; the value is the start of the red answer.
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("/stop", "Random Mob is not running.");
        answers.put("/setmodifier party", "Random Mob is not running.");
        answers.put("/setmodifier nope", "Unknown modifier: nope");
        answers.put("/blacklist add minecraft:nope", "minecraft:nope is not a mob that can be spawned.");
        answers.put("/blacklist add item", "item is not a mob that can be spawned.");
        answers.put("/blacklist remove bee", "minecraft:bee is not on the blacklist.");
        // 45 is not one of the preset values, so the argument itself fails to parse.
        answers.put("/settime 45", "Incorrect argument");
        answers.put("/blacklist", "Incomplete command");
        answers.put("/nope", "Unknown command");
        for (Map.Entry<String, String> e : answers.entrySet()) {
            assertEquals(0, run(e.getKey()), e.getKey());
            assertTrue(last().startsWith("[chat] " + e.getValue()), e.getKey() + " -> " + last());
        }
        // A running round and a running party, so that repeating either one is refused.
        run("/start");
        run("/setmodifier party");
        assertEquals(0, run("/start"));
        assertEquals("[chat] Random Mob is already running.", last());
        assertEquals(0, run("/setmodifier party"));
        assertEquals("[chat] A party is already on.", last());
        // With no player left on the server, the console's /setmodifier has nowhere to spawn and
        // returns 0.
        server.getPlayerList().remove(player);
        assertEquals(0, Commands.performPrefixedCommand(new CommandSourceStack(server, null, 4), "/setmodifier giant"));
    }
}
