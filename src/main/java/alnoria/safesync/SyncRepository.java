/*
 * Declares the asynchronous storage operations behind player synchronization, with every result
 * delivered as a CompletableFuture. It covers server registration and heartbeats, player claims
 * and ownership, snapshot storage and listing, per-server seen markers, queued actions, and
 * player-name lookups.
 */
package alnoria.safesync;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous storage boundary for player synchronization.
 */
interface SyncRepository {
    /**
     * Callers pass the stale window in milliseconds; the implementation reads the time from the
     * database clock itself.
     */
    CompletableFuture<SyncQueries.RegisterOutcome> registerServer(final String serverName, final String instanceId,
            final String group, final String edition, final int dataVersion, final int softLimit, final long staleMillis);
    CompletableFuture<Boolean> refreshHeartbeat(final String serverName, final String instanceId);
    CompletableFuture<Boolean> expireServer(final String serverName, final String instanceId);
    /**
     * staleMillis is in milliseconds, like the window passed to registerServer.
     */
    CompletableFuture<SyncQueries.ClaimResult> claimPlayer(final UUID uuid, final String group, final String serverName, final long staleMillis);
    CompletableFuture<Boolean> saveSnapshot(final PlayerSnapshot snapshot, final long expectedVersion, final String expectedOwner,
            final boolean releaseOwner, final boolean keepHistory);
    CompletableFuture<Void> releasePlayer(final UUID uuid, final String group, final String ownerServer);
    CompletableFuture<Integer> releaseOwnedBy(final String serverName);
    CompletableFuture<Boolean> releaseIfOwned(final UUID uuid, final String group);
    CompletableFuture<PlayerSnapshot> loadCurrentSnapshot(final UUID uuid, final String group);
    CompletableFuture<PlayerSnapshot> loadSnapshotById(final long snapshotId);
    /**
     * The SnapshotQueries methods of the same names return the generated row id and reject
     * encodings over 8388608 bytes.
     */
    CompletableFuture<Long> saveConflictSnapshot(final PlayerSnapshot snapshot);
    CompletableFuture<Long> saveLocalSnapshot(final PlayerSnapshot localProgress);
    CompletableFuture<List<SnapshotRecord>> listOpenSnapshots();
    CompletableFuture<Void> setSnapshotState(final long snapshotId, final String state);
    /**
     * Unlike SnapshotQueries.pruneHistory, this signature takes no current time, so the
     * implementation has to supply one itself.
     */
    CompletableFuture<Integer> pruneHistory(final UUID uuid, final String group, final int maxEntries, final int maxDays);
    CompletableFuture<Boolean> hasSeenServer(final UUID uuid, final String group, final String serverName);
    CompletableFuture<Void> markSeenServer(final UUID uuid, final String group, final String serverName);
    CompletableFuture<Long> currentTime();
    CompletableFuture<List<SyncQueries.ServerRecord>> listServers();
    CompletableFuture<List<SyncQueries.PlayerRecord>> listGroupPlayers(final String group);
    CompletableFuture<String> getOwnerServer(final UUID uuid, final String group);
    CompletableFuture<Long> recordAction(final UUID uuid, final String group, final long snapshotId);
    CompletableFuture<List<ActionStore.ActionRow>> listActions(final String group);
    CompletableFuture<Void> removeAction(final long actionId, final long snapshotId);
    CompletableFuture<Void> saveName(final UUID uuid, final String name);
    CompletableFuture<UUID> findUuidByName(final String playerName);
    CompletableFuture<Map<UUID, String>> lookupNames(final Collection<UUID> uuids);
}
