/*
 * Integration tests of when saves happen and how they survive a lost database link. A Proxy relays
 * database traffic so a test can cut it. Cutting freezes the player and puts the save in the local
 * pending journal, and resuming lets the journal replay. The tests check the version, cause and
 * owner of the stored snapshot, conflict copies after a takeover, and kicks when writes are
 * refused.
 */
package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: saves, fencing and journal. */
class SaveTest extends ServerHarness {

    @Test
    void eachSaveWritesTheNextVersion() throws Exception {
        Server alpha = ready("alpha").joinLoaded("Alice").run("world Alice nether");
        // saved reads the version, cause and owner of Alice's current snapshot; the join wrote
        // version 1, so this world change is version 2.
        saved("2 WORLD_CHANGE alpha");
        alpha.run("open Alice", "close Alice", "open Alice", "close Alice");
        saved("3 AUTOSAVE alpha");
        alpha.run("xp Alice 7", "kill Alice");
        saved("4 DEATH alpha");
        alpha.run("quit Alice");
        // After the quit the owner column is empty, shown as a dash.
        saved("5 QUIT -");
        alpha.server.stop();
        Server beta = ready("beta", "autosave-seconds: 1").joinLoaded("Alice");
        // The death reset level 7, so beta loads level 0.
        assertTrue(beta.print("inv Alice").endsWith("level 0"));
        saved("6 AUTOSAVE beta");
        beta.server.stop();
        saved("7 SHUTDOWN -");
    }

    @Test
    void journalIsWrittenWhenTheDatabaseAnswersAndReplayedAtStart() throws Exception {
        Proxy proxy = new Proxy();
        Server alpha = fencedAlpha(proxy);
        proxy.resume();
        alpha.await("Database reachable again");
        alpha.awaitMoving("Alice");
        saved("2 FENCE alpha");
        until(() -> journal().isEmpty(), "empty journal");
        // Cutting again leaves a new journal entry, and stopping alpha while cut keeps that entry
        // on disk for the next start.
        fence(alpha, proxy).server.stop();
        // Waits until alpha's heartbeat is more than 3000 ms old, the stale time set by folder, so
        // the restarted alpha can take its name again.
        until(() -> "1".equals(value("SELECT ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) - heartbeat > 3000"
                + " FROM safesync_servers")), "alpha stale");
        ready("alpha");
        saved("3 FENCE -");
        assertEquals(List.of(), journal());
    }

    @Test
    void anotherInstanceTakingTheNameStopsSyncing() throws Exception {
        Proxy proxy = new Proxy();
        Server alpha = fencedAlpha(proxy);
        // A different instance value makes alpha find its name taken once the link returns.
        sql("UPDATE safesync_servers SET instance = 'other'");
        proxy.resume();
        alpha.await("Another running instance took server-name 'alpha'");
        alpha.await("[kick Alice] Player data storage is not available");
        alpha.server.stop();
        // Only the join's version 1 is stored, so the journaled save was never written.
        saved("1 AUTOSAVE alpha");
        // Closes the proxy's listener and sockets, which the harness does not stop.
        proxy.cut();
    }

    @Test
    void journaledWriteRefusedAfterATakeoverBecomesAConflictCopy() throws Exception {
        Proxy proxy = new Proxy();
        Server alpha = fencedAlpha(proxy);
        // Another owner and a higher version fail the journaled write's check when it replays, so
        // it is stored as a conflict copy instead.
        sql("UPDATE safesync_players SET owner = 'beta', version = 5");
        proxy.resume();
        alpha.await("[kick Alice] Your data was taken over by another server.");
        until(() -> "FENCE OPEN".equals(value("SELECT CONCAT(cause, ' ', state) FROM safesync_snapshots"
                + " WHERE kind = 'CONFLICT'")), "conflict copy");
        until(() -> journal().isEmpty(), "empty journal");
    }

    @Test
    void journaledWriteOfAnActivePlayerRefusedForGoodKicksThem() throws Exception {
        Server alpha = ready("alpha").joinLoaded("Alice");
        // SQLSTATE 45000 is a user-defined signal, handled as a passing failure that sends the
        // save to the journal; the second trigger runs first and raises class 22, a data error,
        // which is not retried.
        sql("CREATE TRIGGER busy BEFORE INSERT ON safesync_snapshots FOR EACH ROW SIGNAL SQLSTATE '45000'");
        alpha.run("world Alice nether").await("kept in the local journal");
        sql("CREATE TRIGGER refused BEFORE INSERT ON safesync_snapshots FOR EACH ROW PRECEDES busy"
                + " SIGNAL SQLSTATE '22000'");
        alpha.await("refused by the database, not retried");
        alpha.await("[kick Alice] Player data storage is not available");
    }

    private Server fencedAlpha(Proxy proxy) throws Exception {
        return fence(ready("alpha", "port: " + proxy.port).joinLoaded("Alice"), proxy);
    }

    private Server fence(Server alpha, Proxy proxy) throws Exception {
        proxy.cut();
        alpha.await("players frozen until the database answers");
        assertEquals("position kept, view turned", alpha.print("move Alice"));
        until(() -> journal().size() == 1, "journal entry");
        return alpha;
    }

    private List<Path> journal() throws IOException {
        try (var files = Files.list(temp.resolve("alpha/plugins/SafeSync/pending"))) {
            return files.filter(Files::isRegularFile).toList();
        }
    }

    private static void saved(String expected) throws Exception {
        until(() -> expected.equals(value("SELECT CONCAT(p.version, ' ', s.cause, ' ', IFNULL(p.owner, '-'))"
                + " FROM safesync_players p JOIN safesync_snapshots s ON s.id = p.snapshot_id")), expected);
    }

    private static void until(Callable<Boolean> condition, String what) throws Exception {
        // Polls every 50 ms for up to 20 seconds, then fails naming the condition.
        for (long end = System.currentTimeMillis() + 20_000; !condition.call(); sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
        }
    }

    /**
     * Relays TCP from a local port to the database on 3306, so cut drops every link and resume
     * accepts again on the same port.
     */
    static final class Proxy {
        int port;
        private ServerSocket listener;
        private final List<Socket> open = new CopyOnWriteArrayList<>();

        Proxy() throws IOException {
            resume();
        }

        void resume() throws IOException {
            // Address reuse lets resume rebind the port cut just closed; the first call binds port
            // 0 and keeps the port chosen.
            ServerSocket server = listener = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            port = server.getLocalPort();
            daemon(() -> {
                while (true) {
                    // Each accepted client gets its own database connection and two copying
                    // threads; closing either socket ends both copies.
                    Socket client = server.accept(), database = new Socket("127.0.0.1", 3306);
                    open.addAll(List.of(client, database));
                    daemon(() -> client.getInputStream().transferTo(database.getOutputStream()));
                    daemon(() -> database.getInputStream().transferTo(client.getOutputStream()));
                }
            });
        }

        void cut() throws IOException {
            listener.close();
            for (Socket socket : open) {
                socket.close();
            }
            open.clear();
        }

        private static void daemon(Callable<?> task) {
            Thread thread = new Thread(() -> {
                try {
                    task.call();
                } catch (Exception closed) {
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }
}
