/*
 * Checks the COMMON config file from creation to use: deleting it and loading writes defaults with
 * their comments, out-of-range or unknown values are reset and saved back, and hand edits take
 * effect on the next load. load() registers Config.SPEC on a new container and loads through
 * ConfigTracker on the shared mod bus, which posts the loading event the mod reacts to.
 */
package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.zalsavan.randommob.example.ConsoleServer;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

class ConfigTest extends ModTestSupport {
    /** Loads the config file again as FML does, posting ModConfigEvent.Loading on the mod bus. */
    static void load() {
        ModContainer container = new ModContainer(Randommob.MODID);
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        ConfigTracker.loadConfigs(container, ConsoleServer.loadMod(CONFIG_DIR), CONFIG_DIR);
    }

    /** Job 2: the file is created with defaults, bad values are corrected and saved, edits are applied on reload. */
    @Test
    void configFileCreatedCorrectedAndApplied() throws Exception {
        Path path = CONFIG_DIR.resolve("randommob-common.toml");
        try {
            Files.delete(path);
            load();
            String made = Files.readString(path);
            assertTrue(made.contains("# Default seconds between random mob spawns") && made.contains("defaultSpawnSeconds = 30")
                    && made.contains("entityBlacklist = [\"minecraft:player\"]"), made);
            // 3 seconds and 101 percent fall outside the allowed values, and minecraft:unicorn is
            // no known entity; all three come back as defaults.
            Files.writeString(path, "defaultSpawnSeconds = 3\nloudChancePercent = 101\n"
                    + "entityBlacklist = [\"minecraft:bee\", \"minecraft:unicorn\"]\n");
            load();
            String fixed = Files.readString(path);
            assertTrue(fixed.contains("defaultSpawnSeconds = 30") && fixed.contains("loudChancePercent = 5")
                    && fixed.contains("entityBlacklist = [\"minecraft:player\"]"), fixed);
            // The first replace swaps every "30" in the text, and the last turns the player entry
            // into bee.
            Files.writeString(path, fixed.replace("30", "60").replace("\"normal\"", "\"chaos\"")
                    .replace("enableSpawnChat = true", "enableSpawnChat = false").replace("player", "bee"));
            load();
            assertEquals(GameDifficulty.CHAOS, ChaosMobMod.getCurrentDifficulty());
            assertTrue(Config.isEntityBlacklisted(ResourceLocation.withDefaultNamespace("bee")));
            run("/start");
            assertEquals("Next mob in 60s", player.getBossBars().get(0).getName().getString());
            // 1200 ticks are 60 s, one full interval; with chat off no "[!]" line may appear.
            tick(1200);
            assertFalse(screen().contains("[!]"), screen());
        } finally {
            // Restores the defaults and saves them, so later tests that read the file see the
            // default text.
            resetConfig();
            Config.SPEC.save();
        }
    }
}
