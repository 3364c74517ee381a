/*
 * Client-only entry point that adds a config screen, logs the user name at client setup, and
 * enforces a no-sprint restriction while the flag read through
 * ChaosMobMod.isNoSprintActiveForClient() is set. The nested handler class is registered from the
 * constructor and shares only that flag. While the flag is on, it caps forward movement input and
 * clears the local player's sprint state at several points in each tick. Logging out turns the
 * flag off.
 */
package com.zalsavan.randommob;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@Mod(value = "randommob", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "randommob", value = Dist.CLIENT)
public class RandommobClient {
    public RandommobClient(ModContainer container) {
        // Allows NeoForge to create a config screen for this mod's configs.
        // The config screen is accessed by going to the Mods screen > clicking on your mod > clicking on config.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Registers the nested class's static handlers on the game event bus; without this line
        // none of the no-sprint handlers would run.
        NeoForge.EVENT_BUS.register(ClientNoSprintEvents.class);
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        Randommob.LOGGER.info("Random Mob client ready for {}", Minecraft.getInstance().getUser().getName());
    }

    public static final class ClientNoSprintEvents {
        private ClientNoSprintEvents() {
        }

        @SubscribeEvent
        public static void onMovementInput(MovementInputUpdateEvent event) {
            if (!ChaosMobMod.isNoSprintActiveForClient()) {
                return;
            }

            // Forward input of 0.8 or more is cut to 0.79, so a full 1.0 press becomes 0.79, while
            // slower or backward input passes through unchanged.
            if (event.getInput().forwardImpulse >= 0.8F) {
                event.getInput().forwardImpulse = 0.79F;
            }
        }

        @SubscribeEvent
        public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
            // Player tick events also fire for server-side players and for other players in the
            // client world, which this flag must not touch.
            if (!(event.getEntity() instanceof LocalPlayer)) {
                return;
            }

            if (!ChaosMobMod.isNoSprintActiveForClient()) {
                return;
            }

            // Sprint is cleared before and after the player tick and again after the client tick,
            // so sprint set in between by other code is cleared again.
            event.getEntity().setSprinting(false);
        }

        @SubscribeEvent
        public static void onPlayerTickPost(PlayerTickEvent.Post event) {
            if (!(event.getEntity() instanceof LocalPlayer)) {
                return;
            }

            if (!ChaosMobMod.isNoSprintActiveForClient()) {
                return;
            }

            event.getEntity().setSprinting(false);
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            if (!ChaosMobMod.isNoSprintActiveForClient()) {
                return;
            }

            // The player is null while no world is loaded, for example on the title screen.
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                player.setSprinting(false);
            }
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // The flag is cleared on every logout, so the restriction does not carry into the next
            // world or server.
            ChaosMobMod.setClientNoSprintActive(false);
        }
    }
}
