/*
 * Handles /safesync. execute routes the first argument to a subcommand: claim is open to every
 * sender, while every other subcommand needs safesync.admin. Subcommands that need storage are
 * refused when the backend never started. Storage work chains CompletableFutures from
 * SyncRepository and replies from the completion callbacks, with a final whenComplete that reports
 * any failure as storage-error. Open snapshots (conflicts) can be listed, viewed as a per-category
 * diff against the current snapshot, discarded, or queued for apply. Several subcommands are
 * delegated to consumers held by PluginState, and suggest applies the same permission rule to tab
 * completion.
 */
package alnoria.safesync;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class SafeSyncCommand implements BasicCommand {

    /**
     * The order here is the order in which tab completion offers subcommands.
     */
    static final List<String> SUBCOMMANDS = List.of("status", "conflicts", "conflict", "unlock",
            "history", "restore", "import", "claim", "reload", "version");
    /**
     * Shows snapshot creation times in the server's default time zone.
     */
    static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final SafeSync plugin;

    SafeSyncCommand(SafeSync plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // With no arguments the subcommand is "". That value passes the storage check and ends in
        // the usage message.
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Handled before the permission check, so senders without safesync.admin can still reach
        // the claim consumer.
        if (subcommand.equals("claim")) {
            plugin.getSettings().restoreCommand.accept(sender, args);
            return;
        }
        if (!sender.hasPermission("safesync.admin")) {
            sender.sendMessage(Messages.prefixed(sender, "no-permission"));
            return;
        }
        // Storage is null only when startSync found invalid settings. In that case only reload,
        // version and the bare command proceed, and the reply repeats the validation message.
        if (plugin.getStorage() == null && !List.of("reload", "version", "").contains(subcommand)) {
            sender.sendMessage(Messages.prefixed(sender, "storage-error",
                    plugin.getActiveConfig().validate()));
            return;
        }
        switch (subcommand) {
            case "status" -> showStatus(sender);
            case "conflicts" -> showConflicts(sender);
            case "conflict" -> showConflict(sender, args);
            case "unlock" -> unlockPlayer(sender, args);
            // These three delegate the full argument array to consumers from PluginState.
            case "history" -> plugin.getSettings().exportCommand.accept(sender, args);
            case "restore" -> plugin.getSettings().importCommand.accept(sender, args);
            case "import" -> plugin.getSettings().backupCommand.accept(sender, args);
            // reloadPluginConfig returns false when the file fails validation, and the in-memory
            // settings are then left untouched.
            case "reload" -> sender.sendMessage(Messages.prefixed(sender,
                    plugin.reloadPluginConfig() ? "reload.done" : "reload.failed"));
            case "version" -> sender.sendMessage(Messages.prefixed(sender, "version",
                    plugin.getPluginMeta().getVersion(),
                    Messages.translate(plugin.isPaidEdition() ? "edition-full" : "edition-free")));
            default -> sender.sendMessage(Messages.prefixed(sender, "usage"));
        }
    }

    private void showStatus(CommandSender sender) {
        SyncSettings config = plugin.getActiveConfig();
        SyncRepository storage = plugin.getStorage();
        // The server list and the group's players are fetched together and combined. The open
        // snapshots are fetched only after that, and a failure at any stage goes straight to
        // whenComplete.
        storage.listServers().thenCombine(storage.listGroupPlayers(config.getGroup()), (servers, players) -> {
            sender.sendMessage(Messages.prefixed(sender, "status.header",
                    config.getServerName(), config.getGroup()));
            long staleMillis = config.getHeartbeatStaleSeconds() * 1000L;
            for (SyncQueries.ServerRecord server : servers) {
                // Alive means the heartbeat is younger than the stale timeout. With a 30 s
                // timeout, a 12,000 ms age shows as alive and "12". A 90,000 ms age shows as down
                // and "90".
                boolean alive = server.heartbeatAge() < staleMillis;
                // Heartbeat ages over a day are shown as "-".
                String age = server.heartbeatAge() > 24L * 60 * 60 * 1000 ? "-"
                        : String.valueOf(server.heartbeatAge() / 1000);
                sender.sendMessage(Messages.prefixed(sender, "status.server", server.name(), server.group(),
                        server.edition(), server.version(), age,
                        Messages.plainText(sender, alive ? "status.alive" : "status.down")));
            }
            // Counts held players per owner server. TreeMap sorts the owners by name, giving text
            // such as "a: 2, b: 5".
            Map<String, Long> heldByOwner = players.stream()
                    .collect(Collectors.groupingBy(SyncQueries.PlayerRecord::owner, TreeMap::new, Collectors.counting()));
            sender.sendMessage(heldByOwner.isEmpty()
                    ? Messages.prefixed(sender, "status.none")
                    : Messages.prefixed(sender, "status.held", heldByOwner.entrySet().stream()
                            .map(entry -> entry.getKey() + ": " + entry.getValue())
                            .collect(Collectors.joining(", "))));
            return null;
        }).thenCompose(ignored -> storage.listOpenSnapshots())
                .whenComplete((open, error) -> {
                    if (error != null) {
                        sender.sendMessage(Messages.prefixed(sender, "storage-error", errorText(error)));
                        return;
                    }
                    // When sync is not running, the session and journal counts are shown as 0.
                    SyncManager sync = plugin.getSync();
                    sender.sendMessage(Messages.prefixed(sender, "status.local",
                            sync == null ? 0 : sync.sessionCount(),
                            sync == null ? 0 : sync.journalCount(),
                            open.size()));
                });
    }

    private void showConflicts(CommandSender sender) {
        SyncRepository storage = plugin.getStorage();
        // Names are looked up once per distinct player. The lookup runs even when there are no
        // open snapshots, with an empty list.
        storage.listOpenSnapshots().thenCompose(open -> storage.lookupNames(
                        open.stream().map(SnapshotRecord::playerId).distinct().toList())
                .thenAccept(names -> {
                    if (open.isEmpty()) {
                        sender.sendMessage(Messages.prefixed(sender, "conflicts.none"));
                        return;
                    }
                    sender.sendMessage(Messages.prefixed(sender, "conflicts.header", open.size()));
                    for (SnapshotRecord row : open) {
                        sender.sendMessage(Messages.prefixed(sender, "conflicts.line",
                                row.id(), playerName(names, row.playerId()), row.kind(), row.server(),
                                TIME_FORMAT.format(Instant.ofEpochMilli(row.createdAt())),
                                row.reason(), row.id()));
                    }
                }))
                .whenComplete((ignored, error) -> {
                    if (error != null) {
                        sender.sendMessage(Messages.prefixed(sender, "storage-error", errorText(error)));
                    }
                });
    }

    private void showConflict(CommandSender sender, String[] args) {
        // Accepts both "#12" and "12". A missing or non-numeric id, or an action other than view,
        // apply or discard, gets the usage message. The action defaults to view.
        Long snapshotId = args.length > 1 ? parseLongOrNull(args[1].replace("#", "")) : null;
        String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "view";
        if (snapshotId == null || !List.of("view", "apply", "discard").contains(action)) {
            sender.sendMessage(Messages.prefixed(sender, "usage"));
            return;
        }
        SyncRepository storage = plugin.getStorage();
        storage.listOpenSnapshots().thenCompose(rows -> {
            // Only snapshots still open can be acted on; any other id reports not-found.
            SnapshotRecord row = rows.stream().filter(candidate -> candidate.id() == snapshotId)
                    .findFirst().orElse(null);
            if (row == null) {
                sender.sendMessage(Messages.prefixed(sender, "conflict.not-found", snapshotId));
                // The chain gets a future that completes with null, and an error from that call
                // still reaches the final handler.
                return storage.currentTime().thenApply(now -> null);
            }
            return storage.lookupNames(List.of(row.playerId())).thenCompose(names ->
                    runConflictAction(sender, storage, row, action, playerName(names, row.playerId())));
        }).whenComplete((ignored, error) -> {
            if (error != null) {
                sender.sendMessage(Messages.prefixed(sender, "storage-error", errorText(error)));
            }
        });
    }

    private CompletableFuture<?> runConflictAction(CommandSender sender, SyncRepository storage,
                                                   SnapshotRecord row, String action, String name) {
        long id = row.id();
        // The action is already limited to view, apply or discard, so default handles view.
        return switch (action) {
            case "discard" -> storage.setSnapshotState(id, "DISCARDED")
                    .thenAccept(ignored -> sender.sendMessage(Messages.prefixed(sender, "conflict.discarded", id)));
            // The group's queued actions are read first, so the duplicate check below can run
            // against them.
            case "apply" -> storage.listActions(row.group())
                    .thenCompose(queued -> {
                        // Queuing is idempotent: a snapshot already among the group's queued actions
                        // is not recorded again.
                        if (queued.stream().anyMatch(queuedAction -> queuedAction.snapshotId() == id)) {
                            sender.sendMessage(Messages.prefixed(sender, "conflict.already-queued", id));
                            return CompletableFuture.completedFuture(null);
                        }
                        return storage.recordAction(row.playerId(), row.group(), id)
                                .thenAccept(ignored -> sender.sendMessage(Messages.prefixed(sender,
                                        "conflict.queued", id, name)));
                    });
            // Loads the stored snapshot and the player's current snapshot together. The current
            // snapshot may be null.
            default -> storage.loadSnapshotById(id).thenCombine(
                    storage.loadCurrentSnapshot(row.playerId(), row.group()), (stored, current) -> {
                        showConflictDiff(sender, row, name, stored, current);
                        return null;
                    });
        };
    }

    private void showConflictDiff(CommandSender sender, SnapshotRecord row, String name,
                                  PlayerSnapshot stored, PlayerSnapshot current) {
        sender.sendMessage(Messages.prefixed(sender, "conflict.view", row.id(), name, row.kind(),
                row.server(), TIME_FORMAT.format(Instant.ofEpochMilli(row.createdAt())), row.reason()));
        // Keeps categories present in either snapshot whose bytes differ. With no current
        // snapshot, every category that stored holds counts as differing. A category held only by
        // the current snapshot also counts, because Arrays.equals(null, bytes) is false.
        String differing = Arrays.stream(DataCategory.values())
                .filter(category -> stored.getContents().containsKey(category)
                        || current != null && current.getContents().containsKey(category))
                .filter(category -> current == null
                        || !Arrays.equals(stored.getContents().get(category), current.getContents().get(category)))
                .map(DataCategory::configKey)
                .collect(Collectors.joining(", "));
        sender.sendMessage(differing.isEmpty()
                ? Messages.prefixed(sender, "conflict.same")
                : Messages.prefixed(sender, "conflict.diff", differing));
        sender.sendMessage(Messages.prefixed(sender, "conflict.hint", row.id(), row.id()));
        // Only a player sender gets the inventory view; other senders get the text alone.
        if (sender instanceof Player player) {
            plugin.getViewListener().openView(player, stored, "#" + row.id() + " " + name);
        }
    }

    private void unlockPlayer(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Messages.prefixed(sender, "usage"));
            return;
        }
        String target = args[1];
        // Without "confirm" the lock is not touched; the reply only shows the owner and whether it
        // is alive.
        boolean confirmed = args.length > 2 && args[2].equalsIgnoreCase("confirm");
        SyncSettings config = plugin.getActiveConfig();
        SyncRepository storage = plugin.getStorage();
        findUuid(storage, target).thenCompose(uuid -> {
            if (uuid == null) {
                return unknownPlayer(sender, target, storage);
            }
            return storage.getOwnerServer(uuid, config.getGroup()).thenCompose(owner -> {
                // A lock with no owner, or owned by "#linked", is reported as free.
                if (owner == null || owner.equals("#linked")) {
                    sender.sendMessage(Messages.prefixed(sender, "unlock.free", target));
                    return storage.currentTime().thenApply(now -> null);
                }
                if (confirmed) {
                    // A false result from releaseIfOwned is reported as the player already being
                    // free.
                    return storage.releaseIfOwned(uuid, config.getGroup()).thenAccept(released ->
                            sender.sendMessage(released
                                    ? Messages.prefixed(sender, "unlock.done", target, owner)
                                    : Messages.prefixed(sender, "unlock.free", target)));
                }
                return storage.listServers().thenAccept(servers -> {
                    // The owner counts as alive only if a registered server of that name has a
                    // heartbeat younger than the stale timeout.
                    boolean alive = servers.stream()
                            .anyMatch(server -> server.name().equals(owner)
                                    && server.heartbeatAge() < config.getHeartbeatStaleSeconds() * 1000L);
                    sender.sendMessage(Messages.prefixed(sender, "unlock.ask", target, owner,
                            Messages.plainText(sender, alive ? "status.alive" : "status.down"), target, target));
                });
            });
        }).whenComplete((ignored, error) -> {
            if (error != null) {
                sender.sendMessage(Messages.prefixed(sender, "storage-error", errorText(error)));
            }
        });
    }

    // --- helpers ---

    static CompletableFuture<UUID> findUuid(SyncRepository storage, String name) {
        // Lookup order is the exact online name, then the repository's stored name, then the
        // server's offline cache. The result is null when all three miss.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(online.getUniqueId());
        }
        return storage.findUuidByName(name).thenApply(uuid -> {
            if (uuid != null) {
                return uuid;
            }
            OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
            return cached == null ? null : cached.getUniqueId();
        });
    }

    static CompletableFuture<Void> unknownPlayer(CommandSender sender, String name, SyncRepository storage) {
        sender.sendMessage(Messages.prefixed(sender, "unknown-player", name));
        // Sends the message, then returns a future that completes with null, so callers can return
        // it inside their chains.
        return storage.currentTime().thenApply(now -> null);
    }

    static String playerName(Map<UUID, String> names, UUID playerId) {
        // Falls back from the names map to the server's offline player name, and finally to the
        // UUID string.
        String name = names.get(playerId);
        if (name == null) {
            name = Bukkit.getOfflinePlayer(playerId).getName();
        }
        return name == null ? playerId.toString() : name;
    }

    static Long parseLongOrNull(String text) {
        try {
            // Returns null instead of throwing for text that is not numeric or is out of long
            // range.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String errorText(Throwable error) {
        // Unwraps one level, because failed futures usually wrap the real error in a
        // CompletionException. The output reads like "SQLException: message".
        Throwable cause = error.getCause() == null ? error : error.getCause();
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        boolean isAdmin = source.getSender().hasPermission("safesync.admin");
        if (args.length <= 1) {
            // Non-admins are only offered "claim".
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            // An admin typing "c" gets conflicts, conflict and claim; a non-admin typing "c" gets
            // only claim.
            return SUBCOMMANDS.stream()
                    .filter(sub -> (isAdmin || sub.equals("claim")) && sub.startsWith(prefix))
                    .toList();
        }
        if (!isAdmin) {
            return List.of();
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Online player names are matched case-insensitively against the typed prefix.
        if (args.length == 2 && sub.equals("unlock")) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        if (args.length == 3 && sub.equals("conflict")) {
            return List.of("view", "apply", "discard").stream().filter(name -> name.startsWith(last)).toList();
        }
        if (args.length == 3 && sub.equals("unlock")) {
            return List.of("confirm");
        }
        return List.of();
    }
}
