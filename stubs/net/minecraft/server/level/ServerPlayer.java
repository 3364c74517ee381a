// Host stand-in for Minecraft's ServerPlayer: keeps what the player's screen would show, and the player's own actions.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    final Set<ServerBossEvent> bossBars = new LinkedHashSet<>();
    /** Every line shown, as "[chat] ...", "[actionbar] ...", "[title] ..." or "[subtitle] ...". */
    public final List<String> screen = new ArrayList<>();
    public Consumer<String> screenListener = line -> { };
    private final MinecraftServer server;
    private String lastActionBar;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** A repeated action-bar text changes nothing on screen, so it is not shown again. */
    public void show(String kind, Component text) {
        String line = "[" + kind + "] " + text.getString();
        if (kind.equals("actionbar") && line.equals(lastActionBar)) return;
        if (kind.equals("actionbar")) lastActionBar = line;
        screen.add(line);
        screenListener.accept(line);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        show(overlay ? "actionbar" : "chat", message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** The visible boss bars this player is on. */
    public List<ServerBossEvent> getBossBars() {
        return bossBars.stream().filter(ServerBossEvent::isVisible).toList();
    }

    /** The player throws a slot's stack away; ItemTossEvent may cancel it. */
    public boolean tossItem(int slot) {
        ItemStack stack = getInventory().getItem(slot);
        if (stack.isEmpty()) return false;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        if (cancelled(new ItemTossEvent(item, this))) return false;
        getInventory().setItem(slot, ItemStack.EMPTY);
        level().addFreshEntity(item);
        return true;
    }

    /** The player clicks the carried stack onto a slot: same items merge, others swap; the event may cancel it. */
    public boolean clickCarriedOnto(int slot) {
        ItemStack carried = containerMenu.getCarried();
        ItemStack here = getInventory().getItem(slot);
        if (cancelled(new ItemStackedOnOtherEvent(carried, here, this))) return false;
        if (!here.isEmpty() && here.isSameItemSameComponents(carried)) {
            int moved = Math.min(carried.getCount(), here.getMaxStackSize() - here.getCount());
            here.setCount(here.getCount() + moved);
            carried.setCount(carried.getCount() - moved);
            if (carried.isEmpty()) containerMenu.setCarried(ItemStack.EMPTY);
        } else {
            getInventory().setItem(slot, carried);
            containerMenu.setCarried(here);
        }
        return true;
    }

    /** The player uses a slot's item in the air. */
    public InteractionResult useItem(int slot) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(this, getInventory().getItem(slot));
        return cancelled(event) ? event.getCancellationResult() : InteractionResult.PASS;
    }

    /** The player uses a slot's item on a block. */
    public InteractionResult useItemOn(int slot, BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(this, getInventory().getItem(slot), pos);
        return cancelled(event) ? event.getCancellationResult() : InteractionResult.PASS;
    }

    private static <E extends net.neoforged.bus.api.Event & ICancellableEvent> boolean cancelled(E event) {
        return NeoForge.EVENT_BUS.post(event).isCanceled();
    }
}
