/*
 * Keeps each online player's data in step with a shared database that only one server may own a
 * player in at a time. On join, handleJoin freezes the player, claims them through the repository,
 * then loads the stored snapshot (or saves the local data as the first one) and applies it before
 * unfreezing. While a player is active, death, world-change and autosave events build new snapshot
 * versions. These go through one ordered write queue per player: transient failures land in the
 * local journal, permanent ones are quarantined, and refused writes become conflict snapshots.
 * tick drives the heartbeat, lease autosaves, journal retries and polling for conflicts queued for
 * restore; a stalled heartbeat freezes players and journals their state, and a heartbeat answered
 * with "not alive" stops syncing for good. recoverOnStart must finish replaying the journal before
 * ownership is released, and shutdown does forced saves, waits a bounded time and journals
 * whatever is still unfinished.
 */
package alnoria.safesync;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All maps, sets and session fields are guarded by this instance's monitor; async completions
 * re-enter it through synchronized methods or synchronized(SyncManager.this) blocks, then check
 * isCurrent before touching a session.
 */
final class SyncManager {

    /**
     * A session starts WAITING and becomes ACTIVE only in applyData. onHeartbeatStale moves ACTIVE
     * to FENCED, and onJournalWritten moves a FENCED session back to ACTIVE after a journal save
     * succeeds. LEAVING is set by quit, kick, eviction, stopSyncing and shutdown, after which
     * saveNow and autosaves no longer apply.
     */
    enum Phase {

        WAITING, ACTIVE, LEAVING, FENCED
    }

    /**
     * Shared finished future: the start of a player's empty write chain and the no-op result of
     * queued steps that only touch the journal.
     */
    private static final CompletableFuture<Void> completedVoid =
            CompletableFuture.completedFuture(null);

    private final PlayerDataBridge serverAdapter;
    private final SyncRepository database;
    private final SnapshotStore journal;
    private final SyncSettings config;
    private final PluginState hooks;
    private final Clock clock;
    /**
     * Source of all internal timing (join time, leases, heartbeat age, throttles), while
     * clock.millis() only stamps the snapshots themselves.
     */
    private final LongSupplier timeSource;
    private final Logger logger;
    /**
     * Random per process and sent with refreshHeartbeat and expireServer next to the server name,
     * so two processes sharing one server-name send different ids.
     */
    private final String instanceId = UUID.randomUUID().toString();

    /**
     * At most one session per player; a new join replaces the entry, and callbacks that still hold
     * the old object then fail isCurrent.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Tail of each player's write chain; removePending drops the entry only while it is still that
     * same future.
     */
    private final Map<UUID, CompletableFuture<Void>> pendingOps = new HashMap<>();
    /**
     * Players whose releasePlayer call failed; flushJournal retries the release once they have no
     * session.
     */
    private final Set<UUID> failedCleanups = new HashSet<>();
    /**
     * tick time at which the last successful heartbeat was sent; tick compares it against half the
     * lease to detect a stall.
     */
    private long lastHeartbeat;
    private long nextLockRenew;
    private long nextJournalRetry;
    private long nextConflictPoll;
    /**
     * Action row ids currently being applied, so the one-second poll does not start a second apply
     * of the same row while the first is still running.
     */
    private final Set<Long> applyingConflicts = new HashSet<>();
    /**
     * Rows already warned about as coming from a newer data version, so the warning is logged once
     * per row.
     */
    private final Set<Long> warnedConflicts = new HashSet<>();
    /**
     * Time of the last pruneHistory call per player, for the 60 s throttle in cleanupHistory.
     */
    private final Map<UUID, Long> lastCleanup = new HashMap<>();
    /**
     * Volatile because setLoadDelay writes it without taking the monitor; applyAfterDelay reads
     * it.
     */
    private volatile long loadDelay;
    /**
     * A heartbeat request is in flight; tick sends no second one until onDbPing clears this.
     */
    private boolean renewing;
    /**
     * Set when no heartbeat succeeded for half the lease; suspends conflict polling and journal
     * retries until onDbPing sees a successful ping.
     */
    private boolean heartbeatStalled;
    /**
     * Once set, onQuit ignores quits because shutdown has already captured and queued every active
     * player.
     */
    private boolean shuttingDown;
    /**
     * Set only by stopSyncing and never cleared, so joins are kicked and tick does nothing for the
     * rest of this instance's life.
     */
    private boolean fencedOut;

    /**
     * Per-join state. It is read and written only under the manager's monitor, except where a
     * queued write reads version and lastSnapshot inside its own synchronized block.
     */
    private static final class Session {

        final UUID playerId;
        /**
         * timeSource value at join; checkLockTimeout measures the freeze from it and applyData
         * logs the frozen time from it.
         */
        final long since;
        final Map<DataCategory, byte[]> data;
        Phase phase = Phase.WAITING;
        /**
         * An async step (claim, merge, load, save or delayed apply) is in flight, so tick and
         * tryAcquire do not start another claim for this session.
         */
        boolean saving;
        /**
         * A kick is already scheduled; blocks double kicks and any further claim attempt.
         */
        boolean kicked;
        /**
         * The last database step failed with an error, which makes a timeout kick say
         * "storage-down" instead of "kick.lock-timeout".
         */
        boolean loadFailed;
        /**
         * The server holding the claim has an old heartbeat, so checkLockTimeout waits at least a
         * full lease plus 5 s before kicking.
         */
        boolean lockAged;
        /**
         * This server won the claim but the data is not applied yet; if the session is abandoned,
         * cleanupAbandoned releases the claim. applyData clears it.
         */
        boolean lockTaken;
        /**
         * The FENCED capture was already journaled, so fenceSession and onQuit capture only once.
         */
        boolean fenced;
        /**
         * The Bedrock merge has been attempted for this session, so a second pass through
         * onClaimResult skips it.
         */
        boolean mergedBedrock;
        /**
         * Version the database is believed to hold; it is sent as the expected version on every
         * save and incremented only after a confirmed save.
         */
        long version;
        /**
         * Base of every later snapshot through withChanges; set by applyData before the session
         * can become ACTIVE.
         */
        PlayerSnapshot lastSnapshot;
        /**
         * tick autosaves an ACTIVE session once its timeSource reaches this value; every save
         * request pushes it forward one autosave period.
         */
        long leaseUntil;
        // Far in the past so the first autosave request is never throttled
        long lastAutosave = Long.MIN_VALUE / 2;
        /**
         * Shutdown capture, kept so the same data can be journaled if the forced shutdown save
         * does not finish in time.
         */
        Map<DataCategory, byte[]> capturedData;
        boolean capturedDead;

        Session(final UUID playerId, final long since,
                final Map<DataCategory, byte[]> data) {
            this.playerId = playerId;
            this.since = since;
            this.data = data;
        }
    }

    /**
     * lastHeartbeat starts at construction time, so the stale check counts from here until the
     * first ping answers.
     */
    SyncManager(final PlayerDataBridge serverAdapter,
                final SyncRepository database, final SnapshotStore journal,
                final SyncSettings config, final PluginState hooks,
                final Clock clock, final Logger logger,
                final LongSupplier timeSource) {
        this.serverAdapter = serverAdapter;
        this.database = database;
        this.journal = journal;
        this.config = config;
        this.hooks = hooks;
        this.clock = clock;
        this.timeSource = timeSource;
        this.logger = logger;
        this.lastHeartbeat = timeSource.getAsLong();
    }

    String getInstanceId() {
        return instanceId;
    }

    /**
     * Milliseconds to wait before applying loaded data; zero or less applies at once.
     */
    void setLoadDelay(final long delay) {
        this.loadDelay = delay;
    }

    synchronized int sessionCount() {
        return sessions.size();
    }

    /**
     * Reads the journal without taking the manager's monitor.
     */
    int journalCount() {
        return journal.getAll().size();
    }

    /**
     * Unless this instance is fenced out, the player is locked before their local data is
     * collected and stays locked until applyData or a kick. The collected data becomes
     * session.data, used for the first save or the local copy. If reading throws, the player is
     * kicked and no session is created. sessions.put replaces any earlier session, whose callbacks
     * then see it as no longer current.
     */
    synchronized void handleJoin(final UUID playerId) {
        if (fencedOut) {
            serverAdapter.kickPlayer(playerId, "storage-down");
            return;
        }
        Map<DataCategory, byte[]> data;
        try {
            serverAdapter.lockPlayer(playerId);
            data = serverAdapter.collectData(playerId, enabledKinds());
        } catch (RuntimeException error) {
            logger.log(Level.SEVERE, "Cannot read the data of " + playerId
                    + " on join, disconnected", error);
            serverAdapter.kickPlayer(playerId, "kick.data-unreadable");
            return;
        }
        Session session = new Session(playerId, currentTime(), data);
        sessions.put(playerId, session);
        tryAcquire(session);
    }

    /**
     * No claim is made while a step is in flight, after a kick, or outside WAITING. While a write
     * for this player is still queued or a journal entry exists in this group, only the timeout is
     * checked and tick calls back later, so a claim never overtakes this server's own unsent data.
     * Otherwise saving is set and claimPlayer is sent with the lease length.
     */
    private void tryAcquire(final Session session) {
        if (session.saving || session.kicked || session.phase != Phase.WAITING) {
            return;
        }
        CompletableFuture<Void> pendingOp = pendingOps.get(session.playerId);
        if ((pendingOp != null && !pendingOp.isDone())
                || journal.find(session.playerId, config.getGroup()).isPresent()) {
            checkLockTimeout(session);
            return;
        }
        session.saving = true;
        database.claimPlayer(session.playerId, config.getGroup(),
                config.getServerName(), leaseMillis())
                .whenComplete((claim, error) ->
                        onClaimResult(session, claim, error));
    }

    /**
     * saving is cleared first so tick can retry. lockTaken is recorded before the isCurrent check
     * so an abandoned session still releases a claim it won. On HELD the session keeps waiting. On
     * success it stores the claimed version, runs the Bedrock merge once, then either saves the
     * local data (no stored snapshot) or loads the current snapshot.
     */
    private synchronized void onClaimResult(final Session session,
                                            final SyncQueries.ClaimResult claim,
                                            final Throwable error) {
        session.saving = false;
        if (claim != null && claim.outcome() != SyncQueries.ClaimOutcome.HELD) {
            session.lockTaken = true;
        }
        if (!isCurrent(session)) {
            cleanupAbandoned(session);
            return;
        }
        if (error != null) {
            session.loadFailed = true;
            checkLockTimeout(session);
            return;
        }
        session.loadFailed = false;
        if (claim.outcome() == SyncQueries.ClaimOutcome.HELD) {
            // The age limit is 2000 ms per heartbeat second; with heartbeatSeconds 5, an owner
            // whose heartbeat is 10000 ms old or more counts as aged.
            session.lockAged = claim.ownerHeartbeatAge()
                    >= 2000L * config.getHeartbeatSeconds();
            checkLockTimeout(session);
            return;
        }
        session.version = claim.version();
        // The merge runs only when a remote store exists and has not already been tried this
        // session.
        String xuid = (hooks.remoteStore == null || session.mergedBedrock)
                ? null : serverAdapter.getBedrockXuid(session.playerId);
        if (xuid != null) {
            session.mergedBedrock = true;
            session.saving = true;
            hooks.remoteStore.save(session.playerId, xuid, config.getGroup())
                    .whenComplete((ignored, error2) ->
                            onMergeDone(session, error2));
            // onMergeDone calls tryAcquire, which claims again; on that second pass mergedBedrock
            // is set, so the load continues instead.
            return;
        }
        if (claim.outcome() == SyncQueries.ClaimOutcome.TAKEN_FROM_STALE) {
            logger.warning("Took over the data of " + session.playerId
                    + " from a server that stopped responding");
        }
        // Marks the load or first save as in flight until its callback clears it.
        session.saving = true;
        if (claim.snapshotId() == null) {
            initializeSave(session);
        } else {
            database.loadCurrentSnapshot(session.playerId, config.getGroup())
                    .whenComplete((snapshot, error2) ->
                            onSnapshotLoaded(session, snapshot, error2));
        }
    }

    /**
     * A merge error is only logged, and loading continues either way through a fresh claim in
     * tryAcquire.
     */
    private synchronized void onMergeDone(final Session session,
                                           final Throwable error) {
        session.saving = false;
        if (error != null) {
            logger.log(Level.WARNING, "Merge of the Bedrock data of "
                    + session.playerId + " failed, loading the Java data only "
                    + "(retried next join)", error);
        }
        if (!isCurrent(session)) {
            cleanupAbandoned(session);
            return;
        }
        tryAcquire(session);
    }

    /**
     * There is no stored snapshot, so the player's local data is saved as the first version: with
     * a claimed version of 0 it becomes v1, expected 0. markSeenServer follows only when the save
     * was accepted. A refusal completes with false and skips it.
     */
    private void initializeSave(final Session session) {
        PlayerSnapshot snapshot = new PlayerSnapshot(session.playerId,
                config.getGroup(), session.version + 1, SaveReason.AUTOSAVE,
                config.getServerName(), clock.millis(),
                serverAdapter.getDataVersion(), false, session.data);
        database.saveSnapshot(snapshot, session.version, config.getServerName(),
                        false, hooks.enabled)
                .thenCompose(saved -> saved
                        ? database.markSeenServer(session.playerId,
                                config.getGroup(), config.getServerName())
                                .thenApply(ignored -> true)
                        : CompletableFuture.completedFuture(false))
                .whenComplete((ok, error) -> {
                    synchronized (SyncManager.this) {
                        session.saving = false;
                        if (error == null && ok) {
                            // The version advances only on a confirmed save, so a failed attempt
                            // leaves the claimed version for the next try.
                            session.version = snapshot.getVersion();
                        }
                        if (!isCurrent(session)) {
                            cleanupAbandoned(session);
                        } else if (error == null && ok) {
                            applyAfterDelay(session, snapshot);
                        } else {
                            // A refusal without an error leaves loadFailed false, so a later
                            // timeout kick reports a lock timeout rather than "storage-down".
                            session.loadFailed = error != null;
                            checkLockTimeout(session);
                        }
                    }
                });
    }

    /**
     * Loading continues as follows. A missing snapshot falls back to the first save, and data
     * written by a newer data version kicks the player. If this server has never seen the player
     * and their local data is not blank, it is stored as a LOCAL snapshot before being
     * overwritten. The server is then marked as seen and the stored snapshot applied.
     */
    private synchronized void onSnapshotLoaded(final Session session,
                                               final PlayerSnapshot snapshot,
                                               final Throwable error) {
        session.saving = false;
        if (!isCurrent(session)) {
            cleanupAbandoned(session);
            return;
        }
        if (error != null) {
            session.loadFailed = true;
            checkLockTimeout(session);
            return;
        }
        if (snapshot == null) {
            // saving is set again because initializeSave's callback is the one that clears it.
            session.saving = true;
            initializeSave(session);
            return;
        }
        if (snapshot.getDataVersion() > serverAdapter.getDataVersion()) {
            logger.warning("Data of " + session.playerId + " was saved by a "
                    + "newer Minecraft version (" + snapshot.getDataVersion()
                    + " > " + serverAdapter.getDataVersion() + "), not loaded");
            kick(session, "kick.data-too-new");
            return;
        }
        // Version 0 with reason LOCAL: a side copy of what this server had, not a step in the
        // player's version chain.
        PlayerSnapshot local = new PlayerSnapshot(session.playerId,
                config.getGroup(), 0L, SaveReason.LOCAL,
                config.getServerName(), clock.millis(),
                serverAdapter.getDataVersion(), false, session.data);
        session.saving = true;
        database.hasSeenServer(session.playerId, config.getGroup(),
                        config.getServerName())
                .thenCompose(seen -> (!seen && !local.isBlank())
                        ? database.saveLocalSnapshot(local)
                                .thenApply(ignored -> null)
                        : completedVoid)
                .thenCompose(ignored -> database.markSeenServer(session.playerId,
                        config.getGroup(), config.getServerName()))
                .whenComplete((ignored, error2) -> {
                    synchronized (SyncManager.this) {
                        session.saving = false;
                        if (!isCurrent(session)) {
                            cleanupAbandoned(session);
                        } else if (error2 != null) {
                            session.loadFailed = true;
                            checkLockTimeout(session);
                        } else {
                            applyAfterDelay(session, snapshot);
                        }
                    }
                });
    }

    /**
     * saving stays set through the delay so tick does not start another claim. The delay runs on
     * the shared delayed executor, and applyData then moves to the player's thread.
     */
    private void applyAfterDelay(final Session session,
                                 final PlayerSnapshot snapshot) {
        session.saving = true;
        if (loadDelay > 0) {
            CompletableFuture.delayedExecutor(loadDelay, TimeUnit.MILLISECONDS)
                    .execute(() -> applyData(session, snapshot));
        } else {
            applyData(session, snapshot);
        }
    }

    /**
     * Runs on the player's thread. A session that is no longer current, or already kicked, only
     * releases its claim. If restore throws, the player is kicked. On success lockTaken is cleared
     * because the claim is now held by a live session, the session becomes ACTIVE with a fresh
     * lease, and the player is unlocked.
     */
    private void applyData(final Session session,
                           final PlayerSnapshot snapshot) {
        serverAdapter.runForPlayer(session.playerId, () -> {
            synchronized (SyncManager.this) {
                session.saving = false;
                if (!isCurrent(session) || session.kicked) {
                    cleanupAbandoned(session);
                    return;
                }
                try {
                    serverAdapter.restore(session.playerId, snapshot);
                } catch (RuntimeException error) {
                    logger.log(Level.SEVERE,
                            "Cannot apply the data of " + session.playerId
                                    + " (v" + snapshot.getVersion() + "), "
                                    + "disconnected", error);
                    kick(session, "kick.data-unreadable");
                    return;
                }
                session.lastSnapshot = snapshot;
                session.lockTaken = false;
                session.phase = Phase.ACTIVE;
                session.leaseUntil = currentTime()
                        + config.getAutosaveSeconds() * 1000L;
                serverAdapter.unlockPlayer(session.playerId);
                logEvent("load", session.playerId, snapshot,
                        "from=" + snapshot.getServer() + " frozen="
                                + (currentTime() - session.since) + "ms");
            }
        });
    }

    /**
     * The limit counts from the join. With lockTimeoutSeconds 30 the kick comes at 30000 ms. When
     * lockAged is set and heartbeatStaleSeconds is 60, it becomes max(30000, 60000 + 5000) = 65000
     * ms.
     */
    private void checkLockTimeout(final Session session) {
        long timeout = config.getLockTimeoutSeconds() * 1000L;
        if (session.lockAged) {
            timeout = Math.max(timeout, leaseMillis() + 5000L);
        }
        if (currentTime() - session.since >= timeout) {
            kick(session, session.loadFailed ? "storage-down"
                    : "kick.lock-timeout");
        }
    }

    /**
     * kicked is set right away so repeated calls and tryAcquire stop at once. The removal and the
     * kick itself run on the player's thread, and only a session that is still current is removed.
     */
    private void kick(final Session session, final String reason) {
        if (session.kicked) {
            return;
        }
        session.kicked = true;
        serverAdapter.runForPlayer(session.playerId, () -> {
            synchronized (SyncManager.this) {
                if (isCurrent(session)) {
                    removeSession(session);
                }
                serverAdapter.kickPlayer(session.playerId, reason);
            }
        });
    }

    /**
     * remove(key, value) removes only this exact session, never a newer one. An online player is
     * unlocked, and a claim won but not yet applied is released.
     */
    private void removeSession(final Session session) {
        sessions.remove(session.playerId, session);
        session.phase = Phase.LEAVING;
        if (serverAdapter.isOnline(session.playerId)) {
            serverAdapter.unlockPlayer(session.playerId);
        }
        if (session.lockTaken) {
            cleanupAbandoned(session);
        }
    }

    /**
     * lockTaken is cleared first so the claim is released at most once. The release is skipped
     * while another session for the player is in the map, so that session's claim is not dropped.
     */
    private void cleanupAbandoned(final Session session) {
        if (!session.lockTaken) {
            return;
        }
        session.lockTaken = false;
        if (!sessions.containsKey(session.playerId)) {
            releaseOwnership(session.playerId);
        }
    }

    /**
     * The release is queued behind the player's pending writes, so it never reaches the database
     * before them. A failed release is recorded for flushJournal to retry.
     */
    private void releaseOwnership(final UUID playerId) {
        enqueueWrite(playerId, () -> database
                .releasePlayer(playerId, config.getGroup(),
                        config.getServerName())
                .handle((ignored, error) -> {
                    if (error != null) {
                        synchronized (SyncManager.this) {
                            failedCleanups.add(playerId);
                        }
                    }
                    return null;
                }));
    }

    /**
     * Quits during shutdown are ignored because shutdown captures the players itself. A WAITING
     * player is dropped, and their claim released if taken. An ACTIVE player gets a forced QUIT
     * save, and onSaveDone removes the session when it completes. A FENCED player's state goes to
     * the journal as a forced write unless fenceSession already journaled it; the session stays
     * until onJournalWritten handles the entry.
     */
    synchronized void onQuit(final UUID playerId) {
        Session session = sessions.get(playerId);
        if (session == null || shuttingDown) {
            return;
        }
        switch (session.phase) {
            case WAITING:
                removeSession(session);
                break;
            case ACTIVE:
                session.phase = Phase.LEAVING;
                serverAdapter.prepareForCapture(playerId);
                Map<DataCategory, byte[]> data =
                        serverAdapter.collectData(playerId, enabledKinds());
                PausePoint.pauseAt("capture");
                saveSnapshot(session, data, SaveReason.QUIT,
                        serverAdapter.isDead(playerId), true);
                break;
            case FENCED:
                session.phase = Phase.LEAVING;
                if (!session.fenced) {
                    session.fenced = true;
                    serverAdapter.prepareForCapture(playerId);
                    Map<DataCategory, byte[]> deferredData =
                            serverAdapter.collectData(playerId, enabledKinds());
                    boolean deferredDead = serverAdapter.isDead(playerId);
                    enqueueWrite(playerId, () -> {
                        synchronized (SyncManager.this) {
                            writeJournal(new PendingWrite(buildSnapshot(session,
                                    deferredData, SaveReason.QUIT,
                                    deferredDead), session.version, true));
                        }
                        return completedVoid;
                    });
                }
                serverAdapter.unlockPlayer(playerId);
                break;
            default:
                break;
        }
    }

    /**
     * Saves only for ACTIVE sessions, through saveNow.
     */
    synchronized void onDeath(final UUID playerId) {
        saveNow(playerId, SaveReason.DEATH);
    }

    synchronized void onWorldChange(final UUID playerId) {
        saveNow(playerId, SaveReason.WORLD_CHANGE);
    }

    /**
     * At most one autosave request per session every 10 s: with the last one at 100000, a request
     * at 105000 is ignored and one at 110000 goes ahead.
     */
    synchronized void onAutosave(final UUID playerId) {
        Session session = sessions.get(playerId);
        long now = currentTime();
        if (session == null || now - session.lastAutosave < 10000L) {
            return;
        }
        session.lastAutosave = now;
        saveNow(playerId, SaveReason.AUTOSAVE);
    }

    /**
     * Saves only for ACTIVE sessions. Pushing leaseUntil forward keeps tick from autosaving again
     * right after this save.
     */
    private void saveNow(final UUID playerId, final SaveReason reason) {
        Session session = sessions.get(playerId);
        if (session == null || session.phase != Phase.ACTIVE) {
            return;
        }
        session.leaseUntil = currentTime()
                + config.getAutosaveSeconds() * 1000L;
        saveSnapshot(session, serverAdapter.collectData(playerId, enabledKinds()),
                reason, serverAdapter.isDead(playerId), false);
    }

    /**
     * First, on the player's thread, the current state is stored as a REPLACED conflict snapshot
     * at the current version so it stays recoverable; if that store fails, the restore is
     * cancelled. Then, back on the player's thread, the target contents are applied and saved with
     * reason RESTORE. The result is true only if that save was accepted: with a version of 7
     * before the save, it needs version 8 and a RESTORE last snapshot.
     */
    synchronized CompletableFuture<Boolean> restore(final UUID playerId,
                                                    final PlayerSnapshot snapshot) {
        Session session = sessions.get(playerId);
        if (session == null || session.phase != Phase.ACTIVE) {
            return CompletableFuture.completedFuture(false);
        }
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        serverAdapter.runForPlayer(playerId, () -> {
            PlayerSnapshot current;
            synchronized (SyncManager.this) {
                if (!isCurrent(session) || session.phase != Phase.ACTIVE) {
                    future.complete(false);
                    return;
                }
                // Uses session.version rather than version + 1 because this copy is a side record,
                // not the next step in the chain.
                current = session.lastSnapshot.withChanges(
                        serverAdapter.collectData(playerId, enabledKinds()),
                        session.version, SaveReason.REPLACED,
                        config.getServerName(), clock.millis(),
                        serverAdapter.getDataVersion(),
                        serverAdapter.isDead(playerId));
            }
            database.saveConflictSnapshot(current)
                    .whenComplete((ignored, error) -> {
                        if (error != null) {
                            logger.log(Level.WARNING, "Restore of " + playerId
                                    + " cancelled: cannot keep the current "
                                    + "state", error);
                            future.complete(false);
                            return;
                        }
                        // The session is checked again because it may have been kicked or replaced
                        // while the conflict copy was being stored.
                        serverAdapter.runForPlayer(playerId, () -> {
                            synchronized (SyncManager.this) {
                                if (!isCurrent(session)
                                        || session.phase != Phase.ACTIVE) {
                                    future.complete(false);
                                    return;
                                }
                                try {
                                    serverAdapter.restore(playerId, buildSnapshot(session,
                                            snapshot.getContents(), SaveReason.RESTORE,
                                            snapshot.isDead()));
                                } catch (RuntimeException restoreError) {
                                    logger.log(Level.WARNING, "Restore of " + playerId
                                            + " failed: the data cannot be applied", restoreError);
                                    future.complete(false);
                                    return;
                                }
                                long before = session.version;
                                saveSnapshot(session, snapshot.getContents(),
                                        SaveReason.RESTORE, snapshot.isDead(), false)
                                        .whenComplete((ignored2, error2) -> {
                                            synchronized (SyncManager.this) {
                                                future.complete(
                                                        session.version == before + 1
                                                        && session.lastSnapshot
                                                        .getReason() == SaveReason.RESTORE);
                                            }
                                        });
                            }
                        });
                    });
        });
        return future;
    }

    /**
     * Next version from the session's last snapshot, stamped with this server, the wall clock and
     * the current data version. lastSnapshot must be set, which applyData does before a session
     * can become ACTIVE.
     */
    private PlayerSnapshot buildSnapshot(final Session session,
                                         final Map<DataCategory, byte[]> data,
                                         final SaveReason reason,
                                         final boolean dead) {
        return session.lastSnapshot.withChanges(data, session.version + 1,
                reason, config.getServerName(), clock.millis(),
                serverAdapter.getDataVersion(), dead);
    }

    /**
     * The expected version and the snapshot are built when the queued step runs, not when it is
     * queued. That way consecutive saves chain correctly: after v5 is confirmed, the next step
     * builds v6 with expected 5.
     */
    private CompletableFuture<Void> saveSnapshot(final Session session,
                                                 final Map<DataCategory, byte[]> data,
                                                 final SaveReason reason,
                                                 final boolean dead,
                                                 final boolean forced) {
        return enqueueWrite(session.playerId, () -> {
            long expected;
            PlayerSnapshot snapshot;
            synchronized (SyncManager.this) {
                expected = session.version;
                snapshot = buildSnapshot(session, data, reason, dead);
            }
            return database.saveSnapshot(snapshot, expected, config.getServerName(),
                            forced, hooks.enabled)
                    .handle((saved, error) -> {
                        onSaveDone(session, new PendingWrite(snapshot, expected,
                                forced), saved, error);
                        return null;
                    });
        });
    }

    /**
     * A permanent error on a forced write quarantines it and releases ownership; on a normal write
     * it is only logged. A transient error journals the write. An accepted save advances the
     * session and drops the matching journal entry. A refusal becomes a conflict snapshot and
     * evicts an ACTIVE player. A forced write (quit or shutdown) always removes its session
     * afterwards.
     */
    private synchronized void onSaveDone(final Session session,
                                         final PendingWrite write,
                                         final Boolean saved,
                                         final Throwable error) {
        if (error != null && isPermanentFailure(error)) {
            if (write.forced()) {
                logRefused(write, error);
                releaseOwnership(session.playerId);
            } else {
                logger.log(Level.SEVERE, "Data of " + session.playerId
                        + " not saved, refused by the database (last save kept)",
                        error);
            }
        } else if (error != null) {
            logger.log(Level.WARNING, "Database unreachable, data of "
                    + session.playerId + " kept in the local journal", error);
            writeJournal(write);
        } else if (saved) {
            session.version = write.snapshot().getVersion();
            session.lastSnapshot = write.snapshot();
            // Outside shutdown, any journal entry for the player is outdated by this save. During
            // shutdown, only a forced entry of the same version is dropped, because shutdown may
            // have journaled that very write after its wait timed out.
            journal.find(session.playerId, config.getGroup())
                    .filter(stored -> !shuttingDown || write.forced()
                            && stored.forced() && stored.snapshot().getVersion()
                            == write.snapshot().getVersion())
                    .ifPresent(journal::discard);
            logEvent("save", session.playerId, write.snapshot(), "");
            // Runs only after a confirmed save, so history pruning never runs for data that did
            // not reach the database.
            cleanupHistory(session.playerId);
        } else {
            resolveConflict(write, "write refused (this server no longer holds the data)");
            if (!write.forced() && isCurrent(session)
                    && session.phase == Phase.ACTIVE) {
                evict(session);
            }
        }
        if (write.forced()) {
            sessions.remove(session.playerId, session);
        }
    }

    /**
     * The session leaves the map and the save paths at once; the kick itself runs on the player's
     * thread.
     */
    private void evict(final Session session) {
        session.phase = Phase.LEAVING;
        sessions.remove(session.playerId, session);
        serverAdapter.runForPlayer(session.playerId,
                () -> serverAdapter.kickPlayer(session.playerId, "kick.taken-elsewhere"));
    }

    /**
     * The refused snapshot is kept as a conflict row for manual review, after which its journal
     * entry is discarded. If storing the conflict fails, a transient error re-journals the write
     * and a permanent one quarantines it.
     */
    private void resolveConflict(final PendingWrite write, final String reason) {
        database.saveConflictSnapshot(write.snapshot())
                .whenComplete((id, error) -> {
                    synchronized (SyncManager.this) {
                        if (error != null) {
                            if (isPermanentFailure(error)) {
                                logRefused(write, error);
                            } else {
                                writeJournal(write);
                            }
                            return;
                        }
                        journal.discard(write);
                        logger.warning("Conflict #" + id + " for "
                                + write.snapshot().getPlayerId() + ": " + reason
                                + " (/safesync conflicts)");
                        logEvent("conflict", write.snapshot().getPlayerId(),
                                write.snapshot(), "id=" + id);
                    }
                });
    }

    // True when retrying cannot help: data errors, syntax errors or oversized packets
    static boolean isPermanentFailure(final Throwable error) {
        // The whole cause chain is checked, since database errors usually arrive wrapped by the
        // async layers.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SnapshotTooLargeException) {
                return true;
            }
            if (cause instanceof SQLException) {
                SQLException sql = (SQLException) cause;
                // SQLState class 22 is a data exception and class 42 a syntax error or access rule
                // violation; a missing state becomes "" so only the message and class checks can
                // match. String.valueOf turns a null message into "null".
                String state = sql.getSQLState() == null ? "" : sql.getSQLState();
                if (state.startsWith("22") || state.startsWith("42")
                        || String.valueOf(sql.getMessage()).contains("max_allowed_packet")
                        || sql.getClass().getSimpleName().equals("PacketTooBigException")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the write to quarantine, not to the retried journal, and logs where it went; if
     * quarantine fails the data is only kept in memory.
     */
    private void logRefused(final PendingWrite write, final Throwable error) {
        String location;
        try {
            location = journal.quarantine(write).toString();
        } catch (IOException ioError) {
            location = "memory only (" + ioError + ")";
        }
        logger.log(Level.SEVERE, "Data of " + write.snapshot().getPlayerId()
                + " v" + write.snapshot().getVersion()
                + " refused by the database, not retried, kept in " + location
                + (write.forced()
                ? "; reservation released, the player gets their last save back"
                : ""), error);
    }

    /**
     * An I/O failure is only logged, so the caller goes on as if the write were journaled.
     */
    private void writeJournal(final PendingWrite write) {
        try {
            journal.save(write);
        } catch (IOException ioError) {
            logger.log(Level.SEVERE, "Cannot write the local journal: data of "
                    + write.snapshot().getPlayerId() + " v"
                    + write.snapshot().getVersion() + " is only in memory",
                    ioError);
        }
    }

    // Chains writes per player so they reach the database in order
    private CompletableFuture<Void> enqueueWrite(
            final UUID playerId,
            final Supplier<CompletableFuture<?>> supplier) {
        // handle turns any failure into a normal completion, so one failed step never breaks the
        // chain for later writes. Callers hold the manager's monitor, which guards pendingOps.
        CompletableFuture<Void> future = pendingOps.getOrDefault(playerId, completedVoid)
                .thenCompose(ignored -> supplier.get())
                .handle((result, error) -> {
                    if (error != null) {
                        logger.log(Level.SEVERE, "Write of " + playerId
                                + " failed", error);
                    }
                    return null;
                });
        pendingOps.put(playerId, future);
        // remove(key, value) clears the entry only if no newer write was chained after this one.
        future.whenComplete((ignored, error) ->
                removePending(playerId, future));
        return future;
    }

    private synchronized void removePending(final UUID playerId,
                                            final CompletableFuture<Void> future) {
        pendingOps.remove(playerId, future);
    }

    /**
     * Runs in this order: heartbeat, stall check, per-session work, conflict polling, journal
     * retry. The heartbeat carries the send time so a success records when it was sent. Stall
     * detection fires at half the lease: with heartbeatStaleSeconds 60 that is 30000 ms without a
     * successful ping.
     */
    synchronized void tick() {
        long now = currentTime();
        if (fencedOut) {
            return;
        }
        if (!renewing && now >= nextLockRenew) {
            renewing = true;
            nextLockRenew = now + config.getHeartbeatSeconds() * 1000L;
            database.refreshHeartbeat(config.getServerName(), instanceId)
                    .whenComplete((alive, error) -> onDbPing(now,
                            error == null ? alive : null));
        }
        if (!heartbeatStalled && now - lastHeartbeat >= leaseMillis() / 2L) {
            onHeartbeatStale();
        }
        // The copy allows sessions to be removed while iterating, for example by a kick from
        // tryAcquire's timeout check.
        for (Session session : List.copyOf(sessions.values())) {
            if (session.phase == Phase.WAITING) {
                if (session.saving) {
                    checkLockTimeout(session);
                } else {
                    tryAcquire(session);
                }
            } else if (session.phase == Phase.ACTIVE && now >= session.leaseUntil) {
                // The lease moves forward even when the autosave is skipped because a write is
                // still queued, so busy players are not retried every tick.
                session.leaseUntil = now
                        + config.getAutosaveSeconds() * 1000L;
                CompletableFuture<Void> pendingOp = pendingOps.get(session.playerId);
                if (pendingOp == null || pendingOp.isDone()) {
                    serverAdapter.runForPlayer(session.playerId,
                            () -> autosaveSession(session));
                }
            }
        }
        // Polled at most once a second, and only while some session is ACTIVE, since conflicts
        // apply only to active players.
        if (!heartbeatStalled && now >= nextConflictPoll
                && sessions.values().stream().anyMatch(s -> s.phase == Phase.ACTIVE)) {
            nextConflictPoll = now + 1000L;
            database.listActions(config.getGroup())
                    .whenComplete((rows, error) -> {
                        if (rows != null) {
                            applyConflicts(rows);
                        }
                    });
        }
        // Retried at most once per heartbeat interval, and only when there is journal or release
        // work to do.
        if (!heartbeatStalled && now >= nextJournalRetry
                && (!journal.isEmpty() || !failedCleanups.isEmpty())) {
            nextJournalRetry = now + config.getHeartbeatSeconds() * 1000L;
            flushJournal();
        }
    }

    /**
     * Each row's snapshot is loaded and restored into the player's session; a successful restore
     * removes the action row. A missing snapshot counts as applied, so its row is removed. A
     * snapshot from a newer data version stays for a server of that version and is warned about
     * once. The id leaves applyingConflicts at the end, so a failed row is tried again on a later
     * poll.
     */
    private synchronized void applyConflicts(
            final List<ActionStore.ActionRow> rows) {
        for (ActionStore.ActionRow row : rows) {
            Session session = sessions.get(row.playerId());
            if (session == null || session.phase != Phase.ACTIVE
                    || !applyingConflicts.add(row.id())) {
                continue;
            }
            database.loadSnapshotById(row.snapshotId())
                    .thenCompose(snapshot -> {
                        if (snapshot == null) {
                            return CompletableFuture.completedFuture(true);
                        }
                        if (snapshot.getDataVersion() > serverAdapter.getDataVersion()) {
                            synchronized (SyncManager.this) {
                                if (warnedConflicts.add(row.id())) {
                                    logger.warning("Conflict #" + row.snapshotId()
                                            + " comes from a newer Minecraft "
                                            + "version: applied by a server of that version");
                                }
                            }
                            return CompletableFuture.completedFuture(false);
                        }
                        return restore(row.playerId(), snapshot);
                    })
                    .thenCompose(applied -> applied
                            ? database.removeAction(row.id(), row.snapshotId())
                                    .thenApply(ignored -> true)
                            : CompletableFuture.completedFuture(false))
                    .whenComplete((applied, error) -> {
                        synchronized (SyncManager.this) {
                            applyingConflicts.remove(row.id());
                        }
                        if (Boolean.TRUE.equals(applied)) {
                            logger.info("Conflict #" + row.snapshotId()
                                    + " applied to " + row.playerId());
                            logEvent("restore", row.playerId(), null,
                                    "id=" + row.snapshotId());
                        }
                    });
        }
    }

    /**
     * Runs on the player's thread, so the session is checked again: it may have left ACTIVE since
     * tick scheduled this.
     */
    private synchronized void autosaveSession(final Session session) {
        if (isCurrent(session) && session.phase == Phase.ACTIVE) {
            saveSnapshot(session, serverAdapter.collectData(session.playerId, enabledKinds()),
                    SaveReason.AUTOSAVE, serverAdapter.isDead(session.playerId), false);
        }
    }

    /**
     * A null alive means the request failed: only renewing is cleared and the stall timer keeps
     * running. A false alive fences this instance out for good. On success, a stall is cleared and
     * nextJournalRetry is reset so the next tick flushes the journal at once.
     */
    private synchronized void onDbPing(final long now, final Boolean alive) {
        renewing = false;
        if (alive == null || fencedOut) {
            return;
        }
        if (!alive) {
            stopSyncing();
            return;
        }
        lastHeartbeat = now;
        if (heartbeatStalled) {
            heartbeatStalled = false;
            nextJournalRetry = 0L;
            logger.info("Database reachable again");
        }
    }

    /**
     * Nothing is saved, journaled or released here: sessions are dropped and players kicked,
     * leaving the data to the instance that now holds the server name.
     */
    private void stopSyncing() {
        fencedOut = true;
        logger.severe("Another running instance took server-name '"
                + config.getServerName() + "': this server stops syncing "
                + "until restart, players disconnected, nothing written. Give "
                + "each server its own server-name in config.yml.");
        for (Session session : List.copyOf(sessions.values())) {
            sessions.remove(session.playerId, session);
            session.phase = Phase.LEAVING;
            serverAdapter.runForPlayer(session.playerId,
                    () -> serverAdapter.kickPlayer(session.playerId, "storage-down"));
        }
    }

    /**
     * Only ACTIVE players are frozen; WAITING sessions keep trying to claim. The capture runs on
     * each player's thread.
     */
    private void onHeartbeatStale() {
        heartbeatStalled = true;
        logger.warning("Heartbeat not written for "
                + (currentTime() - lastHeartbeat) / 1000L
                + " s: players frozen until the database answers");
        for (Session session : List.copyOf(sessions.values())) {
            if (session.phase == Phase.ACTIVE) {
                session.phase = Phase.FENCED;
                serverAdapter.runForPlayer(session.playerId, () -> fenceSession(session));
            }
        }
    }

    /**
     * Runs once per FENCED session. It captures the player's state, locks them, and queues a
     * non-forced FENCE snapshot for the journal, behind any write in flight, so the journal entry
     * follows what is already queued. flushJournal later sends it, and onJournalWritten unfreezes
     * or evicts the player.
     */
    private synchronized void fenceSession(final Session session) {
        if (!isCurrent(session) || session.phase != Phase.FENCED || session.fenced) {
            return;
        }
        session.fenced = true;
        Map<DataCategory, byte[]> data =
                serverAdapter.collectData(session.playerId, enabledKinds());
        boolean dead = serverAdapter.isDead(session.playerId);
        serverAdapter.lockPlayer(session.playerId);
        enqueueWrite(session.playerId, () -> {
            synchronized (SyncManager.this) {
                writeJournal(new PendingWrite(buildSnapshot(session, data,
                        SaveReason.FENCE, dead), session.version, false));
            }
            return completedVoid;
        });
    }

    private void flushJournal() {
        // A failed release is retried only when the player has no session, so a claim a live
        // session still uses is kept.
        for (UUID playerId : List.copyOf(failedCleanups)) {
            if (!sessions.containsKey(playerId)) {
                failedCleanups.remove(playerId);
                releaseOwnership(playerId);
            }
        }
        for (PendingWrite write : journal.getAll()) {
            UUID playerId = write.snapshot().getPlayerId();
            CompletableFuture<Void> pendingOp = pendingOps.get(playerId);
            // Entries are skipped while the player's queue is busy; the write in flight may
            // already cover them, and they are retried next interval.
            if (pendingOp != null && !pendingOp.isDone()) {
                continue;
            }
            enqueueWrite(playerId, () -> database
                    .saveSnapshot(write.snapshot(), write.expectedVersion(),
                            config.getServerName(), write.forced(), hooks.enabled)
                    .handle((saved, error) -> {
                        onJournalWritten(write, saved, error);
                        return null;
                    }));
        }
    }

    /**
     * A transient error leaves the entry in the journal. A permanent error quarantines it,
     * releases ownership and drops the session unless it is WAITING, kicking a player who has not
     * quit. A save unfreezes a FENCED player with a new lease, while a refusal evicts them. A LEAVING
     * session is removed, and ownership is released only after a non-forced save.
     */
    private synchronized void onJournalWritten(final PendingWrite write,
                                               final Boolean saved,
                                               final Throwable error) {
        // Transient error: the entry stays in the journal for the next retry interval.
        if (error != null && !isPermanentFailure(error)) {
            return;
        }
        UUID playerId = write.snapshot().getPlayerId();
        Session session = sessions.get(playerId);
        if (error != null) {
            logRefused(write, error);
            releaseOwnership(playerId);
            if (session != null && session.phase != Phase.WAITING) {
                sessions.remove(playerId, session);
                if (session.phase != Phase.LEAVING) {
                    serverAdapter.runForPlayer(playerId,
                            () -> serverAdapter.kickPlayer(playerId, "storage-down"));
                }
            }
            return;
        }
        if (saved) {
            journal.discard(write);
            logEvent("save", playerId, write.snapshot(), "from=journal");
        } else {
            resolveConflict(write, "pending write refused (this server no longer holds the data)");
        }
        // A WAITING session has not loaded data yet, so a journal result must not change its
        // version or phase.
        if (session == null || session.phase == Phase.WAITING) {
            return;
        }
        if (saved) {
            session.version = write.snapshot().getVersion();
            session.lastSnapshot = write.snapshot();
        }
        if (session.phase == Phase.FENCED) {
            if (saved) {
                session.phase = Phase.ACTIVE;
                session.fenced = false;
                session.leaseUntil = currentTime()
                        + config.getAutosaveSeconds() * 1000L;
                serverAdapter.runForPlayer(playerId, () -> serverAdapter.unlockPlayer(playerId));
            } else {
                evict(session);
            }
        } else if (session.phase == Phase.LEAVING) {
            sessions.remove(playerId, session);
            if (saved && !write.forced()) {
                releaseOwnership(playerId);
            }
        }
    }

    /**
     * Replays the journal one entry at a time. A transient error fails the returned future before
     * releaseOwnedBy is reached, so this server keeps its claims. An accepted entry is discarded,
     * and a refused one becomes a conflict snapshot. Permanent errors are quarantined and replay
     * continues. Afterwards, claims still held by this server name are released and open conflicts
     * are listed; a listing error is only logged.
     */
    CompletableFuture<Void> recoverOnStart() {
        CompletableFuture<Void> chain = completedVoid;
        for (PendingWrite write : journal.getAll()) {
            chain = chain.thenCompose(ignored -> database
                    .saveSnapshot(write.snapshot(), write.expectedVersion(),
                            config.getServerName(), write.forced(), hooks.enabled))
                    .handle((saved, error) -> {
                        if (error != null) {
                            return isPermanentFailure(error)
                                    ? failPending(write, error)
                                    : CompletableFuture.<Void>failedFuture(error);
                        }
                        if (saved) {
                            journal.discard(write);
                            return completedVoid;
                        }
                        return database.saveConflictSnapshot(write.snapshot())
                                .handle((id, error2) -> {
                                    if (error2 != null) {
                                        return isPermanentFailure(error2)
                                                ? failPending(write, error2)
                                                : CompletableFuture.<Void>failedFuture(error2);
                                    }
                                    journal.discard(write);
                                    logger.warning("Conflict #" + id + " for "
                                            + write.snapshot().getPlayerId()
                                            + ": pending write refused at startup (/safesync conflicts)");
                                    return completedVoid;
                                })
                                .thenCompose(future -> future);
                    })
                    .thenCompose(future -> future);
        }
        return chain
                .thenCompose(ignored -> database.releaseOwnedBy(config.getServerName()))
                .thenAccept(count -> {
                    if (count > 0) {
                        logger.info("Released " + count
                                + " player(s) held by this server before it stopped");
                    }
                })
                .thenCompose(ignored -> database.listOpenSnapshots()
                        .handle((rows, error) -> {
                            if (error != null) {
                                logger.log(Level.WARNING,
                                        "Cannot list the open conflicts", error);
                            } else if (!rows.isEmpty()) {
                                warnConflicts(rows);
                            }
                            return null;
                        }));
    }

    /**
     * Lists at most 10 rows: with 13 rows it logs the header, 10 row lines and "… and 3 more".
     */
    private void warnConflicts(final List<SnapshotRecord> rows) {
        logger.warning(rows.size() + " open conflict(s) or local copies to "
                + "review (/safesync conflict <id> view|apply|discard):");
        for (SnapshotRecord row : rows.subList(0, Math.min(10, rows.size()))) {
            logger.warning("  #" + row.id() + " " + row.kind()
                    + " player=" + row.playerId()
                    + " group=" + row.group()
                    + " server=" + row.server()
                    + " cause=" + row.reason()
                    + " at " + Instant.ofEpochMilli(row.createdAt()));
        }
        if (rows.size() > 10) {
            logger.warning("  … and " + (rows.size() - 10)
                    + " more (/safesync conflicts)");
        }
    }

    /**
     * Quarantines under the monitor because the journal is shared with the live paths, then
     * returns a finished future so replay moves on to the next entry.
     */
    private synchronized CompletableFuture<Void> failPending(
            final PendingWrite write, final Throwable error) {
        logRefused(write, error);
        return completedVoid;
    }

    /**
     * Under the monitor, shuttingDown is set, WAITING sessions are dropped, and every ACTIVE
     * player is captured and given a forced SHUTDOWN save. The wait happens outside the monitor,
     * since the save callbacks need it. Players whose write is still queued after the wait are
     * journaled as forced writes, then the server is marked expired, waiting up to 2 s.
     */
    void shutdown(final Duration duration) {
        List<Session> stopping = new ArrayList<>();
        List<CompletableFuture<Void>> pending;
        synchronized (this) {
            shuttingDown = true;
            for (Session session : List.copyOf(sessions.values())) {
                switch (session.phase) {
                    case WAITING:
                        removeSession(session);
                        break;
                    case ACTIVE:
                        session.phase = Phase.LEAVING;
                        serverAdapter.prepareForCapture(session.playerId);
                        session.capturedData =
                                serverAdapter.collectData(session.playerId, enabledKinds());
                        session.capturedDead = serverAdapter.isDead(session.playerId);
                        stopping.add(session);
                        saveSnapshot(session, session.capturedData,
                                SaveReason.SHUTDOWN, session.capturedDead, true);
                        break;
                    default:
                        break;
                }
            }
            // The copy is taken inside the lock so it holds each player's tail, including the
            // shutdown saves just queued.
            pending = List.copyOf(pendingOps.values());
        }
        try {
            CompletableFuture.allOf(pending
                            .toArray(CompletableFuture[]::new))
                    .get(duration.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeoutError) {
            logger.warning("Database too slow at shutdown: unsaved players "
                    + "kept in the local journal");
        } catch (Exception error) {
            logger.log(Level.WARNING, "Shutdown save interrupted", error);
        }
        synchronized (this) {
            for (Session session : stopping) {
                CompletableFuture<Void> pendingOp = pendingOps.get(session.playerId);
                // A session that is no longer current was already removed by onSaveDone after its
                // forced save completed, so it is not journaled again.
                if (pendingOp != null && !pendingOp.isDone() && isCurrent(session)) {
                    writeJournal(new PendingWrite(buildSnapshot(session,
                            session.capturedData, SaveReason.SHUTDOWN,
                            session.capturedDead), session.version, true));
                }
            }
        }
        try {
            database.expireServer(config.getServerName(), instanceId)
                    .get(2, TimeUnit.SECONDS);
        } catch (Exception error) {
            logger.fine("Server not marked stopped: " + error);
        }
    }

    /**
     * Builds one line such as "save player=… group=… server=… v=4 cause=AUTOSAVE from=journal";
     * the version and cause are left out when there is no snapshot.
     */
    private void logEvent(final String kind, final UUID playerId,
                          final PlayerSnapshot snapshot, final String extra) {
        hooks.logger.accept(kind + " player=" + playerId
                + " group=" + config.getGroup()
                + " server=" + config.getServerName()
                + (snapshot == null ? "" : " v=" + snapshot.getVersion()
                + " cause=" + snapshot.getReason())
                + (extra.isEmpty() ? "" : " " + extra));
    }

    /**
     * Only when hooks are enabled, and at most once a minute per player: after a prune at 0, a
     * save at 45000 skips it and one at 60000 prunes. Failures are only logged.
     */
    private void cleanupHistory(final UUID playerId) {
        if (!hooks.enabled) {
            return;
        }
        long now = currentTime();
        Long last = lastCleanup.get(playerId);
        if (last != null && now - last < 60000L) {
            return;
        }
        lastCleanup.put(playerId, now);
        database.pruneHistory(playerId, config.getGroup(),
                        config.getHistoryKeepLast(), config.getHistoryKeepDays())
                .exceptionally(error -> {
                    logger.log(Level.WARNING, "History cleanup of "
                            + playerId + " failed", error);
                    return 0;
                });
    }

    /**
     * Compares by identity, so a session replaced by a later join for the same player reports
     * false.
     */
    private boolean isCurrent(final Session session) {
        return sessions.get(session.playerId) == session;
    }

    /**
     * Intersection of the configured types and those with a serializer, as a fresh set on each
     * call.
     */
    private Set<DataCategory> enabledKinds() {
        Set<DataCategory> set = EnumSet.noneOf(DataCategory.class);
        set.addAll(config.getSyncedTypes());
        set.retainAll(hooks.serializers.keySet());
        return set;
    }

    private long currentTime() {
        return timeSource.getAsLong();
    }

    /**
     * The claim lease in milliseconds: heartbeatStaleSeconds times 1000.
     */
    private long leaseMillis() {
        return config.getHeartbeatStaleSeconds() * 1000L;
    }
}
