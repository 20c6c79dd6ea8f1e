/*
 * Forwards player lifecycle events to the SafeSync plugin and its SyncManager. getSync can return
 * null, and every handler checks for that before calling it. The listener also maintains the
 * static PlayerSnapshots.experienceSnapshots map: an entry is set at death and removed at respawn
 * or quit.
 */
package alnoria.safesync;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

final class PlayerEventListener implements Listener {
    private final SafeSync plugin;

    PlayerEventListener(final SafeSync plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority lets handlePlayer run before other listeners at the normal priorities handle
     * the same join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        plugin.handlePlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Pending gate state is cleared even when no SyncManager exists, so a quit never leaves a
        // pending entry behind.
        plugin.getPlayerGate().clearPending(event.getPlayer().getUniqueId());
        final SyncManager manager = plugin.getSync();
        if (manager != null) {
            manager.onQuit(event.getPlayer().getUniqueId());
        }
        PlayerSnapshots.experienceSnapshots.remove(event.getPlayer().getUniqueId());
    }

    /** Drops the remembered death-time XP once the player respawns. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(final PlayerRespawnEvent event) {
        PlayerSnapshots.experienceSnapshots.remove(event.getPlayer().getUniqueId());
    }

    /** Remembers the post-death XP values, then notifies the sync manager on the player's scheduler. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(final PlayerDeathEvent event) {
        final Player player = event.getEntity();
        // Stores the level, total XP and keep-level flag that the death event says apply after
        // respawn, keyed by player id until respawn or quit removes it.
        PlayerSnapshots.experienceSnapshots.put(player.getUniqueId(), new PlayerSnapshots.ExperienceSnapshot(
                event.getNewLevel(), event.getNewTotalExp(), event.getKeepLevel()));
        // Runs on the scheduler that owns the player entity. The null retired callback means
        // nothing runs if the player is removed before the task executes.
        player.getScheduler().run(plugin, task -> {
            final SyncManager manager = plugin.getSync();
            if (manager != null) {
                manager.onDeath(player.getUniqueId());
            }
        }, null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(final PlayerChangedWorldEvent event) {
        final SyncManager manager = plugin.getSync();
        if (manager != null) {
            manager.onWorldChange(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Autosaves only when a player closes a container themselves. Plugin-initiated closes are
     * skipped, and so are the player's own inventory views (CRAFTING, CREATIVE, PLAYER), so
     * closing a chest saves but closing the player's own inventory does not.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(final InventoryCloseEvent event) {
        final InventoryType type = event.getInventory().getType();
        final SyncManager manager = plugin.getSync();
        if (manager != null && event.getReason() != InventoryCloseEvent.Reason.PLUGIN
                && type != InventoryType.CRAFTING && type != InventoryType.CREATIVE && type != InventoryType.PLAYER) {
            manager.onAutosave(event.getPlayer().getUniqueId());
        }
    }
}
