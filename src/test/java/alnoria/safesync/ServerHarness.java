/*
 * Base class for the integration tests. Before each test it drops the plugin's tables. It writes a
 * server folder whose config uses short timings and starts a StandInServer on it with the built
 * plugin classes. After the test it stops every server started. Server wraps one running server
 * with console input and waits that scan its output from a cursor. Static helpers run SQL on the
 * shared database.
 */
package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the real plug-in in the stand-in server on the MariaDB database test. */
abstract class ServerHarness {
    /** test, or another database named by -Dsafesync.test.database. */
    static final String NAME = System.getProperty("safesync.test.database", "test");
    static final String DATABASE = "jdbc:mysql://127.0.0.1:3306/" + NAME;
    static final int DATA_VERSION = 4189;

    @TempDir
    Path temp;
    private final List<Server> servers = new ArrayList<>();

    @BeforeEach
    void dropTables() throws SQLException {
        // Dropping every table makes each test's first start create the schema from nothing, so no
        // test sees another's rows.
        sql("DROP TABLE IF EXISTS safesync_schema, safesync_servers, safesync_players, safesync_snapshots,"
                + " safesync_actions, safesync_claims, safesync_names, safesync_seen");
    }

    @AfterEach
    void stopServers() {
        servers.forEach(server -> server.server.stop());
    }

    static Connection connect() throws SQLException {
        // Each call opens its own root connection with an empty password, closed by the caller's
        // try block.
        return DriverManager.getConnection(DATABASE, "root", "");
    }

    static void sql(String statement, Object... values) throws SQLException {
        try (Connection connection = connect(); PreparedStatement prepared = prepare(connection, statement, values)) {
            prepared.execute();
        }
    }

    /** The first column of the first row as text, or null without a row. */
    static String value(String query, Object... values) throws SQLException {
        try (Connection connection = connect(); PreparedStatement prepared = prepare(connection, query, values);
                ResultSet result = prepared.executeQuery()) {
            return result.next() ? result.getString(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection connection, String statement, Object... values)
            throws SQLException {
        PreparedStatement prepared = connection.prepareStatement(statement);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters count from 1, hence i + 1.
            prepared.setObject(i + 1, values[i]);
        }
        return prepared;
    }

    /**
     * A server folder whose config.yml is the bundled one on the test database with short times;
     * each setting "key: value" replaces the line of that key.
     */
    Path folder(String name, String... settings) throws IOException {
        Path folder = temp.resolve(name);
        String config;
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            config = new String(bundled.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The defaults are applied before the caller's settings, so a caller's key rewrites the
        // line a default already wrote: server-name: '' replaces server-name: alpha.
        List<String> all = new ArrayList<>(List.of("server-name: " + name, "host: 127.0.0.1", "database: " + NAME,
                "user: root", "heartbeat-seconds: 1", "heartbeat-stale-seconds: 3", "lock-timeout-seconds: 3",
                "update-check: false"));
        all.addAll(List.of(settings));
        for (String setting : all) {
            String key = setting.substring(0, setting.indexOf(':'));
            // Matches the first line that starts with the key after any indent, keeps that indent
            // in $1 and puts the whole setting in its place; a key absent from the bundled file
            // changes nothing.
            config = config.replaceFirst("(?m)^(\\s*)" + key + ":.*$", "$1" + setting);
        }
        Files.createDirectories(folder.resolve("plugins/SafeSync"));
        Files.writeString(folder.resolve("plugins/SafeSync/config.yml"), config);
        return folder;
    }

    Server start(Path folder, int dataVersion, String... plugins) throws IOException {
        // The plugin is loaded from target/classes, and the names in plugins are handed on to
        // StandInServer.start.
        Server server = new Server(StandInServer.start(folder, Path.of("target/classes"), dataVersion, List.of(plugins)));
        // Recorded so stopServers stops it even when the test fails.
        servers.add(server);
        return server;
    }

    /** A server on the test database that is ready to sync. */
    Server ready(String name, String... settings) throws IOException {
        Server server = start(folder(name, settings), DATA_VERSION);
        server.await("Sync ready");
        return server;
    }

    static final class Server {
        final StandInServer server;
        /**
         * Index of the first output line that await or print has not yet consumed.
         */
        private int seen;

        Server(StandInServer server) {
            this.server = server;
        }

        Server run(String... lines) {
            for (String line : lines) {
                server.run(line);
            }
            return this;
        }

        /** Waits for a line after the last one awaited that contains the text, and returns it. */
        String await(String text) {
            long end = System.currentTimeMillis() + 20_000;
            while (System.currentTimeMillis() < end) {
                List<String> lines = server.output();
                // Only lines from seen onward are searched, so awaiting the same text twice needs
                // two separate lines, as the schema retry test relies on.
                for (int i = seen; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        seen = i + 1;
                        return lines.get(i);
                    }
                }
                sleep(50);
            }
            // fail always throws; its generic return type lets this line return a String.
            return fail("no line with '" + text + "' in " + server.output().subList(seen, server.output().size()));
        }

        /** Runs the line and returns what it printed at once. */
        String print(String line) {
            // The size is taken before the run, so only lines the command printed at once are
            // returned; later lines are left for await.
            int before = server.output().size();
            server.run(line);
            List<String> lines = server.output();
            // Moving the cursor here makes a later await skip what this call returned.
            seen = lines.size();
            return String.join("\n", lines.subList(before, lines.size()));
        }

        void noLine(String text) {
            assertFalse(server.output().stream().anyMatch(line -> line.contains(text)), text);
        }

        /** Joins the player and waits until their data is applied and they may move. */
        Server joinLoaded(String player, String... flags) {
            // trim removes the trailing space left when no flags are given.
            run(("join " + player + " " + String.join(" ", flags)).trim());
            awaitMoving(player);
            return this;
        }

        void awaitMoving(String player) {
            long end = System.currentTimeMillis() + 20_000;
            // move prints "moved" only once the player is free to move; a frozen player gets
            // another line, such as "position kept, view turned".
            while (!print("move " + player).contains("moved")) {
                if (System.currentTimeMillis() > end) {
                    fail(player + " stays frozen");
                }
                sleep(100);
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wraps the interruption in an unchecked exception so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
