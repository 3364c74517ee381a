// Stand-in for FML's ConfigTracker (host stand-in, not FML's code).
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

public final class ConfigTracker {
    private ConfigTracker() {
    }

    /**
     * Host: loads each COMMON config of the mod from {@code <configDir>/<modid>-common.toml}
     * (see ModConfigSpec.load) and posts ModConfigEvent.Loading for it on the mod bus.
     */
    public static void loadConfigs(ModContainer container, IEventBus modBus, Path configDir) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.COMMON) {
                config.getSpec().load(configDir.resolve(config.getFileName()));
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
    }
}
