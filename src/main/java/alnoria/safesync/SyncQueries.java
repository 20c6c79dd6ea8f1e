package alnoria.safesync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Server registration, heartbeat and player-ownership statements. All heartbeats are epoch
 * milliseconds taken from the database clock, so ages never depend on a server's local clock.
 */
final class SyncQueries {
    /**
     * NAME_IN_USE means another live instance holds the name. GROUP_FULL means the group already
     * has softLimit other live servers.
     */
    enum RegisterOutcome { OK, NAME_IN_USE, GROUP_FULL }

    /**
     * Registers or refreshes this server.
     *
     * The sequence is one transaction: read the database time, then the current holder of
     * the name under a row lock. The name is refused while another instance holds it with a
     * heartbeat inside the stale cutoff, and the group is refused once softLimit other live
     * servers are in it (a negative limit skips that check). Otherwise the row is written
     * with a fresh heartbeat.
     */
    static RegisterOutcome registerServer(Connection c, String name, String instance,
                                          String group, String edition, int version,
                                          int softLimit, long staleMillis) throws SQLException {
        return runInTransaction(c, () -> {
            // The stale cutoff is measured against this database time. The row written below takes
            // its heartbeat from NOW(3) in the same statement.
            long now = DatabaseManager.fetchDatabaseTime(c);

            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT instance, heartbeat FROM safesync_servers WHERE name = ? FOR UPDATE")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String holder = rs.getString(1);
                        // A row held by this same instance is always refreshed. An expired row
                        // (heartbeat 0) is always stale for any positive staleMillis, so its name
                        // can be taken at once.
                        if (!holder.equals(instance) && rs.getLong(2) >= now - staleMillis) return RegisterOutcome.NAME_IN_USE;
                    }
                }
            }

            if (softLimit >= 0) {
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT COUNT(*) FROM safesync_servers WHERE grp = ? AND name <> ? AND heartbeat >= ?")) {
                    ps.setString(1, group);
                    ps.setString(2, name);
                    ps.setLong(3, now - staleMillis);
                    try (ResultSet rs = ps.executeQuery()) {
                        // COUNT(*) always yields exactly one row.
                        rs.next();
                        if (rs.getInt(1) >= softLimit) return RegisterOutcome.GROUP_FULL;
                    }
                }
            }

            // Inserts a new row, or overwrites every column of the existing one, including taking
            // it over from a stale instance.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO safesync_servers (name, instance, grp, edition, data_version, heartbeat) " +
                    "VALUES (?, ?, ?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000)) " +
                    "ON DUPLICATE KEY UPDATE instance = VALUES(instance), grp = VALUES(grp), " +
                    "edition = VALUES(edition), data_version = VALUES(data_version), " +
                    "heartbeat = VALUES(heartbeat)")) {
                ps.setString(1, name);
                ps.setString(2, instance);
                ps.setString(3, group);
                ps.setString(4, edition);
                ps.setInt(5, version);
                ps.executeUpdate();
            }
            return RegisterOutcome.OK;
        });
    }

    /**
     * heartbeatAge is in milliseconds on the database clock. An expired row shows roughly the
     * whole epoch in milliseconds.
     */
    record ServerRecord(String name, String group, String edition, int version, long heartbeatAge) {}

    static List<ServerRecord> listServers(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT name, grp, edition, data_version, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) - heartbeat " +
                "FROM safesync_servers ORDER BY grp, name");
             ResultSet rs = ps.executeQuery()) {
            List<ServerRecord> out = new ArrayList<>();
            while (rs.next()) out.add(new ServerRecord(rs.getString(1), rs.getString(2),
                    rs.getString(3), rs.getInt(4), rs.getLong(5)));
            return out;
        }
    }

    record PlayerRecord(UUID uuid, String owner, long version) {}

    /**
     * Only rows with an owner are listed. A uuid column that does not parse throws
     * IllegalArgumentException from UUID.fromString.
     */
    static List<PlayerRecord> listPlayers(Connection c, String group) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, owner, version FROM safesync_players " +
                "WHERE grp = ? AND owner IS NOT NULL ORDER BY owner, uuid")) {
            ps.setString(1, group);
            try (ResultSet rs = ps.executeQuery()) {
                List<PlayerRecord> out = new ArrayList<>();
                while (rs.next()) out.add(new PlayerRecord(UUID.fromString(rs.getString(1)), rs.getString(2),
                        rs.getLong(3)));
                return out;
            }
        }
    }

    /** The current owner string of the player's row in the group, or null when the player has
     *  no row there or the row has no owner. */
    static String findOwner(Connection c, UUID uuid, String group) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT owner FROM safesync_players WHERE uuid = ? AND grp = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, group);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Marks one's own server offline by zeroing its heartbeat, provided the row still
     * belongs to this instance. Reassigns nothing: the owned players stay owned.
     */
    static boolean expireServer(Connection c, String name, String instance) throws SQLException {
        // Matching on instance keeps this from expiring a row that another instance has since
        // taken over. The result is false in that case.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE safesync_servers SET heartbeat = 0 WHERE name = ? AND instance = ?")) {
            ps.setString(1, name);
            ps.setString(2, instance);
            return ps.executeUpdate() == 1;
        }
    }

    /** Refreshes the heartbeat if this instance still owns the row.
     *  False when the row is gone or taken over by another instance. */
    static boolean refreshHeartbeat(Connection c, String name, String instance) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE safesync_servers SET heartbeat = ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) " +
                "WHERE name = ? AND instance = ?")) {
            ps.setString(1, name);
            ps.setString(2, instance);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * TAKEN_FROM_STALE means the previous owner's heartbeat was at least the cutoff old. HELD
     * leaves the row untouched.
     */
    enum ClaimOutcome { TAKEN, TAKEN_FROM_STALE, NEW_PLAYER, HELD }

    /**
     * ownerHeartbeatAge is only meaningful for HELD, and is 0 when the holder is a '#' owner. The
     * other outcomes report self as owner with age 0.
     */
    record ClaimResult(ClaimOutcome outcome, long version, Long snapshotId,
                       String owner, long ownerHeartbeatAge) {}

    /** A database step run by {@link #runInTransaction}. */
    interface SqlCall<T> { T run() throws SQLException; }

    /**
     * Claims the player for this server, or reports who holds them.
     *
     * A player without a row gets one owned by this server. Otherwise, in one transaction
     * under the row lock, the row is taken when it has no owner, is already ours or is
     * '#linked', or when its owning server's heartbeat is at least staleMillis old. A row held
     * by a live server or by another '#' owner is reported as HELD with that owner.
     */
    static ClaimResult claimPlayer(Connection conn, UUID uuid, String group, String self,
                                   long staleMillis) throws SQLException {
        // This runs outside the transaction. INSERT IGNORE reports 1 only when no row existed, so
        // a player seen for the first time is claimed without taking a lock.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT IGNORE INTO safesync_players (uuid, grp, owner, version, snapshot_id) " +
                "VALUES (?, ?, ?, 0, NULL)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, group);
            ps.setString(3, self);
            if (ps.executeUpdate() == 1) {
                return new ClaimResult(ClaimOutcome.NEW_PLAYER, 0, null, self, 0);
            }
        }

        return runInTransaction(conn, () -> {
            String owner;
            long version;
            Long snapshotId;

            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT owner, version, snapshot_id FROM safesync_players " +
                    "WHERE uuid = ? AND grp = ? FOR UPDATE")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, group);
                try (ResultSet rs = ps.executeQuery()) {
                    // A row is assumed to exist here, because the insert above was ignored for an
                    // existing key.
                    rs.next();
                    owner = rs.getString(1);
                    version = rs.getLong(2);
                    long raw = rs.getLong(3);
                    // getLong returns 0 for SQL NULL, so wasNull is what separates "no snapshot"
                    // from id 0.
                    snapshotId = rs.wasNull() ? null : raw;
                }
            }

            boolean available = owner == null || owner.equals(self) || owner.equals("#linked");
            long observedAge = 0;
            // '#' owners have no server row, so their age is never looked up. They can never be
            // stale and always come back as HELD.
            if (!available && !owner.startsWith("#")) {
                observedAge = heartbeatAgeOf(conn, owner);
            }
            ClaimOutcome outcome;
            if (available) {
                outcome = ClaimOutcome.TAKEN;
            } else {
                // A missing server row reads as Long.MAX_VALUE, so an owner whose server row is
                // gone is always taken over.
                boolean stale = !owner.startsWith("#") && observedAge >= staleMillis;
                if (!stale) return new ClaimResult(ClaimOutcome.HELD, version, snapshotId, owner, observedAge);
                outcome = ClaimOutcome.TAKEN_FROM_STALE;
            }

            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE safesync_players SET owner = ? WHERE uuid = ? AND grp = ?")) {
                ps.setString(1, self);
                ps.setString(2, uuid.toString());
                ps.setString(3, group);
                ps.executeUpdate();
            }
            // Only a genuinely claimed row with no snapshot behind it starts a new player; a
            // stale takeover keeps its tag.
            return new ClaimResult(snapshotId == null && outcome == ClaimOutcome.TAKEN
                    ? ClaimOutcome.NEW_PLAYER : outcome, version, snapshotId, self, 0);
        });
    }

    /** Current heartbeat age of a server, read from the database clock inside a claim; a
     *  server with no row reads as maximally old. */
    private static long heartbeatAgeOf(Connection conn, String server) throws SQLException {
        // The age is computed inside the query so it uses the same database clock as the
        // heartbeats.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) - heartbeat " +
                "FROM safesync_servers WHERE name = ?")) {
            ps.setString(1, server);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : Long.MAX_VALUE;
            }
        }
    }

    /**
     * Commits a snapshot as the player's new current save.
     *
     * The player row is locked and matched on uuid, group, owner and version together; when
     * no row matches, the result is false and nothing is written. Otherwise the snapshot is
     * inserted as the current one and the row points at it, with its owner cleared when
     * releaseOwner is set.
     */
    static boolean savePlayerData(Connection c, PlayerSnapshot snapshot, long expectedVersion,
                                         String expectedOwner, boolean releaseOwner,
                                         boolean keepHistory) throws SQLException {
        // Reject snapshots whose encoding is larger than 8 MiB.
        byte[] encoded = SnapshotCodec.encode(snapshot);
        // 8388608 bytes is 8 × 1024 × 1024. Encoding and this check run before any transaction, so
        // an oversized snapshot throws without locking or writing anything.
        if (encoded.length > 8388608) {
            throw new SnapshotTooLargeException(encoded.length);
        }
        // Only quit saves cross the pause points.
        boolean quitSave = snapshot.getReason() == SaveReason.QUIT;
        if (quitSave) PausePoint.pauseAt("encoded");
        boolean committed = runInTransaction(c, () -> {
            Long supersededId;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT snapshot_id FROM safesync_players " +
                    "WHERE uuid = ? AND grp = ? AND owner = ? AND version = ? FOR UPDATE")) {
                ps.setString(1, snapshot.getPlayerId().toString());
                ps.setString(2, snapshot.getGroup());
                ps.setString(3, expectedOwner);
                ps.setLong(4, expectedVersion);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return false;
                    long raw = rs.getLong(1);
                    supersededId = rs.wasNull() ? null : raw;
                }
            }
            long insertedId = SnapshotQueries.insertSnapshot(c, snapshot,
                    "CURRENT", null, encoded);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE safesync_players SET version = ?, snapshot_id = ?, owner = " +
                    (releaseOwner ? "NULL" : "owner") + " WHERE uuid = ? AND grp = ?")) {
                ps.setLong(1, snapshot.getVersion());
                ps.setLong(2, insertedId);
                ps.setString(3, snapshot.getPlayerId().toString());
                ps.setString(4, snapshot.getGroup());
                ps.executeUpdate();
            }

            // The displaced current snapshot becomes history when keepHistory is set or the
            // player already has history in this group; otherwise it is deleted.
            if (supersededId != null) {
                boolean keep = keepHistory || hasHistory(c, snapshot);
                try (PreparedStatement ps = c.prepareStatement(keep
                        ? "UPDATE safesync_snapshots SET kind = 'HISTORY' WHERE id = ?"
                        : "DELETE FROM safesync_snapshots WHERE id = ?")) {
                    ps.setLong(1, supersededId);
                    ps.executeUpdate();
                }
            }
            // This runs before commit, so a quit save paused here still holds the row lock.
            if (quitSave) PausePoint.pauseAt("committed");
            return true;
        });
        // This runs only after a successful commit, and not for a rejected save.
        if (committed && quitSave) PausePoint.pauseAt("released");
        return committed;
    }

    private static boolean hasHistory(Connection c, PlayerSnapshot snapshot) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM safesync_snapshots WHERE uuid = ? AND grp = ? "
                + "AND kind = 'HISTORY' LIMIT 1")) {
            ps.setString(1, snapshot.getPlayerId().toString());
            ps.setString(2, snapshot.getGroup());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Clears a player row's owner, provided the row is still owned by the given owner. */
    static void releasePlayer(Connection c, UUID uuid, String group, String owner) throws SQLException {
        // The owner condition means a late release from a server that has lost the player cannot
        // clear the new owner's claim.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE safesync_players SET owner = NULL WHERE uuid = ? AND grp = ? AND owner = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, group);
            ps.setString(3, owner);
            ps.executeUpdate();
        }
    }

    /** Releases every player owned by the given server. Returns the number of rows released. */
    static int releaseOwnedBy(Connection c, String server) throws SQLException {
        // This releases the server's players in every group, with no version or heartbeat check.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE safesync_players SET owner = NULL WHERE owner = ?")) {
            ps.setString(1, server);
            return ps.executeUpdate();
        }
    }

    /** Clears the player's owner unless the row is unowned or '#linked'. Returns whether a
     *  row was released. */
    static boolean releaseIfOwned(Connection c, UUID uuid, String group) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE safesync_players SET owner = NULL WHERE uuid = ? AND grp = ? "
                        + "AND owner IS NOT NULL AND owner <> '#linked'")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, group);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Runs call in its own transaction, or in the caller's when auto-commit is already off.
     */
    static <T> T runInTransaction(Connection conn, SqlCall<T> call) throws SQLException {
        boolean savedAutoCommit = conn.getAutoCommit();
        // The outer caller owns commit and rollback. A nested failure just propagates.
        if (!savedAutoCommit) return call.run(); // already inside an explicit transaction

        conn.setAutoCommit(false);
        try {
            T result = call.run();
            conn.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            conn.rollback();
            throw e;
        } finally {
            // Restores auto-commit even when commit or rollback throws.
            conn.setAutoCommit(savedAutoCommit);
        }
    }

}
