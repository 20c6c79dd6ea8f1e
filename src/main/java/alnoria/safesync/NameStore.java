/*
 * Stores and looks up the last known name for each player id in the safesync_names table, on a
 * connection the caller opens and closes. saveName upserts one row, findUuid maps a name back to
 * an id, and loadNames fetches many names with a single query. Each call closes its own statement
 * and result set.
 */
package alnoria.safesync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Last known player names in safesync_names. The caller owns the connection. */
final class NameStore {

    static void saveName(Connection connection, UUID uuid, String name) throws SQLException {
        // When the insert hits an existing unique key, only the name column is overwritten, so
        // calling this on every join keeps the latest name.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO safesync_names (uuid, name) VALUES (?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name)")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.executeUpdate();
        }
    }

    static UUID findUuid(Connection connection, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT uuid FROM safesync_names WHERE name = ? LIMIT 1")) {
            statement.setString(1, name);
            try (ResultSet result = statement.executeQuery()) {
                // Null when no row has this name. There is no ORDER BY, so if several ids share a
                // name, the id returned is whichever row the database yields first.
                return result.next() ? UUID.fromString(result.getString(1)) : null;
            }
        }
    }

    static Map<UUID, String> loadNames(Connection connection, Collection<UUID> uuids) throws SQLException {
        Map<UUID, String> names = new HashMap<>();
        // SQL does not allow an empty IN list, so for no ids no query is sent and the empty map is
        // returned.
        if (uuids.isEmpty()) {
            return names;
        }
        // One placeholder per id: three ids give IN (?, ?, ?). Ids with no row are simply absent
        // from the returned map.
        try (PreparedStatement statement = connection.prepareStatement("SELECT uuid, name FROM safesync_names WHERE uuid IN ("
                + String.join(", ", Collections.nCopies(uuids.size(), "?")) + ")")) {
            int index = 1;
            for (UUID uuid : uuids) {
                statement.setString(index++, uuid.toString());
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    names.put(UUID.fromString(result.getString(1)), result.getString(2));
                }
            }
        }
        return names;
    }
}
