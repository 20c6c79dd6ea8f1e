package alnoria.safesync;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * One saved state of a player in a group. The accessor names are the ones the callers use:
 * getPlayerName is the group, getCreatedAt the version, getSource the cause, getWorldName the server
 * that wrote it, getUpdatedAt its creation time in epoch ms and getRevision the Minecraft data version.
 */
final class PlayerSnapshot {
    private final UUID playerId;
    private final String group;
    private final long version;
    private final SaveReason reason;
    private final String server;
    private final long createdMillis;
    private final int dataVersion;
    private final boolean graceful;
    private final Map<DataCategory, byte[]> contents;

    PlayerSnapshot(UUID playerId, String group, long version, SaveReason reason, String server,
            long createdMillis, int dataVersion, boolean graceful, Map<DataCategory, byte[]> contents) {
        this.playerId = playerId;
        this.group = group;
        this.version = version;
        this.reason = reason;
        this.server = server;
        this.createdMillis = createdMillis;
        this.dataVersion = dataVersion;
        this.graceful = graceful;
        Map<DataCategory, byte[]> copy = new EnumMap<>(DataCategory.class);
        copy.putAll(contents);
        this.contents = Collections.unmodifiableMap(copy);
    }

    UUID getPlayerId() {
        return playerId;
    }

    String getPlayerName() {
        return group;
    }

    long getCreatedAt() {
        return version;
    }

    SaveReason getSource() {
        return reason;
    }

    String getWorldName() {
        return server;
    }

    long getUpdatedAt() {
        return createdMillis;
    }

    int getRevision() {
        return dataVersion;
    }

    boolean isGraceful() {
        return graceful;
    }

    Map<DataCategory, byte[]> getContents() {
        return contents;
    }

    /** This snapshot's contents with data's categories laid over them, as a new version. */
    PlayerSnapshot withChanges(Map<DataCategory, byte[]> data, long newVersion, SaveReason newReason,
            String newServer, long newCreatedMillis, int newDataVersion, boolean newGraceful) {
        Map<DataCategory, byte[]> merged = new EnumMap<>(DataCategory.class);
        merged.putAll(contents);
        merged.putAll(data);
        return new PlayerSnapshot(playerId, group, newVersion, newReason, newServer, newCreatedMillis,
                newDataVersion, newGraceful, merged);
    }

    /** True when inventory, ender chest and experience hold nothing; health and hunger don't count. */
    boolean isBlank() {
        for (DataCategory category : new DataCategory[] {DataCategory.INVENTORY, DataCategory.ENDER_CHEST,
                DataCategory.EXPERIENCE}) {
            byte[] data = contents.get(category);
            if (data != null && data.length > 0) {
                return false;
            }
        }
        return true;
    }
}
