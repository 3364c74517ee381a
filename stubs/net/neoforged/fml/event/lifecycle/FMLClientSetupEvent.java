// Stand-in for FML's FMLClientSetupEvent (host stand-in, not FML's code).
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
