/*
 * Plugin entry point that loads config and messages, registers the listeners and the admin
 * command, and then starts the sync backend asynchronously. startSync validates the settings
 * captured at enable time and creates the database and the async repository. awaitReady then
 * registers this server and retries every five seconds on storage errors or while the server name
 * may still be held. Only an OK outcome, after start-up recovery, publishes the SyncManager in
 * sync and schedules its 200 ms tick. Players who join before that are kicked while storage is
 * still starting, but join unsynced after a permanent failure.
 */
package alnoria.safesync;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class SafeSync extends JavaPlugin implements Listener {

    /**
     * Set once in the constructor from whether the PaidFeatures class can be loaded. It selects
     * the edition string, the extra listeners and the wording of the update message.
     */
    private final boolean paidEdition;
    /**
     * Listeners created by PaidFeatures. applyConfig unregisters and replaces them on every run,
     * so a reload does not leave duplicate handlers registered.
     */
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Replaced as whole objects by applyConfig. They are volatile so that async callbacks reading
     * them see the latest reference.
     */
    private volatile PluginState settings;
    private volatile SyncSettings syncConfig;
    /**
     * Written by the update check's async callback and read by onJoin. It stays null unless a
     * newer release was found.
     */
    private volatile UpdateChecker.Release latestRelease;

    private DatabaseManager database;
    private SyncRepository storage;
    /**
     * The settings startSync actually used. A reload changes syncConfig but not this field, so the
     * commands keep describing the running backend.
     */
    private SyncSettings activeConfig;
    private final FrozenPlayerListener playerListener = new FrozenPlayerListener();
    private final SnapshotViewListener viewListener = new SnapshotViewListener(this);
    /**
     * Null until registration returns OK, and null again once onDisable starts. attachPlayer and
     * the commands treat null as "sync not running".
     */
    private volatile SyncManager sync;
    /**
     * Starts true, so players joining during start-up are kicked with the storage-down message. It
     * is set false on invalid config, NAME_IN_USE or GROUP_FULL, after which players join
     * unsynced.
     */
    private volatile boolean storageUp = true;
    private ScheduledTask syncTask;
    private final AuthMeGuard playerGate = new AuthMeGuard(this);

    public SafeSync() {
        this.paidEdition = classExists("alnoria.safesync.PaidFeatures");
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        Messages.load(this);
        // Only when the file parses: add missing default keys and save.
        if (ConfigValidator.validateFile(configFile(), getLogger()::severe)) {
            getConfig().options().copyDefaults(true);
            saveConfig();
        }
        FloodgateBridge.refreshEnabled();
        // Must run before startSync, which reads syncConfig and settings.
        applyConfig();
        getServer().getPluginManager().registerEvents(this, this);

        getServer().getPluginManager().registerEvents(playerListener, this);
        getServer().getPluginManager().registerEvents(new PlayerEventListener(this), this);
        getServer().getPluginManager().registerEvents(viewListener, this);
        playerGate.hookAuthMe();

        SafeSyncCommand command = new SafeSyncCommand(this);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register("safesync", "SafeSync administration",
                        List.of(), command));

        // Returns before storage is ready, because registration and recovery complete
        // asynchronously in awaitReady.
        startSync();

        String version = getPluginMeta().getVersion();
        getLogger().info(Messages.translate("enabled", version,
                Messages.translate(paidEdition ? "edition-full" : "edition-free")));
        // The check runs asynchronously. Its callback stores the release for onJoin and logs it;
        // only the free edition's message includes the release URL.
        if (getConfig().getBoolean("update-check")) {
            UpdateChecker.checkForUpdate(version, release -> {
                latestRelease = release;
                getLogger().warning(paidEdition
                        ? Messages.translate("update-full", release.tag(), version)
                        : Messages.translate("update-free", release.tag(), version, release.url()));
            });
        }
    }

    private void applyConfig() {
        Messages.load(this);
        settings = PluginState.create();

        // Unregistering first is what keeps repeated reloads from stacking handlers.
        listeners.forEach(HandlerList::unregisterAll);
        listeners.clear();
        if (paidEdition) {
            listeners.addAll(loadPaidFeatures());
        }
        listeners.forEach(listener -> getServer().getPluginManager().registerEvents(listener, this));

        // The first callback receives the names of fields that only the paid edition honours. The
        // second takes other warning text.
        syncConfig = SyncSettings.fromConfig(getConfig(), paidEdition,
                field -> getLogger().warning(Messages.translate("config.full-only-field",
                        field, "https://shop.example/b/safesync")),
                getLogger()::warning);
        // Taken from the freshly parsed settings, so a reload updates the commands frozen players
        // may use.
        playerListener.setAllowedCommands(syncConfig.getFrozenCommands());
    }

    private void startSync() {
        // Reads the volatile field once into a local, so validation, the manager and every retry
        // use the same settings even if a reload replaces syncConfig.
        SyncSettings config = this.syncConfig;
        this.activeConfig = config;

        String invalid = config.validate();
        if (invalid != null) {
            // Invalid config: no storage, so this server does not sync.
            storageUp = false;
            getLogger().severe(invalid + ": this server does NOT sync. Fix config.yml and restart.");
            return;
        }
        storageUp = true;
        database = DatabaseManager.create(config.getStorage(), getLogger());
        storage = new AsyncSyncStore(database);
        SyncManager manager = new SyncManager(
                new PlayerStateManager(this, playerListener, () -> settings, () -> config),
                storage,
                new SnapshotStore(new File(getDataFolder(), "pending"), getLogger()),
                config, settings, Clock.systemUTC(), getLogger(), SafeSync::nowMillis);
        // The safesync.slowLoad system property sets the load delay. Long.getLong falls back to 0
        // when the property is absent or not a number.
        manager.setLoadDelay(Long.getLong("safesync.slowLoad", 0));
        // The first attempt's start time is passed through every retry, so the name-wait window
        // counts from the first attempt.
        awaitReady(storage, manager, config, nowMillis());
    }

    /** Monotonic milliseconds, for measuring elapsed time. */
    static long nowMillis() {
        // Derived from nanoTime, so it is unaffected by wall-clock changes; for example, 1,500,000
        // ns becomes 1 ms.
        return System.nanoTime() / 1_000_000L;
    }

    private void awaitReady(SyncRepository storage, SyncManager manager, SyncSettings config, long startedMillis) {
        // Recovery runs only after an OK registration. Every other outcome passes through
        // unchanged to the completion handler.
        storage.registerServer(config.getServerName(), manager.getInstanceId(), config.getGroup(),
                        paidEdition ? "full" : "free", getServer().getUnsafe().getDataVersion(),
                        settings.saveSlots, config.getHeartbeatStaleSeconds() * 1000L)
                .thenCompose(outcome -> outcome == SyncQueries.RegisterOutcome.OK
                        ? manager.recoverOnStart().thenApply(ignored -> outcome)
                        : CompletableFuture.completedFuture(outcome))
                .whenComplete((outcome, error) -> {
                    // A callback that arrives after the plugin was disabled does nothing, so no
                    // retry or tick is scheduled for a disabled plugin.
                    if (!isEnabled()) {
                        return;
                    }
                    // Storage failures are logged with their unwrapped cause and retried every
                    // five seconds, with no limit on the number of attempts.
                    if (error != null) {
                        getLogger().warning(Messages.translate("sync.storage-retry",
                                config.getStorage(), error.getCause() == null ? error : error.getCause()));
                        getServer().getAsyncScheduler().runDelayed(this,
                                task -> awaitReady(storage, manager, config, startedMillis), 5, TimeUnit.SECONDS);
                        return;
                    }
                    // The name-wait window is the stale timeout plus one heartbeat interval. With
                    // 30 s stale and a 10 s heartbeat, the window is 40 s. A NAME_IN_USE at 12 s
                    // elapsed is retried; one at 41 s falls through to the switch and becomes
                    // final.
                    long elapsed = nowMillis() - startedMillis;
                    long staleTimeout = config.getHeartbeatStaleSeconds() * 1000L;
                    if (outcome == SyncQueries.RegisterOutcome.NAME_IN_USE
                            && elapsed < staleTimeout + config.getHeartbeatSeconds() * 1000L) {
                        // The name may still be held by a server whose heartbeat has not
                        // gone stale yet: keep retrying until it must have.
                        if (elapsed < 5_000L) {
                            getLogger().warning(Messages.translate("sync.name-wait",
                                    config.getServerName(), config.getHeartbeatStaleSeconds()));
                        }
                        getServer().getAsyncScheduler().runDelayed(this,
                                task -> awaitReady(storage, manager, config, startedMillis), 5, TimeUnit.SECONDS);
                        return;
                    }
                    switch (outcome) {
                        case OK -> {
                            this.sync = manager;
                            // The first tick comes 200 ms after the server is ready, then one
                            // every 200 ms on the async scheduler.
                            syncTask = getServer().getAsyncScheduler()
                                    .runAtFixedRate(this, task -> manager.tick(),
                                            200L, 200L, TimeUnit.MILLISECONDS);
                            getLogger().info(Messages.translate("sync.ready",
                                    config.getServerName(), config.getGroup()));
                        }
                        case NAME_IN_USE -> {
                            storageUp = false;
                            getLogger().severe(Messages.translate("sync.name-in-use", config.getServerName()));
                        }
                        case GROUP_FULL -> {
                            storageUp = false;
                            getLogger().severe(Messages.translate("sync.group-full",
                                    config.getGroup(), "https://shop.example/b/safesync"));
                        }
                        // Any other outcome leaves sync null and storageUp true. Joining players
                        // then keep getting the start-up kick.
                        default -> {
                        }
                    }
                });
    }

    void handlePlayer(Player player) {
        // While sync runs, a true result from markPendingLogin defers the player, and attachPlayer
        // is not called here.
        if (sync != null && playerGate.markPendingLogin(player)) {
            return;
        }
        attachPlayer(player);
    }

    void attachPlayer(Player player) {
        SyncManager current = sync;
        if (current != null) {
            // The name is saved alongside the join so that commands can later resolve this player
            // by name.
            current.handleJoin(player.getUniqueId());
            storage.saveName(player.getUniqueId(), player.getName());
        } else if (storageUp) {
            // Backend still starting up: transient, the player can just reconnect.
            player.getScheduler().run(this, task ->
                    player.kick(Messages.component(player, "storage-down")), null);
        }
        // Permanent storage failure: the startup log already carries the fix;
        // the player gets no kick, they join a normal unsynced server.
    }

    AuthMeGuard getPlayerGate() {
        return playerGate;
    }

    SyncManager getSync() {
        return sync;
    }

    SyncRepository getStorage() {
        return storage;
    }

    SyncSettings getActiveConfig() {
        return activeConfig;
    }

    SnapshotViewListener getViewListener() {
        return viewListener;
    }

    @Override
    public void onDisable() {
        // The tick is cancelled first, so no new tick starts while the manager shuts down.
        if (syncTask != null) {
            syncTask.cancel();
        }
        SyncManager manager = sync;
        // Clearing the field before shutdown makes joins and commands treat sync as down during
        // the up to 10 s shutdown.
        sync = null;
        if (manager != null) {
            manager.shutdown(Duration.ofSeconds(10));
        }
        if (database != null) {
            // The database is closed last, after the manager's shutdown has had its time.
            database.shutdown();
        }
    }

    /**
     * Reloads messages and settings only when the file parses. Returns whether it did:
     * a hand-broken config must never wipe the in-memory settings.
     */
    boolean reloadPluginConfig() {
        if (!ConfigValidator.validateFile(configFile(), getLogger()::severe)) {
            return false;
        }
        // Only messages and settings are refreshed. The storage, the running manager and
        // activeConfig stay as they were set at enable.
        reloadConfig();
        applyConfig();
        return true;
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    @SuppressWarnings("unchecked")
    private List<Listener> loadPaidFeatures() {
        try {
            Class<?> features = Class.forName("alnoria.safesync.PaidFeatures");
            // Invokes the static create(SafeSync) reflectively. Any reflective failure is rethrown
            // as IllegalStateException out of applyConfig.
            return (List<Listener>) features.getMethod("create", SafeSync.class).invoke(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean isPaidEdition() {
        return paidEdition;
    }

    PluginState getSettings() {
        return settings;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UpdateChecker.Release release = latestRelease;
        // A notice is sent only when a newer release was found and the joining player holds
        // safesync.admin.
        if (release != null && event.getPlayer().hasPermission("safesync.admin")) {
            String current = getPluginMeta().getVersion();
            event.getPlayer().sendMessage(paidEdition
                    ? Messages.component(event.getPlayer(), "update-full", release.tag(), current)
                    : Messages.component(event.getPlayer(), "update-free", release.tag(), current, release.url()));
        }
    }

    private static boolean classExists(String name) {
        try {
            // If the class is present, this also initialises it.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
