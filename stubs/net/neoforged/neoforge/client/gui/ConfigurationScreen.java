// Stand-in for NeoForge's ConfigurationScreen (host stand-in, not NeoForge's code; nothing is drawn).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** The config screen of a mod: remembers the mod and the screen it was opened from. */
public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        this.container = container;
        this.parent = parent;
    }

    public ModContainer getContainer() {
        return container;
    }

    public Screen getParent() {
        return parent;
    }
}
