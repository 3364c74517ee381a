// Host stand-in for NeoForge's ItemStackedOnOtherEvent: a carried stack is clicked onto another.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemStackedOnOtherEvent extends Event implements ICancellableEvent {
    private final ItemStack carried;
    private final ItemStack stackedOn;
    private final Player player;

    /**
     * Takes no slot, click action or carried-slot access, which NeoForge's event also carries.
     */
    public ItemStackedOnOtherEvent(ItemStack carried, ItemStack stackedOn, Player player) {
        this.carried = carried;
        this.stackedOn = stackedOn;
        this.player = player;
    }

    public ItemStack getCarriedItem() {
        return carried;
    }

    public ItemStack getStackedOnItem() {
        return stackedOn;
    }

    public Player getPlayer() {
        return player;
    }
}
