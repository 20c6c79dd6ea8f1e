/*
 * Integration tests of plugin start-up. Enable installs the language files and fills in missing
 * config keys, and a config that does not parse is left untouched. Start registers the server and
 * releases players it held, waits for a name held by a live server, and refuses a full group. A
 * refused schema is retried without leaving connections open, and settings that stop or limit
 * syncing are reported.
 */
package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 17: enable, storage start, full-only settings. */
class StartTest extends ServerHarness {

    @Test
    void enableInstallsFilesAddsMissingKeysAndWarnsOfIncompatiblePlugins() throws Exception {
        Path folder = folder("alpha");
        Path config = folder.resolve("plugins/SafeSync/config.yml");
        // Removing the autosave-seconds line lets the test check that enable writes back its
        // default of 300.
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^autosave-seconds:.*\n", ""));
        // This plugin name triggers the warning about a plugin that keeps its own inventories.
        Server server = start(folder, DATA_VERSION, "PerWorldInventory");
        server.await("PerWorldInventory keeps its own inventories");
        server.await("SafeSync 1.0.0 enabled (free edition)");
        assertTrue(Files.exists(folder.resolve("plugins/SafeSync/lang/en.yml")));
        assertTrue(Files.exists(folder.resolve("plugins/SafeSync/lang/fr.yml")));
        assertTrue(Files.readString(config).contains("autosave-seconds: 300"));
    }

    @Test
    void configThatDoesNotParseIsReportedAndKept() throws Exception {
        Path config = temp.resolve("alpha/plugins/SafeSync/config.yml");
        Files.createDirectories(config.getParent());
        // The unclosed bracket makes the YAML invalid.
        Files.writeString(config, "server-name: [alpha\n");
        start(temp.resolve("alpha"), DATA_VERSION).await("config.yml does not parse, left unchanged");
        assertEquals("server-name: [alpha\n", Files.readString(config));
    }

    @Test
    void storageStartRegistersTheServerReleasesItsPlayersAndWarnsOfConflicts() throws Exception {
        try (Connection connection = connect()) {
            // The schema is created first so the test can seed rows before the plugin starts.
            DatabaseManager.createSchema(connection);
        }
        // A player still owned by alpha and an open conflict from beta are what start must release
        // and report.
        sql("INSERT INTO safesync_players VALUES ('" + UUID.randomUUID() + "', 'main', 'alpha', 1, NULL)");
        sql("INSERT INTO safesync_snapshots (uuid, grp, version, kind, cause, server, created, data_version, size,"
                + " data, state) VALUES ('" + UUID.randomUUID() + "', 'main', 1, 'CONFLICT', 'QUIT', 'beta', 0, 1, 0, '', 'OPEN')");
        String log = String.join("\n", ready("alpha").server.output());
        assertTrue(log.contains("Released 1 player(s) held by this server before it stopped"), log);
        assertTrue(log.contains("1 open conflict(s) or local copies to review"), log);
        assertEquals("free", value("SELECT edition FROM safesync_servers WHERE name = 'alpha'"));
        // null here means the seeded row's owner was cleared.
        assertEquals(null, value("SELECT owner FROM safesync_players"));
    }

    @Test
    void nameHeldByALiveServerIsRetriedUntilStaleAndAFullGroupIsRefused() throws Exception {
        try (Connection connection = connect()) {
            DatabaseManager.createSchema(connection);
        }
        String live = "ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000)";
        // Another instance holds alpha with a current heartbeat that goes stale after the 3 s set
        // by folder, so alpha waits and then takes the name.
        sql("INSERT INTO safesync_servers VALUES ('alpha', 'other', 'main', 'free', 1, " + live + ")");
        Server alpha = start(folder("alpha"), DATA_VERSION);
        alpha.await("Server name alpha is held by a running server, waiting up to 3 s");
        alpha.await("Sync ready: server alpha in group main");
        alpha.server.stop();
        // Beta and gamma stay live for a minute, so delta is refused as over the free edition's
        // limit for group main.
        sql("INSERT INTO safesync_servers VALUES ('beta', 'b', 'main', 'free', 1, " + live + " + 60000),"
                + " ('gamma', 'g', 'main', 'free', 1, " + live + " + 60000)");
        start(folder("delta"), DATA_VERSION).await("Group main has as many servers as the free edition allows");
    }

    @Test
    void schemaRefusedIsRetriedWithoutKeepingConnectionsOpen() throws Exception {
        // A user with only SELECT cannot create the schema, so start fails with CREATE denied.
        sql("CREATE USER IF NOT EXISTS safesync_reader@'%'");
        sql("GRANT SELECT ON " + NAME + ".* TO safesync_reader@'%'");
        Server alpha = start(folder("alpha", "user: safesync_reader"), DATA_VERSION);
        alpha.await("CREATE command denied");
        // A second such line proves a retry, and the process list then shows the failed attempts
        // left no connections open.
        alpha.await("CREATE command denied");
        assertEquals("0", value("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'safesync_reader'"));
    }

    @Test
    void badConfigDoesNotSyncAndCommandsGiveTheReason() throws Exception {
        Server server = start(folder("alpha", "server-name: ''"), DATA_VERSION);
        server.await("server-name is empty: this server does NOT sync");
        server.run("safesync status").await("Storage error: server-name is empty");
    }

    @Test
    void freeEditionSyncsOnlyBasicCategories() throws Exception {
        Server server = start(folder("alpha", "potion-effects: true"), DATA_VERSION);
        server.await("sync.potion-effects is only synced by the full edition");
    }
}
