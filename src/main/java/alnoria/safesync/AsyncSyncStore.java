/*
 * Adapts the synchronous query helpers to the asynchronous SyncRepository interface. Each method
 * hands database.submit a lambda or method reference that receives a connection and calls the
 * static helpers in SyncQueries, SnapshotQueries, ActionStore or NameStore, and the helper's
 * result comes back as the future's value. The class keeps no state besides the manager, so
 * transactions, locking and ordering are left to the helpers and to submit.
 */
package alnoria.safesync;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

final class AsyncSyncStore implements SyncRepository {
    /**
     * Runs every call in this class; all methods share this one manager and hold nothing else.
     */
    private final DatabaseManager database;

    AsyncSyncStore(DatabaseManager database) {
        this.database = database;
    }

    @Override
    public CompletableFuture<SyncQueries.RegisterOutcome> registerServer(
            String server, String instance, String group, String edition,
            int dataVersion, int softLimit, long staleMillis) {
        // The helper does its read, limit check and write in one transaction. A negative softLimit
        // skips the group-size check, and NAME_IN_USE means another instance's heartbeat is newer
        // than staleMillis.
        return database.submit(connection -> SyncQueries.registerServer(
                connection, server, instance, group, edition,
                dataVersion, softLimit, staleMillis));
    }

    @Override
    public CompletableFuture<Boolean> refreshHeartbeat(String server, String instance) {
        // False means the server row is gone or now carries another instance id, so this server no
        // longer holds its name.
        return database.submit(connection -> SyncQueries.refreshHeartbeat(
                connection, server, instance));
    }

    @Override
    public CompletableFuture<Boolean> expireServer(String server, String instance) {
        // Only zeroes the heartbeat; players owned by this server keep that owner until released
        // separately.
        return database.submit(connection -> SyncQueries.expireServer(
                connection, server, instance));
    }

    @Override
    public CompletableFuture<SyncQueries.ClaimResult> claimPlayer(
            UUID uid, String group, String server, long staleMillis) {
        // A player with no row gets one owned by this server before any transaction; otherwise the
        // row is locked and taken only when free, ours, '#linked' or held by a stale server.
        return database.submit(connection -> SyncQueries.claimPlayer(
                connection, uid, group, server, staleMillis));
    }

    @Override
    public CompletableFuture<Boolean> saveSnapshot(PlayerSnapshot snapshot,
            long expectedVersion, String expectedOwner, boolean releaseOwner, boolean keepHistory) {
        // Compare-and-set on owner and version together: false means the row had moved on and
        // nothing was written.
        return database.submit(connection -> SyncQueries.savePlayerData(
                connection, snapshot, expectedVersion, expectedOwner, releaseOwner, keepHistory));
    }

    @Override
    public CompletableFuture<Void> releasePlayer(UUID uid, String group, String owner) {
        // The helper returns nothing, so the lambda returns null, the only value a Void future can
        // complete with.
        return database.submit(connection -> {
            SyncQueries.releasePlayer(connection, uid, group, owner);
            return null;
        });
    }

    @Override
    public CompletableFuture<Integer> releaseOwnedBy(String server) {
        // Completes with the number of player rows whose owner was this server and is now cleared.
        return database.submit(connection -> SyncQueries.releaseOwnedBy(connection, server));
    }

    @Override
    public CompletableFuture<Boolean> releaseIfOwned(UUID uid, String group) {
        // Rows that are unowned or owned by '#linked' are left alone and give false.
        return database.submit(connection -> SyncQueries.releaseIfOwned(
                connection, uid, group));
    }

    @Override
    public CompletableFuture<PlayerSnapshot> loadCurrentSnapshot(UUID uid, String group) {
        return database.submit(connection -> SnapshotQueries.loadPlayerSnapshot(
                connection, uid, group));
    }

    @Override
    public CompletableFuture<PlayerSnapshot> loadSnapshotById(long id) {
        return database.submit(connection -> SnapshotQueries.loadSnapshot(connection, id));
    }

    @Override
    public CompletableFuture<Long> saveConflictSnapshot(PlayerSnapshot snapshot) {
        return database.submit(connection -> SnapshotQueries.saveConflictSnapshot(
                connection, snapshot));
    }

    @Override
    public CompletableFuture<Long> saveLocalSnapshot(PlayerSnapshot snapshot) {
        return database.submit(connection -> SnapshotQueries.saveLocalSnapshot(
                connection, snapshot));
    }

    @Override
    public CompletableFuture<List<SnapshotRecord>> listOpenSnapshots() {
        return database.submit(SnapshotQueries::listOpenSnapshots);
    }

    @Override
    public CompletableFuture<Void> setSnapshotState(long id, String state) {
        return database.submit(connection -> {
            SnapshotQueries.setSnapshotState(connection, id, state);
            return null;
        });
    }

    @Override
    public CompletableFuture<Integer> pruneHistory(
            UUID uid, String group, int maxCount, int maxDays) {
        // The age cutoff is measured against the database clock, read on the same connection just
        // before pruning, not the local clock.
        return database.submit(connection -> SnapshotQueries.pruneHistory(
                connection, uid, group, maxCount, maxDays,
                DatabaseManager.fetchDatabaseTime(connection)));
    }

    @Override
    public CompletableFuture<Boolean> hasSeenServer(UUID uid, String group, String server) {
        return database.submit(connection -> SnapshotQueries.hasSeenServer(
                connection, uid, group, server));
    }

    @Override
    public CompletableFuture<Void> markSeenServer(UUID uid, String group, String server) {
        return database.submit(connection -> {
            SnapshotQueries.markSeenServer(connection, uid, group, server);
            return null;
        });
    }

    @Override
    public CompletableFuture<Long> currentTime() {
        return database.submit(DatabaseManager::fetchDatabaseTime);
    }

    @Override
    public CompletableFuture<List<SyncQueries.ServerRecord>> listServers() {
        return database.submit(SyncQueries::listServers);
    }

    @Override
    public CompletableFuture<List<SyncQueries.PlayerRecord>> listGroupPlayers(String group) {
        // Only rows that currently have an owner, ordered by owner and then uuid.
        return database.submit(connection -> SyncQueries.listPlayers(connection, group));
    }

    @Override
    public CompletableFuture<String> getOwnerServer(UUID uid, String group) {
        // Completes with null when the player has no row in the group or the row has no owner.
        return database.submit(connection -> SyncQueries.findOwner(connection, uid, group));
    }

    @Override
    public CompletableFuture<Long> recordAction(UUID uid, String group, long snapshotId) {
        return database.submit(connection -> ActionStore.insertAction(connection, uid, group, snapshotId));
    }

    @Override
    public CompletableFuture<List<ActionStore.ActionRow>> listActions(String group) {
        return database.submit(connection -> ActionStore.listActions(connection, group));
    }

    @Override
    public CompletableFuture<Void> removeAction(long id, long snapshotId) {
        return database.submit(connection -> {
            ActionStore.removeAction(connection, id, snapshotId);
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> saveName(UUID uid, String name) {
        return database.submit(connection -> {
            NameStore.saveName(connection, uid, name);
            return null;
        });
    }

    @Override
    public CompletableFuture<UUID> findUuidByName(String name) {
        return database.submit(connection -> NameStore.findUuid(connection, name));
    }

    @Override
    public CompletableFuture<Map<UUID, String>> lookupNames(Collection<UUID> uuids) {
        return database.submit(connection -> NameStore.loadNames(connection, uuids));
    }

}
