package alnoria.safesync;

import java.util.UUID;

/**
 * One snapshot row as listed by SnapshotQueries. The component names are the ones the callers
 * read: playerName holds the group, serverName the kind (CURRENT, HISTORY, CONFLICT, LOCAL),
 * source the cause, worldName the server that wrote it and updatedAt its creation time in epoch ms.
 */
record SnapshotRecord(long id, UUID playerId, String playerName, String serverName, SaveReason source,
        String worldName, long updatedAt, int size, String state) {
}
