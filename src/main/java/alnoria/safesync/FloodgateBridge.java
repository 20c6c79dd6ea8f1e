/*
 * Wraps Floodgate calls for Bedrock players and runs work on each player's own scheduler.
 * refreshEnabled sets a volatile flag from the plugin manager. isBedrockPlayer and getBedrockXuid
 * check that flag first, so they return false or null until it has seen Floodgate enabled.
 * sendForm does not check the flag. Every direct FloodgateApi call sits in the nested helper.
 */
package alnoria.safesync;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

final class FloodgateBridge {
    private static volatile boolean floodgateEnabled;

    static void refreshEnabled() {
        floodgateEnabled = Bukkit.getPluginManager().isPluginEnabled("floodgate");
    }

    static boolean isBedrockPlayer(Player player) {
        return floodgateEnabled && FloodgateApiHelper.isFloodgatePlayer(player);
    }

    static String getBedrockXuid(UUID uuid) {
        return floodgateEnabled ? FloodgateApiHelper.getXuid(uuid) : null;
    }

    static void sendForm(Plugin plugin, Player player, FormBuilder<?, ?, ?> builder) {
        runForPlayer(plugin, player, () -> {
            // Any open inventory is closed before the form is sent, inside the same scheduled
            // task.
            player.closeInventory();
            FloodgateApiHelper.sendFormTo(player, builder);
        });
    }

    static void runForPlayer(Plugin plugin, Player player, Runnable task) {
        // Uses the player's entity scheduler. The null retired callback means nothing runs if the
        // player is removed before the task.
        player.getScheduler().run(plugin, scheduledTask -> task.run(), null);
    }

    private static final class FloodgateApiHelper {

        static boolean isFloodgatePlayer(Player player) {
            return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
        }

        static void sendFormTo(Player player, FormBuilder<?, ?, ?> builder) {
            FloodgateApi.getInstance().sendForm(player.getUniqueId(), builder);
        }

        static String getXuid(UUID uuid) {
            FloodgatePlayer floodgatePlayer = FloodgateApi.getInstance().getPlayer(uuid);
            // Null for an unknown player or one whose account is not linked.
            return floodgatePlayer != null && floodgatePlayer.isLinked() ? floodgatePlayer.getXuid() : null;
        }

    }

}
