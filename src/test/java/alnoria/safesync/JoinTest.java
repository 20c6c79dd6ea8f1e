package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        assertEquals("beta", value("SELECT owner FROM safesync_players"));
    }
}
