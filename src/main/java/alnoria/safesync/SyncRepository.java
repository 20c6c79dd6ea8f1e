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
     * Callers pass now explicitly, so the implementation does not read the clock itself.
     */
    CompletableFuture<SyncQueries.RegisterOutcome> registerServer(final String serverName, final String network,
            final String edition, final String integrityFingerprint, final int heartbeat, final int staleAfter, final long now);
    CompletableFuture<Boolean> isSessionActive(final String serverName, final String instanceId);
    CompletableFuture<Boolean> releaseSession(final String serverName, final String instanceId);
    CompletableFuture<SyncQueries.ClaimResult> requestLoad(final UUID uuid, final String network, final String serverName, final long now);
    CompletableFuture<Boolean> saveSnapshot(final PlayerSnapshot snapshot, final long expectedVersion, final String expectedOwner,
            final boolean takeOwnership, final boolean createHistory);
    CompletableFuture<Void> updatePlayerOwner(final UUID uuid, final String network, final String ownerServer);
    CompletableFuture<Integer> countServerPlayers(final String serverName);
    CompletableFuture<Boolean> hasPlayerData(final UUID uuid, final String network);
    CompletableFuture<PlayerSnapshot> loadCurrentSnapshot(final UUID uuid, final String network);
    CompletableFuture<PlayerSnapshot> loadSnapshotById(final long snapshotId);
    CompletableFuture<Long> saveConflictSnapshot(final PlayerSnapshot centralCurrent);
    CompletableFuture<Long> saveLocalSnapshot(final PlayerSnapshot localProgress);
    CompletableFuture<List<SnapshotRecord>> listOpenSnapshots();
    CompletableFuture<Void> setSnapshotState(final long snapshotId, final String state);
    /**
     * Unlike SnapshotQueries.pruneHistory, this takes no time argument, so the implementation must
     * supply now itself.
     */
    CompletableFuture<Integer> pruneHistory(final UUID uuid, final String network, final int maxEntries, final int maxDays);
    CompletableFuture<Boolean> hasSeenServer(final UUID uuid, final String network, final String serverName);
    CompletableFuture<Void> markSeenServer(final UUID uuid, final String network, final String serverName);
    CompletableFuture<Long> currentTime();
    CompletableFuture<List<SyncQueries.ServerRecord>> listServers();
    CompletableFuture<List<SyncQueries.PlayerRecord>> listGroupPlayers(final String network);
    CompletableFuture<String> getOwnerServer(final UUID uuid, final String network);
    CompletableFuture<Long> recordAction(final UUID uuid, final String network, final long snapshotId);
    CompletableFuture<List<ActionStore.ActionRow>> listClaims(final String network);
    CompletableFuture<Void> markClaimed(final long claimId, final long snapshotId);
    CompletableFuture<Void> deletePlayerData(final UUID uuid, final String network);
    CompletableFuture<UUID> findUuidByName(final String playerName);
    CompletableFuture<Map<UUID, String>> lookupNames(final Collection<UUID> uuids);
}
