// Stand-in for the Floodgate API: only what SafeSync calls.
package org.geysermc.floodgate.api;

import java.util.*;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();
    public final Map<UUID, FloodgatePlayer> players = new java.util.concurrent.ConcurrentHashMap<>();
    public final Map<UUID, SimpleForm> forms = new java.util.concurrent.ConcurrentHashMap<>();

    public static FloodgateApi getInstance() { return INSTANCE; }
    public boolean isFloodgatePlayer(UUID id) { return players.containsKey(id); }
    public FloodgatePlayer getPlayer(UUID id) { return players.get(id); }

    /**
     * Prints the form and stores it in forms for a scripted answer instead of sending it to a
     * client; builders that do not build a SimpleForm return false.
     */
    public boolean sendForm(UUID id, org.geysermc.cumulus.form.util.FormBuilder<?, ?, ?> builder) {
        org.bukkit.entity.Player player = org.bukkit.Bukkit.getPlayer(id);
        if (player == null || !players.containsKey(id) || !(builder.build() instanceof SimpleForm form)) return false;
        String prefix = "[form " + player.getName() + "] ";
        standin.StandInServer.print(prefix, form.title());
        standin.StandInServer.print(prefix, form.content());
        for (int i = 0; i < form.buttons().size(); i++) standin.StandInServer.print(prefix, "button " + i + ": " + form.buttons().get(i));
        forms.put(id, form);
        return true;
    }
}
