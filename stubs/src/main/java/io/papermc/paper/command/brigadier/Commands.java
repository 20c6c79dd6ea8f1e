// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.command.brigadier;

import java.util.*;

public final class Commands {
    public void register(String label, String description, Collection<String> aliases, BasicCommand command) {
        Map<String, BasicCommand> map = ((standin.StandInServer) org.bukkit.Bukkit.getServer()).commands;
        map.put(label, command);
        aliases.forEach(alias -> map.put(alias, command));
    }
}
