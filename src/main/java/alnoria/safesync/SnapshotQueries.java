/*
 * Holds the JDBC statements for the safesync_snapshots and safesync_seen tables, each taking a
 * connection supplied by the caller. Snapshots are encoded through SnapshotCodec and capped in
 * size before insertion. Reads either join from a player's current snapshot_id or select by id,
 * kind and state. Both listing queries share readSnapshotRows, and pruneHistory builds on
 * listHistory to decide which HISTORY rows to delete.
 */
package alnoria.safesync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Snapshot rows and per-server seen markers. */
final class SnapshotQueries {
    /**
     * Returns the AUTO_INCREMENT id of the new row, read back through RETURN_GENERATED_KEYS. The
     * size column records the encoded byte length, and cause stores the SaveReason constant name.
     */
    static long insertSnapshot(Connection connection, PlayerSnapshot snapshot, String kind,
            String state, byte[] data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO safesync_snapshots (uuid, grp, version, kind, cause, server, created,"
                        + " data_version, size, data, state) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, snapshot.getPlayerId().toString());
            statement.setString(2, snapshot.getGroup());
            statement.setLong(3, snapshot.getVersion());
            statement.setString(4, kind);
            statement.setString(5, snapshot.getReason().name());
            statement.setString(6, snapshot.getServer());
            statement.setLong(7, snapshot.getCreatedAt());
            statement.setInt(8, snapshot.getDataVersion());
            statement.setInt(9, data.length);
            statement.setBytes(10, data);
            statement.setString(11, state);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /**
     * The inner join returns null when there is no player row, when its snapshot_id is null, or
     * when that id has no snapshot row.
     */
    static PlayerSnapshot loadPlayerSnapshot(Connection connection, UUID uuid, String group)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT s.data FROM safesync_players p JOIN safesync_snapshots s ON s.id ="
                        + " p.snapshot_id WHERE p.uuid = ? AND p.grp = ?")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, group);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? SnapshotCodec.decode(result.getBytes(1)) : null;
            }
        }
    }

    static PlayerSnapshot loadSnapshot(Connection connection, long id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT data FROM safesync_snapshots WHERE id = ?")) {
            statement.setLong(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? SnapshotCodec.decode(result.getBytes(1)) : null;
            }
        }
    }

    /**
     * Conflict and local snapshots both start in state OPEN, which is what listOpenSnapshots picks
     * up.
     */
    static long saveConflictSnapshot(Connection connection, PlayerSnapshot snapshot)
            throws SQLException {
        return insertSnapshot(connection, snapshot, "CONFLICT", "OPEN",
                serializeSnapshot(snapshot));
    }

    static long saveLocalSnapshot(Connection connection, PlayerSnapshot snapshot)
            throws SQLException {
        return insertSnapshot(connection, snapshot, "LOCAL", "OPEN", serializeSnapshot(snapshot));
    }

    private static byte[] serializeSnapshot(PlayerSnapshot snapshot) {
        byte[] data = SnapshotCodec.encode(snapshot);
        // 8388608 bytes is 8 × 1024 × 1024, below MySQL's MEDIUMBLOB capacity. The check runs
        // before any SQL, so an oversized snapshot writes nothing.
        if (data.length > 8388608) {
            throw new SnapshotTooLargeException(data.length);
        }
        return data;
    }

    /**
     * Oldest first, with ties on created broken by id, so rows inserted in the same millisecond
     * keep their insert order.
     */
    static List<SnapshotRecord> listOpenSnapshots(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, uuid, grp, kind, cause, server, created, size, state FROM"
                        + " safesync_snapshots WHERE kind IN ('CONFLICT', 'LOCAL') AND state ="
                        + " 'OPEN' ORDER BY created, id")) {
            return readSnapshotRows(statement);
        }
    }

    static void setSnapshotState(Connection connection, long snapshotId, String state)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE safesync_snapshots SET state = ? WHERE id = ?")) {
            statement.setString(1, state);
            statement.setLong(2, snapshotId);
            statement.executeUpdate();
        }
    }

    /**
     * Newest first. pruneHistory depends on this order to decide which entries fall in the newest
     * maxCount and which is the first seen on each day.
     */
    static List<SnapshotRecord> listHistory(Connection connection, UUID uuid, String group)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, uuid, grp, kind, cause, server, created, size, state FROM"
                        + " safesync_snapshots WHERE uuid = ? AND grp = ? AND kind IN ('CURRENT',"
                        + " 'HISTORY') ORDER BY created DESC, id DESC")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, group);
            return readSnapshotRows(statement);
        }
    }

    /** Keep history within the configured count and time limits. Returns the number of rows deleted. */
    static int pruneHistory(Connection connection, UUID uuid, String group, int maxCount,
            int maxDays, long now) throws SQLException {
        // Days are UTC buckets of 86,400,000 ms from the epoch. Because && binds tighter than ||,
        // keptDays.add runs in the keep test only for entries inside the time window. Example with
        // maxCount 2 and maxDays 3, newest first: A and B from today are kept by index. C from
        // yesterday is the first entry of its day, so it is kept. D, also from yesterday, is
        // pruned because its day is already taken. E, from five days ago, is outside the window
        // and pruned.
        List<SnapshotRecord> history = listHistory(connection, uuid, group);
        Set<Long> keptDays = new HashSet<>();
        List<Long> prune = new ArrayList<>();
        for (int index = 0; index < history.size(); index++) {
            SnapshotRecord record = history.get(index);
            long day = Math.floorDiv(record.createdAt(), 86_400_000L);
            // Beyond the newest maxCount entries, keep at most one recent entry per day.
            boolean keep = record.kind().equals("CURRENT")
                    || index < maxCount
                    || record.createdAt() >= now - maxDays * 86_400_000L
                    && keptDays.add(day);
            // Days claimed by count-kept or CURRENT entries are recorded even though those entries
            // bypass the window test. Older entries from the same day are then pruned.
            if (index < maxCount || record.kind().equals("CURRENT")) {
                keptDays.add(day);
            }
            if (!keep) {
                prune.add(record.id());
            }
        }
        // CURRENT rows never enter the prune list, and the kind filter also keeps them from being
        // deleted by id.
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM safesync_snapshots WHERE id = ? AND kind = 'HISTORY'")) {
            for (long id : prune) {
                statement.setLong(1, id);
                statement.addBatch();
            }
            statement.executeBatch();
        }
        return prune.size();
    }

    static boolean hasSeenServer(Connection connection, UUID uuid, String group, String server)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM safesync_seen WHERE uuid = ? AND grp = ? AND server = ?")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, group);
            statement.setString(3, server);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * INSERT IGNORE against the (uuid, grp, server) primary key makes a repeated mark a no-op
     * instead of an error.
     */
    static void markSeenServer(Connection connection, UUID uuid, String group, String server)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT IGNORE INTO safesync_seen (uuid, grp, server) VALUES (?, ?, ?)")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, group);
            statement.setString(3, server);
            statement.executeUpdate();
        }
    }

    /**
     * Column order must match both SELECT lists. An unknown cause string makes
     * SaveReason.valueOf throw, and a malformed uuid makes UUID.fromString throw.
     */
    private static List<SnapshotRecord> readSnapshotRows(PreparedStatement statement)
            throws SQLException {
        List<SnapshotRecord> rows = new ArrayList<>();
        try (ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                rows.add(new SnapshotRecord(result.getLong(1),
                        UUID.fromString(result.getString(2)), result.getString(3),
                        result.getString(4), SaveReason.valueOf(result.getString(5)),
                        result.getString(6), result.getLong(7), result.getInt(8),
                        result.getString(9)));
            }
        }
        return rows;
    }
}
