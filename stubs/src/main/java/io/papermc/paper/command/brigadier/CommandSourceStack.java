// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.command.brigadier;

public interface CommandSourceStack {
    org.bukkit.command.CommandSender getSender();
}
