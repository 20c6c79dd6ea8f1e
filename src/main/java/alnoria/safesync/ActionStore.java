/*
 * Persists queued snapshot-apply actions in the safesync_actions table through a connection the
 * caller supplies. insertAction adds a row for a player, group and snapshot. listActions reads a
 * group's rows back in id order. removeAction deletes one row and sets its snapshot to APPLIED as
 * one transactional step. None of the methods closes the connection.
 */
package alnoria.safesync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ActionStore {

    record ActionRow(long id, UUID playerId, long snapshotId) {
    }

    /**
     * Returns the generated id of the new row. The created column is filled by the database as
     * epoch milliseconds, so the caller's clock plays no part.
     */
    static long insertAction(Connection connection, UUID playerId, String group, long snapshotId) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO safesync_actions (uuid, grp, snapshot_id, created) VALUES (?, ?, ?, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))",
                Statement.RETURN_GENERATED_KEYS)) {
            insert.setString(1, playerId.toString());
            insert.setString(2, group);
            insert.setLong(3, snapshotId);
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /**
     * Rows come back ordered by their generated id. A group with no queued actions yields an empty
     * list.
     */
    static List<ActionRow> listActions(Connection connection, String group) throws SQLException {
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT id, uuid, snapshot_id FROM safesync_actions WHERE grp = ? ORDER BY id")) {
            select.setString(1, group);
            try (ResultSet rows = select.executeQuery()) {
                List<ActionRow> actions = new ArrayList<>();
                while (rows.next()) {
                    actions.add(new ActionRow(rows.getLong(1),
                            UUID.fromString(rows.getString(2)), rows.getLong(3)));
                }
                return actions;
            }
        }
    }

    /**
     * The delete and the state change both run inside SyncQueries.runInTransaction on the same
     * connection, so they share one transaction.
     */
    static void removeAction(Connection connection, long actionId, long snapshotId) throws SQLException {
        SyncQueries.runInTransaction(connection, () -> {
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM safesync_actions WHERE id = ?")) {
                delete.setLong(1, actionId);
                delete.executeUpdate();
            }
            SnapshotQueries.setSnapshotState(connection, snapshotId, "APPLIED");
            return null;
        });
    }
}
