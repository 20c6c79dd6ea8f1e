/*
 * Owns the MySQL access for the plugin: a fixed pool of two daemon worker threads runs each
 * submitted DbTask, and every worker keeps its own connection in a ThreadLocal. A connection is
 * opened only when a worker has none or its cached one fails a validity check. The first
 * successful writable connection creates the schema once, guarded by a volatile flag and a lock.
 * Every connection opened is also recorded in a shared list so that shutdown can close all of them
 * after the pool drains. fetchDatabaseTime and createSchema are static helpers that work on any
 * connection a task receives.
 */
package alnoria.safesync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/** Bukkit-agnostic owner of the MySQL connections and schema. */
final class DatabaseManager {
    private final SyncConfig settings;
    private final Logger logger;
    private final ExecutorService executor;
    /**
     * Written by both worker threads and read by shutdown, so every access locks on the list
     * itself rather than on this manager.
     */
    private final List<Connection> openConnections = new ArrayList<>();
    /**
     * Each pool thread reuses the connection stored here across tasks. A task should leave the
     * connection open, because a closed one fails isValid and forces a reconnect.
     */
    private final ThreadLocal<Connection> threadConnection = new ThreadLocal<>();
    /**
     * Volatile so the unsynchronized first check in connect sees a true value written under the
     * lock by the other worker thread.
     */
    private volatile boolean schemaReady;
    /** Read-only mode: the SQL session rejects all writes. */
    private final boolean readOnly;

    private DatabaseManager(SyncConfig settings, Logger logger, boolean readOnly) {
        this.settings = settings;
        this.logger = logger;
        this.readOnly = readOnly;
        // The counter lives only inside the factory lambda, so the threads are named SafeSync-DB-1
        // and SafeSync-DB-2. Daemon threads do not keep the JVM alive if shutdown is never called.
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "SafeSync-DB-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Always builds a writable manager, so connections from it take the schema-creation path in
     * connect.
     */
    static DatabaseManager create(SyncConfig settings, Logger logger) {
        return new DatabaseManager(settings, logger, false);
    }

    /** Runs the task on the database pool using a per-worker-thread connection. */
    <T> CompletableFuture<T> submit(DbTask<T> task) {
        // Every outcome is delivered through the future. Anything task.run throws, including
        // checked exceptions and Errors, completes it exceptionally. If the executor refuses the
        // task, for example after shutdown, the rejection also goes into the future instead of
        // propagating to the caller.
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    future.complete(task.run(connect()));
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (RuntimeException rejected) {
            future.completeExceptionally(rejected);
        }
        return future;
    }

    private Connection connect() throws SQLException {
        Connection cached = threadConnection.get();
        // isValid waits up to 2 seconds for a server round trip. A closed connection reports
        // false, so a task that closed its connection also lands here.
        if (cached != null && cached.isValid(2)) {
            return cached;
        }
        if (cached != null) {
            // The stale connection is closed on a best-effort basis; close errors are dropped
            // because a new connection is opened next anyway.
            try {
                cached.close();
            } catch (SQLException ignored) {
            }
        }
        // The LinkedHashMap keeps the defaults first in the URL. A configured property with the
        // same key replaces the default's value in place, so socketTimeout=60000 from the settings
        // wins over 30000.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("connectTimeout", "5000");
        properties.put("socketTimeout", "30000");
        properties.put("tcpKeepAlive", "true");
        properties.putAll(settings.properties());
        StringBuilder jdbc = new StringBuilder("jdbc:mysql://").append(settings.host()).append(':')
                .append(settings.port()).append('/').append(settings.database());
        char separator = '?';
        for (Map.Entry<String, String> property : properties.entrySet()) {
            jdbc.append(separator).append(property.getKey()).append('=').append(property.getValue());
            separator = '&';
        }
        Connection connection = DriverManager.getConnection(jdbc.toString(),
                settings.user(), settings.password());
        if (readOnly) {
            connection.setReadOnly(true);
        } else if (!schemaReady) {
            // Double-checked: only one thread runs createSchema. The other waits on this monitor
            // and then sees schemaReady already true.
            synchronized (this) {
                if (!schemaReady) {
                    // If createSchema throws, the connection is closed, schemaReady stays false and
                    // the next connect tries again.
                    try {
                        createSchema(connection);
                    } catch (SQLException schemaError) {
                        connection.close();
                        throw schemaError;
                    }
                    schemaReady = true;
                }
            }
        }
        // The connection is cached and recorded only after schema setup succeeded, so a failed
        // setup leaves nothing cached for the thread.
        threadConnection.set(connection);
        synchronized (openConnections) {
            openConnections.add(connection);
        }
        return connection;
    }

    /** Returns the database server's current time in milliseconds. */
    static long fetchDatabaseTime(Connection connection) throws SQLException {
        // NOW(3) has millisecond precision and UNIX_TIMESTAMP returns fractional seconds. A value
        // of 1000.123 seconds becomes 1000123 milliseconds after the multiply and round.
        try (Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery(
                        "SELECT ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000)")) {
            result.next();
            return result.getLong(1);
        }
    }

    static void createSchema(Connection connection) throws SQLException {
        // Every CREATE uses IF NOT EXISTS, so running this on each start is harmless, but an
        // existing table keeps its old columns unchanged.
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS safesync_schema (version INT NOT NULL)");
            statement.execute("CREATE TABLE IF NOT EXISTS safesync_servers ("
                    + "name VARCHAR(64) PRIMARY KEY, instance VARCHAR(36) NOT NULL,"
                    + " grp VARCHAR(64) NOT NULL, edition VARCHAR(8) NOT NULL,"
                    + " data_version INT NOT NULL, heartbeat BIGINT NOT NULL)");
            statement.execute("CREATE TABLE IF NOT EXISTS safesync_players ("
                    + "uuid CHAR(36) NOT NULL, grp VARCHAR(64) NOT NULL, owner VARCHAR(64) NULL,"
                    + " version BIGINT NOT NULL, snapshot_id BIGINT NULL,"
                    + " PRIMARY KEY (uuid, grp))");
            // by_player matches the uuid/grp/kind filter and created ordering used for history
            // lookups, and by_kind matches the kind/state filter for open snapshots.
            statement.execute("CREATE TABLE IF NOT EXISTS safesync_snapshots ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid CHAR(36) NOT NULL,"
                    + " grp VARCHAR(64) NOT NULL, version BIGINT NOT NULL, kind VARCHAR(10) NOT NULL,"
                    + " cause VARCHAR(16) NOT NULL, server VARCHAR(64) NOT NULL,"
                    + " created BIGINT NOT NULL, data_version INT NOT NULL, size INT NOT NULL,"
                    + " data MEDIUMBLOB NOT NULL, state VARCHAR(10) NULL,"
                    + " INDEX by_player (uuid, grp, kind, created), INDEX by_kind (kind, state))");
            statement.execute("CREATE TABLE IF NOT EXISTS safesync_actions ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid CHAR(36) NOT NULL,"
                    + " grp VARCHAR(64) NOT NULL, snapshot_id BIGINT NOT NULL,"
                    + " created BIGINT NOT NULL, INDEX by_group (grp))");
            statement.execute("CREATE TABLE IF NOT EXISTS safesync_claims ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid CHAR(36) NOT NULL,"
                    + " grp VARCHAR(64) NOT NULL, item MEDIUMBLOB NOT NULL,"
                    + " data_version INT NOT NULL, created BIGINT NOT NULL,"
                    + " state VARCHAR(10) NOT NULL, INDEX by_player (uuid, grp, state))");
            statement.execute("CREATE TABLE IF NOT EXISTS safesync_names ("
                    + "uuid CHAR(36) PRIMARY KEY, name VARCHAR(32) NOT NULL,"
                    + " INDEX by_name (name))");
            statement.execute("CREATE TABLE IF NOT EXISTS safesync_seen ("
                    + "uuid CHAR(36) NOT NULL, grp VARCHAR(64) NOT NULL, server VARCHAR(64) NOT NULL,"
                    + " PRIMARY KEY (uuid, grp, server))");
            // The version row is inserted only when the table is empty, so repeated runs leave
            // exactly one row holding 1.
            try (ResultSet result = statement.executeQuery(
                    "SELECT COUNT(*) FROM safesync_schema")) {
                result.next();
                if (result.getInt(1) == 0) {
                    statement.execute("INSERT INTO safesync_schema (version) VALUES (1)");
                }
            }
        }
    }

    /**
     * Stops intake first, so later submit calls complete exceptionally with the rejection. Running
     * tasks get up to 10 seconds before shutdownNow interrupts them. The connections are closed
     * only after that wait, or after an interrupt, which restores the thread's flag and skips
     * shutdownNow.
     */
    void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warning("SafeSync: database tasks still running at shutdown");
                executor.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        synchronized (openConnections) {
            // Close errors are ignored so that one broken connection does not stop the rest from
            // closing.
            for (Connection connection : openConnections) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
            }
            openConnections.clear();
        }
    }

    /**
     * Declared to throw Exception so task bodies can throw checked exceptions; submit turns them
     * into an exceptionally completed future.
     */
    interface DbTask<T> {
        T run(Connection connection) throws Exception;
    }
}
