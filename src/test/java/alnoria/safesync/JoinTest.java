/*
 * Integration tests of what happens when a player joins a syncing server. Data saved on one server
 * appears on the next, and local data from an unsynced run is kept as a local copy. Data from a
 * newer data version, or still locked by a live server, gets the player kicked, and joins before
 * storage is up are refused. Each test drives servers with ServerHarness console lines and checks
 * printed output or rows in the shared database.
 */
package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Job 3: join and load. */
class JoinTest extends ServerHarness {

    @Test
    void itemsFollowThePlayerToAnotherServer() throws Exception {
        Server alpha = ready("alpha").joinLoaded("Alice");
        alpha.run("give Alice DIAMOND 5", "xp Alice 7", "quit Alice");
        alpha.server.stop();
        Server beta = ready("beta").joinLoaded("Alice");
        String inventory = beta.print("inv Alice");
        assertEquals(true, inventory.contains("slot 0: DIAMOND x5") && inventory.contains("level 7"), inventory);
        // The owner column now names beta, which shows Alice's claim passed from the stopped alpha
        // to the server she joined.
        assertEquals("beta", value("SELECT owner FROM safesync_players"));
    }

    @Test
    void localDataSeenForTheFirstTimeIsKeptAsLocalCopy() throws Exception {
        stored();
        // An empty server-name stops this start from syncing, so the gold ingot stays only in this
        // server folder's own data.
        Server unsynced = start(folder("beta", "server-name: ''"), DATA_VERSION);
        unsynced.await("does NOT sync");
        unsynced.run("join Alice", "give Alice GOLD_INGOT", "quit Alice");
        unsynced.server.stop();
        ready("beta").joinLoaded("Alice").run("safesync conflicts").await("Alice LOCAL from beta");
    }

    @Test
    void dataFromANewerDataVersionKicks() throws Exception {
        stored();
        // One data version below the stored snapshot makes Alice's saved data newer than this
        // server.
        Server older = start(folder("beta"), DATA_VERSION - 1);
        older.await("Sync ready");
        older.run("join Alice").await("[kick Alice] Your data comes from a newer Minecraft version");
    }

    @Test
    void lockHeldByALiveServerWaitsThenKicks() throws Exception {
        Server alpha = ready("alpha");
        // The heartbeat is set a minute ahead so gamma stays live for the whole test; the next row
        // makes gamma Alice's owner, using the name-based UUID the joining Alice is expected to
        // get.
        sql("INSERT INTO safesync_servers VALUES ('gamma', 'x', 'main', 'free', ?,"
                + " ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) + 60000)", DATA_VERSION);
        sql("INSERT INTO safesync_players VALUES (?, 'main', 'gamma', 1, NULL)",
                UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes()).toString());
        alpha.run("join Alice");
        assertEquals("position kept, view turned", alpha.print("move Alice"));
        alpha.await("[kick Alice] Your data is still in use on another server");
    }

    @Test
    void joinerBeforeStorageIsReadyIsKicked() throws Exception {
        start(folder("alpha", "port: 1"), DATA_VERSION).run("join Alice")
                .await("[kick Alice] Player data storage is not available");
    }

    private void stored() throws Exception {
        ready("alpha").joinLoaded("Alice").run("give Alice DIAMOND", "quit Alice").server.stop();
    }
}
