// Host stand-in for Minecraft's server-side player connection: shows titles on the player's screen.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Only title and subtitle packets show anything here; every other packet is dropped.
     */
    public void send(Packet packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) player.show("title", title.text());
        if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) player.show("subtitle", subtitle.text());
    }
}
