package alnoria.safesync;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * One saved state of a player in a group: the server that wrote it, its creation time in epoch ms,
 * the Minecraft data version and whether the player was dead when it was taken.
 */
final class PlayerSnapshot {
    private final UUID playerId;
    private final String group;
    private final long version;
    private final SaveReason reason;
    private final String server;
    private final long createdMillis;
    private final int dataVersion;
    private final boolean dead;
    private final Map<DataCategory, byte[]> contents;

    PlayerSnapshot(UUID playerId, String group, long version, SaveReason reason, String server,
            long createdMillis, int dataVersion, boolean dead, Map<DataCategory, byte[]> contents) {
        this.playerId = playerId;
        this.group = group;
        this.version = version;
        this.reason = reason;
        this.server = server;
        this.createdMillis = createdMillis;
        this.dataVersion = dataVersion;
        this.dead = dead;
        Map<DataCategory, byte[]> copy = new EnumMap<>(DataCategory.class);
        copy.putAll(contents);
        this.contents = Collections.unmodifiableMap(copy);
    }

    UUID getPlayerId() {
        return playerId;
    }

    String getGroup() {
        return group;
    }

    long getVersion() {
        return version;
    }

    SaveReason getReason() {
        return reason;
    }

    String getServer() {
        return server;
    }

    long getCreatedAt() {
        return createdMillis;
    }

    int getDataVersion() {
        return dataVersion;
    }

    boolean isDead() {
        return dead;
    }

    Map<DataCategory, byte[]> getContents() {
        return contents;
    }

    /** This snapshot's contents with data's categories laid over them, as a new version. */
    PlayerSnapshot withChanges(Map<DataCategory, byte[]> data, long newVersion, SaveReason newReason,
            String newServer, long newCreatedMillis, int newDataVersion, boolean newDead) {
        Map<DataCategory, byte[]> merged = new EnumMap<>(DataCategory.class);
        merged.putAll(contents);
        merged.putAll(data);
        return new PlayerSnapshot(playerId, group, newVersion, newReason, newServer, newCreatedMillis,
                newDataVersion, newDead, merged);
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
