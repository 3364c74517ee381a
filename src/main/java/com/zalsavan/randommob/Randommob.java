/*
 * Mod entry point: the loader calls its constructor, which registers the common config, its load
 * listener, the no-sprint payload and the chaos event handler.
 */
package com.zalsavan.randommob;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(Randommob.MODID)
public class Randommob {
    public static final String MODID = "randommob";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Randommob(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        modEventBus.addListener(Config::onLoad);
        NoSprintPayload.register(modEventBus);
        // Registered on the game event bus rather than the mod bus, so its handlers receive
        // in-game events.
        NeoForge.EVENT_BUS.register(new ChaosMobMod());

        LOGGER.info("Random Mob loaded - good luck surviving the chaos!");
    }
}
