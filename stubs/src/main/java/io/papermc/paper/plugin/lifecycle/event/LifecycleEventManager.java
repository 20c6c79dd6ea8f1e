// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.plugin.lifecycle.event;

public final class LifecycleEventManager {
    public <E> void registerEventHandler(io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents.Type<E> type, java.util.function.Consumer<? super E> handler) { handler.accept(type.event().get()); }
}
