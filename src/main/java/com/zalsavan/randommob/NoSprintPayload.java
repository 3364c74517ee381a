/*
 * Defines a server-to-client packet that carries one boolean for a client-side no-sprint state.
 * register hooks onRegister onto the mod event bus, so it must be called before payload
 * registration fires. onRegister binds the type, codec and handler under protocol version "1", and
 * the handler passes the value to ChaosMobMod.setClientNoSprintActive.
 */
package com.zalsavan.randommob;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record NoSprintPayload(boolean active) implements CustomPacketPayload {
    public static final Type<NoSprintPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("randommob", "no_sprint")
    );

    /**
     * Encodes only the active flag as a single boolean and rebuilds the record from it.
     */
    public static final StreamCodec<ByteBuf, NoSprintPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            NoSprintPayload::active,
            NoSprintPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(NoSprintPayload::onRegister);
    }

    private static void onRegister(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                TYPE,
                STREAM_CODEC,
                NoSprintPayload::handleClient
        );
    }

    private static void handleClient(NoSprintPayload payload, IPayloadContext context) {
        // enqueueWork moves the update onto the client's main thread instead of running it on the
        // network thread that received the packet.
        context.enqueueWork(() -> ChaosMobMod.setClientNoSprintActive(payload.active()));
    }
}
