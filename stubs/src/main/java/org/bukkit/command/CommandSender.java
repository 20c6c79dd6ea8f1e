// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(net.kyori.adventure.text.Component message);
    boolean hasPermission(String permission);
    String getName();
}
