/*
 * Tests of storage rules against the test database with no running server. They check how
 * claimPlayer reports a player's owner, which saves savePlayerData refuses, and the 8 MiB size
 * limit. They also check SnapshotCodec round trips, journal order in SnapshotStore across
 * restarts, and which errors SyncManager counts as permanent. The helpers at the end build the
 * claims, snapshots and strings these checks compare.
 */
package alnoria.safesync;

import static alnoria.safesync.SyncQueries.ClaimOutcome.HELD;
import static alnoria.safesync.SyncQueries.ClaimOutcome.NEW_PLAYER;
import static alnoria.safesync.SyncQueries.ClaimOutcome.TAKEN;
import static alnoria.safesync.SyncQueries.ClaimOutcome.TAKEN_FROM_STALE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** Rules under jobs 3, 5 and 6: claims, refused saves, size limit, snapshot bytes, journal, failure kinds. */
class StorageRulesTest extends ServerHarness {
    private static final UUID ALICE = UUID.randomUUID(), BOB = UUID.randomUUID();

    @Test
    void claimOutcomes() throws Exception {
        try (Connection c = connect()) {
            DatabaseManager.createSchema(c);
            // The first claim creates Alice's row owned by a, reported as a new player because no
            // snapshot is attached yet.
            assertEquals(NEW_PLAYER + " a", claim(c, "a"));
            sql("UPDATE safesync_players SET snapshot_id = 5");
            // With a snapshot id set, the same claim by a reports TAKEN.
            assertEquals(TAKEN + " a", claim(c, "a"));
            // Registering server a makes it live, so b's claim finds Alice HELD by a.
            SyncQueries.registerServer(c, "a", "i", "g", "free", 1, -1, 3000);
            assertEquals(HELD + " a", claim(c, "b"));
            // Aging the heartbeat by 3000 ms reaches the 3000 ms passed to claimPlayer, so b takes
            // Alice from a stale server.
            sql("UPDATE safesync_servers SET heartbeat = heartbeat - 3000");
            assertEquals(TAKEN_FROM_STALE + " b", claim(c, "b"));
            sql("UPDATE safesync_players SET owner = NULL");
            assertEquals(TAKEN + " a", claim(c, "a"));
            // The owner '#linked' is taken like a free row, while '#other' stays held, though no
            // server of either name is registered.
            sql("UPDATE safesync_players SET owner = '#linked'");
            assertEquals(TAKEN + " b", claim(c, "b"));
            sql("UPDATE safesync_players SET owner = '#other'");
            assertEquals(HELD + " #other", claim(c, "b"));
        }
    }

    @Test
    void savesOfAWrongVersionOrOwnerOrOverEightMegabytesWriteNothing() throws Exception {
        try (Connection c = connect()) {
            DatabaseManager.createSchema(c);
            claim(c, "a");
            // After the claim the row is at version 0, so a save expecting version 1 is refused,
            // and one from b is refused because a owns the row.
            assertFalse(SyncQueries.savePlayerData(c, snapshot(ALICE, 2, new byte[1]), 1, "a", false, false));
            assertFalse(SyncQueries.savePlayerData(c, snapshot(ALICE, 1, new byte[1]), 0, "b", false, false));
            // 8 << 20 is 8,388,608 bytes; both a normal and a conflict save throw for it instead
            // of returning false.
            PlayerSnapshot large = snapshot(ALICE, 1, new byte[8 << 20]);
            assertThrows(SnapshotTooLargeException.class,
                    () -> SyncQueries.savePlayerData(c, large, 0, "a", false, false));
            assertThrows(SnapshotTooLargeException.class, () -> SnapshotQueries.saveConflictSnapshot(c, large));
            // LEFT JOIN ON TRUE gives one row with the player's version and the count of all
            // snapshots, showing the refusals wrote nothing.
            assertEquals("0 0", value("SELECT CONCAT(MAX(p.version), ' ', COUNT(s.id)) FROM safesync_players p"
                    + " LEFT JOIN safesync_snapshots s ON TRUE"));
            assertTrue(SyncQueries.savePlayerData(c, snapshot(ALICE, 1, new byte[1]), 0, "a", false, false));
        }
    }

    @Test
    void snapshotBytesRoundTripAndForeignBytesThrow() {
        Map<DataCategory, byte[]> contents = new EnumMap<>(DataCategory.class);
        for (DataCategory category : DataCategory.values()) {
            // Each category gets distinct bytes, so two categories swapped in the codec would show
            // in the comparison.
            contents.put(category, new byte[] {(byte) category.ordinal(), 7});
        }
        PlayerSnapshot snapshot = new PlayerSnapshot(ALICE, "g", 9, SaveReason.DEATH, "s", 123, 4189, true, contents);
        byte[] bytes = SnapshotCodec.encode(snapshot);
        assertEquals(fields(snapshot), fields(SnapshotCodec.decode(bytes)));
        // Eight zero bytes, the encoding one byte short and the encoding one byte long must all be
        // rejected.
        for (byte[] foreign : List.of(new byte[8], Arrays.copyOf(bytes, bytes.length - 1),
                Arrays.copyOf(bytes, bytes.length + 1))) {
            assertThrows(IllegalArgumentException.class, () -> SnapshotCodec.decode(foreign));
        }
    }

    @Test
    void journalKeepsSaveOrderAcrossRestartsAndDiscardsOnlyTheSameWrite() throws Exception {
        File folder = temp.toFile();
        Logger logger = Logger.getAnonymousLogger();
        SnapshotStore journal = new SnapshotStore(folder, logger);
        PendingWrite older = new PendingWrite(snapshot(ALICE, 1, new byte[0]), 0, false);
        journal.save(older);
        journal.save(new PendingWrite(snapshot(BOB, 1, new byte[0]), 0, false));
        journal.save(new PendingWrite(snapshot(ALICE, 2, new byte[0]), 1, true));
        // Only the entry for that exact write is removed, so Alice's later version 2 stays.
        journal.discard(older);
        SnapshotStore restarted = new SnapshotStore(folder, logger);
        assertEquals(List.of(BOB + " 1 0 false", ALICE + " 2 1 true"), entries(restarted));
        // Quarantine returns an existing file, and the next store no longer loads Alice's entry,
        // leaving only Bob's.
        assertTrue(restarted.quarantine(restarted.find(ALICE, "g").orElseThrow()).isFile());
        assertEquals(List.of(BOB + " 1 0 false"), entries(new SnapshotStore(folder, logger)));
    }

    @Test
    void onlyDataSyntaxAndSizeErrorsArePermanent() {
        // SQLSTATE class 22 is a data exception and 42000 a syntax or access error; a
        // max_allowed_packet message and a too-large snapshot wrapped in CompletionException also
        // count, while 08S01, a lost link, does not.
        for (Throwable error : List.of(new SQLException("", "22001"), new SQLException("", "42000"),
                new SQLException("Packet too big, see max_allowed_packet", "S1000"),
                new CompletionException(new SnapshotTooLargeException(1)))) {
            assertTrue(SyncManager.isPermanentFailure(error), error.toString());
        }
        assertFalse(SyncManager.isPermanentFailure(new CompletionException(new SQLException("", "08S01"))));
    }

    private static String claim(Connection c, String self) throws SQLException {
        // The 3000 is the heartbeat age in milliseconds that claimOutcomes ages the server past.
        SyncQueries.ClaimResult claim = SyncQueries.claimPlayer(c, ALICE, "g", self, 3000);
        return claim.outcome() + " " + claim.owner();
    }

    private static PlayerSnapshot snapshot(UUID player, long version, byte[] inventory) {
        return new PlayerSnapshot(player, "g", version, SaveReason.AUTOSAVE, "a", 0, 1, false,
                Map.of(DataCategory.INVENTORY, inventory));
    }

    private static String fields(PlayerSnapshot s) {
        // Joins every getter into one string, printing byte arrays by value, so assertEquals
        // compares contents rather than array identity.
        return List.of(s.getPlayerId(), s.getGroup(), s.getVersion(), s.getReason(), s.getServer(),
                s.getCreatedAt(), s.getDataVersion(), s.isDead(), s.getContents().keySet(),
                s.getContents().values().stream().map(Arrays::toString).toList()).toString();
    }

    private static List<String> entries(SnapshotStore journal) {
        // Each entry reads as player, version, expected version and forced flag, in the order
        // getAll returns them.
        return journal.getAll().stream().map(write -> write.snapshot().getPlayerId() + " "
                + write.snapshot().getVersion() + " " + write.expectedVersion() + " " + write.forced()).toList();
    }
}
