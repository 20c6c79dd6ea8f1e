/*
 * Parses the sync settings once from a configuration section; validate is then called before the
 * settings are used. fromConfig fills every field, filters the synced categories by edition and
 * reports skipped or unknown keys through the two callbacks. validate returns the first problem it
 * finds as one line of text, and the getters hand back the parsed values.
 */
package alnoria.safesync;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/** The sync settings read from config.yml. */
final class SyncSettings {
    private String serverName;
    private String group;
    private SyncConfig storage;
    private int heartbeatSeconds;
    private int heartbeatStaleSeconds;
    private int lockTimeoutSeconds;
    private int autosaveSeconds;
    private int historyKeepLast;
    private int historyKeepDays;
    /**
     * Only categories switched on under sync and allowed by the edition.
     */
    private Set<DataCategory> syncedTypes;
    private List<String> frozenCommands;

    /**
     * In the free edition a category that is not basic but switched on is handed to fullOnlyField
     * by its key and left out; an unknown key under sync goes to warning.
     */
    static SyncSettings fromConfig(ConfigurationSection config, boolean paidEdition, Consumer<String> fullOnlyField,
            Consumer<String> warning) {
        SyncSettings settings = new SyncSettings();
        settings.serverName = config.getString("server-name", "");
        settings.group = config.getString("group", "");
        // Every key directly under storage.properties is copied as a string, and the map is
        // wrapped so it cannot be changed.
        Map<String, String> properties = new HashMap<>();
        ConfigurationSection extra = config.getConfigurationSection("storage.properties");
        if (extra != null) {
            extra.getKeys(false).forEach(key -> properties.put(key, extra.getString(key)));
        }
        // Missing text settings become empty strings, and validate reports an empty host, database
        // or user.
        settings.storage = new SyncConfig(config.getString("storage.host", ""), config.getInt("storage.port"),
                config.getString("storage.database", ""), config.getString("storage.user", ""),
                config.getString("storage.password", ""), Collections.unmodifiableMap(properties));
        settings.heartbeatSeconds = config.getInt("heartbeat-seconds");
        settings.heartbeatStaleSeconds = config.getInt("heartbeat-stale-seconds");
        settings.lockTimeoutSeconds = config.getInt("lock-timeout-seconds");
        settings.autosaveSeconds = config.getInt("autosave-seconds");
        settings.historyKeepLast = config.getInt("history.keep-last");
        settings.historyKeepDays = config.getInt("history.keep-days");
        settings.syncedTypes = EnumSet.noneOf(DataCategory.class);
        for (DataCategory category : DataCategory.values()) {
            // A category is considered only when its sync.<key> flag reads true.
            if (!config.getBoolean("sync." + category.configKey())) {
                continue;
            }
            // Basic categories are taken in either edition, others only in the paid one. In the
            // free edition, a non-basic category set to true is left out and its full key,
            // sync.<key>, goes to fullOnlyField.
            if (category.isBasic() || paidEdition) {
                settings.syncedTypes.add(category);
            } else {
                fullOnlyField.accept("sync." + category.configKey());
            }
        }
        ConfigurationSection sync = config.getConfigurationSection("sync");
        if (sync != null) {
            // Each key under sync that matches no category's config key, such as a misspelt one,
            // produces one warning and is otherwise ignored.
            sync.getKeys(false).stream()
                    .filter(key -> Arrays.stream(DataCategory.values()).noneMatch(c -> c.configKey().equals(key)))
                    .forEach(key -> warning.accept("Unknown setting sync." + key + " in config.yml, ignored"));
        }
        // List.copyOf makes the list unmodifiable, so callers of getFrozenCommands cannot change
        // it.
        settings.frozenCommands = List.copyOf(config.getStringList("frozen-commands"));
        return settings;
    }

    /** Null when the settings can run, else one line naming the first bad key. */
    String validate() {
        // The checks run in this order and stop at the first failure, so a config with several
        // problems reports one problem at a time.
        if (serverName.isBlank()) return "server-name is empty";
        if (group.isBlank()) return "group is empty";
        if (storage.host().isBlank()) return "storage.host is empty";
        if (storage.port() < 1) return "storage.port must be at least 1";
        if (storage.database().isBlank()) return "storage.database is empty";
        if (storage.user().isBlank()) return "storage.user is empty";
        if (heartbeatSeconds < 1) return "heartbeat-seconds must be at least 1";
        // Sessions freeze after half the stale time without a heartbeat, so a heartbeat must
        // come well within that half.
        if (heartbeatStaleSeconds <= 2 * heartbeatSeconds) {
            return "heartbeat-stale-seconds must be more than twice heartbeat-seconds";
        }
        if (lockTimeoutSeconds < 1) return "lock-timeout-seconds must be at least 1";
        if (autosaveSeconds < 1) return "autosave-seconds must be at least 1";
        // The password, history limits and frozen commands are not checked here, so an empty
        // password passes.
        return null;
    }

    String getServerName() {
        return serverName;
    }

    String getGroup() {
        return group;
    }

    SyncConfig getStorage() {
        return storage;
    }

    int getHeartbeatSeconds() {
        return heartbeatSeconds;
    }

    int getHeartbeatStaleSeconds() {
        return heartbeatStaleSeconds;
    }

    int getLockTimeoutSeconds() {
        return lockTimeoutSeconds;
    }

    int getAutosaveSeconds() {
        return autosaveSeconds;
    }

    int getHistoryKeepLast() {
        return historyKeepLast;
    }

    int getHistoryKeepDays() {
        return historyKeepDays;
    }

    Set<DataCategory> getSyncedTypes() {
        return syncedTypes;
    }

    List<String> getFrozenCommands() {
        return frozenCommands;
    }
}
