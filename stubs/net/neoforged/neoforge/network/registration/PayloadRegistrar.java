// Stand-in for NeoForge's PayloadRegistrar (host stand-in, not NeoForge's code).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    // Server-to-client payloads by id; registering an id again (a second mod load) replaces it.
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Registration<>(version, codec, handler));
        return this;
    }

    /** Host: the registration for a server-to-client payload id, or null. */
    public static Registration<?> clientbound(ResourceLocation id) {
        return TO_CLIENT.get(id);
    }

    public record Registration<T extends CustomPacketPayload>(String version, StreamCodec<? super ByteBuf, T> codec,
                                                               IPayloadHandler<T> handler) {
        /** Encodes the payload into a netty buffer, decodes it back and runs the handler on the copy. */
        @SuppressWarnings("unchecked")
        public void deliver(CustomPacketPayload payload) {
            ByteBuf buffer = Unpooled.buffer();
            try {
                codec.encode(buffer, (T) payload);
                T received = codec.decode(buffer);
                IPayloadContext context = task -> {
                    task.run();
                    return CompletableFuture.completedFuture(null);
                };
                handler.handle(received, context);
            } finally {
                buffer.release();
            }
        }
    }
}
