/*
 * Serves the bridge on a Bukkit server. Each call looks the player up by id and acts through that
 * live Player, the frozen-player listener or the category codecs. The codec table and the synced
 * category set come from suppliers that are read on every call. A reload therefore takes effect on
 * the next collect or restore without rebuilding this object.
 */
package alnoria.safesync;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** The server side of SyncManager: freezes, reads and writes online players. */
final class PlayerStateManager implements PlayerDataBridge {
    private final SafeSync plugin;
    private final FrozenPlayerListener frozen;
    private final Supplier<PluginState> settings;
    private final Supplier<SyncSettings> config;

    PlayerStateManager(SafeSync plugin, FrozenPlayerListener frozen, Supplier<PluginState> settings,
            Supplier<SyncSettings> config) {
        this.plugin = plugin;
        this.frozen = frozen;
        this.settings = settings;
        this.config = config;
    }

    private Player player(UUID playerId) {
        return Bukkit.getPlayer(playerId);
    }

    @Override
    public void lockPlayer(UUID playerId) {
        frozen.freeze(playerId);
    }

    @Override
    public void unlockPlayer(UUID playerId) {
        frozen.unfreeze(playerId);
    }

    @Override
    public Map<DataCategory, byte[]> collectData(UUID playerId, Set<DataCategory> kinds) {
        Player player = player(playerId);
        Map<DataCategory, byte[]> data = new EnumMap<>(DataCategory.class);
        // One entry per requested category, each encoded by that category's codec from the current
        // plugin state.
        for (DataCategory kind : kinds) {
            data.put(kind, settings.get().serializers.get(kind).encode(player));
        }
        return data;
    }

    @Override
    public void restore(UUID playerId, PlayerSnapshot snapshot) {
        Player player = player(playerId);
        Map<DataCategory, DataCodec> serializers = settings.get().serializers;
        // Categories switched off in the current config, or with no codec, are skipped and keep
        // the player's present value. For example, a category that was synced when the snapshot
        // was saved but is now off changes nothing.
        snapshot.getContents().forEach((kind, data) -> {
            if (config.get().getSyncedTypes().contains(kind) && serializers.containsKey(kind)) {
                serializers.get(kind).decode(player, data);
            }
        });
    }

    @Override
    public void kickPlayer(UUID playerId, String messageKey) {
        Player player = player(playerId);
        // An offline player is not kicked and no error is raised. The message is built for that
        // player through Messages.component.
        if (player != null) {
            player.kick(Messages.component(player, messageKey));
        }
    }

    @Override
    public void runForPlayer(UUID playerId, Runnable task) {
        Player player = player(playerId);
        // When the player is offline, the task is dropped rather than queued.
        if (player != null) {
            FloodgateBridge.runForPlayer(plugin, player, task);
        }
    }

    @Override
    public boolean isOnline(UUID playerId) {
        return player(playerId) != null;
    }

    @Override
    public boolean isDead(UUID playerId) {
        Player player = player(playerId);
        return player != null && player.isDead();
    }

    @Override
    public int getDataVersion() {
        // Taken from the running server, so it is the data version this server writes.
        return plugin.getServer().getUnsafe().getDataVersion();
    }

    @Override
    public void prepareForCapture(UUID playerId) {
        Player player = player(playerId);
        if (player != null) {
            player.closeInventory();
        }
    }

    @Override
    public String getBedrockXuid(UUID playerId) {
        return FloodgateBridge.getBedrockXuid(playerId);
    }
}
