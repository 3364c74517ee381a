// Stand-in for NeoForge's IPayloadContext (host stand-in, not NeoForge's code).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    /** The stand-in has one thread: the task runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
