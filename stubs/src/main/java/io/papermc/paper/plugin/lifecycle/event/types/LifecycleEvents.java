// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

public final class LifecycleEvents {
    public record Type<E>(java.util.function.Supplier<E> event) {}
    public record RegistrarEvent<R>(R registrar) {}

    public static final Type<RegistrarEvent<Commands>> COMMANDS = new Type<>(() -> new RegistrarEvent<>(new Commands()));
}
