package alnoria.safesync;

import java.util.UUID;

/**
 * One snapshot row as listed by SnapshotQueries: kind is CURRENT, HISTORY, CONFLICT or LOCAL, server
 * the server that wrote it and createdAt its creation time in epoch ms.
 */
record SnapshotRecord(long id, UUID playerId, String group, String kind, SaveReason reason,
        String server, long createdAt, int size, String state) {
}
