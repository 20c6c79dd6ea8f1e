/*
 * Drives the admin commands on a running server and checks their console, chat, inventory and
 * database output. Most cases start server alpha with Alice joined and loaded. The conflict helper
 * then plants a conflict row straight through SnapshotQueries, after which the case sends command
 * lines and waits for the expected answers. until polls for output that appears later.
 */
package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 7 to 13: conflicts, status, unlock, reload/version/usage/permission, full-edition commands, tab completion, snapshot view. */
class CommandTest extends ServerHarness {

    @Test
    void conflictIsListedViewedQueuedOnceAppliedOnlineAndDiscarded() throws Exception {
        Server s = ready("alpha").joinLoaded("Alice");
        long id = conflict("Alice");
        // Alice quits before the apply, so the apply can only be queued. The diamonds given first
        // belong to her current data and must be gone once the conflict is applied.
        s.run("give Alice DIAMOND 2", "quit Alice", "safesync conflicts").await("#" + id + " Alice CONFLICT from alpha");
        // The helper overlaid the inventory and ender chest, so these are the two categories
        // listed as different.
        s.run("safesync conflict " + id + " view").await("Differs in: inventory, ender-chest");
        s.run("safesync conflict " + id + " apply").await("Conflict #" + id + " queued: applied to Alice while online.");
        // A second apply is refused, so a conflict is queued at most once.
        s.run("safesync conflict " + id + " apply").await("Conflict #" + id + " is already queued.");
        s.joinLoaded("Alice");
        // On rejoin the queued data replaces her inventory: slot 0 holds the conflict's emeralds
        // and the diamonds are gone.
        assertFalse(until(() -> s.print("inv Alice"), "slot 0: EMERALD x3").contains("DIAMOND"));
        until(() -> value("SELECT state FROM safesync_snapshots WHERE id = ?", id), "APPLIED");
        // The applied conflict is now APPLIED, and the single open REPLACED row left is a
        // different one. Discarding it leaves no open conflict.
        String kept = value("SELECT id FROM safesync_snapshots WHERE cause = 'REPLACED' AND state = 'OPEN'");
        s.run("safesync conflict " + kept + " discard").await("Conflict #" + kept + " discarded.");
        s.run("safesync conflicts").await("No open conflict.");
    }

    @Test
    void conflictWhoseDataCannotBeAppliedIsReportedAndRetried() throws Exception {
        Server s = ready("alpha").joinLoaded("Alice");
        // Two bytes of hunger data that the restore is expected to reject, so the apply reports a
        // restore failure.
        long id = conflict("Alice", Map.of(DataCategory.HUNGER, new byte[2]));
        s.run("safesync conflict " + id + " apply").await("Restore of ");
        // A second Restore of line appears with no new command, showing the failed apply is
        // attempted again.
        s.await("Restore of ");
    }

    @Test
    void statusShowsServersHeldPlayersAndLocalCounts() throws Exception {
        Server s = ready("alpha").joinLoaded("Alice");
        // Server beta's row yields data version 4000 and no recent heartbeat, so status lists it
        // as down.
        sql("INSERT INTO safesync_servers VALUES ('beta', 'x', 'main', 'full', 4000, 0)");
        sql("INSERT INTO safesync_players VALUES (?, 'main', 'beta', 1, NULL)", UUID.randomUUID().toString());
        conflict("Alice");
        s.run("safesync status").await("Server alpha, group main");
        // Alpha's own heartbeat is recent: the line must end in 0 s ago or 1 s ago, followed by
        // alive.
        assertTrue(s.await("alpha (main) free, data version 4189, heartbeat ").matches(".* [01] s ago: alive"));
        s.await("beta (main) full, data version 4000, heartbeat - s ago: down");
        s.await("Players held: alpha: 1, beta: 1");
        // Alice's session, an empty journal and the one conflict made above.
        s.await("Here: 1 session(s), 0 journal entr(y/ies), 1 open conflict(s)");
    }

    @Test
    void unlockShowsTheOwnerThenReleasesOnConfirm() throws Exception {
        Server s = ready("alpha").joinLoaded("Alice");
        s.run("safesync unlock Alice").await("Alice is held by alpha (alive). Release anyway: /safesync unlock Alice confirm");
        s.run("safesync unlock Alice confirm").await("Alice released from alpha.");
        // Alice's is the only player row, and confirm cleared its owner.
        assertEquals(null, value("SELECT owner FROM safesync_players"));
    }

    @Test
    void reloadVersionUsageAndPermission() throws Exception {
        Server s = ready("alpha", "update-check: true").joinLoaded("Alice");
        Path config = temp.resolve("alpha/plugins/SafeSync/config.yml");
        String good = Files.readString(config);
        // An unclosed flow list that YAML cannot parse, so reload must keep the running settings.
        Files.writeString(config, "language: [fr\n");
        assertTrue(s.print("safesync reload").contains("config.yml does not parse, nothing reloaded."));
        // Restoring the file with French selected switches the messages, as the French reload and
        // version lines show.
        Files.writeString(config, good.replace("language: en", "language: fr"));
        assertTrue(s.print("safesync reload").contains("Configuration et messages rechargés."));
        assertTrue(s.print("safesync version").contains("SafeSync 1.0.0 (édition gratuite)"));
        assertTrue(s.print("safesync").contains("/safesync status | conflicts"));
        assertTrue(s.print("safesync bogus").contains("/safesync status | conflicts"));
        assertTrue(s.print("as Alice /safesync reload").contains("You may not use this command."));
        // Update checking is on, yet no line containing is out may appear.
        s.noLine("is out");
    }

    @Test
    void fullEditionCommandsAnswerFullEditionOnly() throws Exception {
        Server s = ready("alpha").joinLoaded("Alice");
        // In the free edition these four, including claim run by a player, all answer with the
        // same refusal.
        for (String line : new String[] {"safesync history", "safesync restore", "safesync import", "as Alice /safesync claim"}) {
            assertTrue(s.print(line).contains("This needs the full edition"), line);
        }
    }

    @Test
    void tabCompletesSubcommandsNamesActionsAndConfirm() throws Exception {
        Server s = ready("alpha").joinLoaded("Alice");
        // The prefix c matches three subcommands, while Alice, who has no op, is offered only
        // claim.
        assertTrue(s.print("tab safesync c").endsWith("suggestions: conflicts, conflict, claim"));
        assertTrue(s.print("tab Alice safesync ").endsWith("suggestions: claim"));
        assertTrue(s.print("tab safesync unlock a").endsWith("suggestions: Alice"));
        assertTrue(s.print("tab safesync conflict 1 ").endsWith("suggestions: view, apply, discard"));
        assertTrue(s.print("tab safesync unlock Alice ").endsWith("suggestions: confirm"));
    }

    @Test
    void conflictViewIsReadOnlyForJavaAndAFormForBedrock() throws Exception {
        // Started with floodgate so Bob can join as a Bedrock player.
        Server s = start(folder("alpha"), DATA_VERSION, "floodgate");
        s.await("Sync ready");
        s.joinLoaded("Alice").joinLoaded("Bob", "bedrock").run("op Alice", "op Bob");
        long id = conflict("Alice");
        s.run("as Alice /safesync conflict " + id + " view");
        // The sword from inventory slot 9 shows at view slot 0, the emeralds from slot 0 at 27 and
        // the bow from slot 36 at 36. Slot 49 closes the view and slot 53 switches to the ender
        // chest.
        String view = until(() -> s.print("inv Alice"), "view title: #" + id + " Alice · Inventory");
        for (String slot : new String[] {"view 0: IRON_SWORD x1", "view 27: EMERALD x3", "view 36: BOW x1",
                "view 49: BARRIER x1 Close", "view 53: ENDER_CHEST x1 Ender chest"}) {
            assertTrue(view.contains(slot), slot + " in " + view);
        }
        // Every click and drag is cancelled, slot 53 included, yet 53 still switches the page: the
        // next print shows the bread.
        for (String click : new String[] {"click Alice 5", "click Alice 60", "drag Alice 0", "click Alice 53"}) {
            assertTrue(s.print(click).contains("cancelled"), click);
        }
        assertTrue(s.print("inv Alice").contains("view 0: BREAD x2"));
        s.run("click Alice 53");
        assertTrue(s.print("inv Alice").contains("view 27: EMERALD x3"));
        s.run("click Alice 49");
        assertFalse(s.print("inv Alice").contains("view title"));
        // Bob, on Bedrock, gets a form instead: item lines, then a button that opens the ender
        // chest page.
        s.run("as Bob /safesync conflict " + id + " view");
        s.await("[form Bob] #" + id + " Alice · Inventory");
        s.await("[form Bob] iron_sword x1");
        s.await("[form Bob] button 0: Ender chest");
        s.run("form Bob 0").await("[form Bob] bread x2");
    }

    static long conflict(String player) throws Exception {
        // 41 slots with items at 0, 9 and 36; the ender chest holds one stack of two bread.
        ItemStack[] items = new ItemStack[41];
        items[0] = new ItemStack(Material.EMERALD, 3);
        items[9] = new ItemStack(Material.IRON_SWORD);
        items[36] = new ItemStack(Material.BOW);
        return conflict(player, Map.of(DataCategory.INVENTORY, PlayerSnapshots.serializeItems(items),
                DataCategory.ENDER_CHEST, PlayerSnapshots.serializeItems(new ItemStack[] {new ItemStack(Material.BREAD, 2)})));
    }

    static long conflict(String player, Map<DataCategory, byte[]> contents) throws Exception {
        // The offline-mode id that Bukkit derives from a name, so it matches the player's id on
        // this server.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
        try (Connection connection = connect()) {
            // The player's current snapshot in group main, with the given categories laid over it,
            // is saved as version 1 from alpha, and the new conflict's id is returned. The player
            // must already have a stored snapshot.
            PlayerSnapshot current = SnapshotQueries.loadPlayerSnapshot(connection, id, "main");
            return SnapshotQueries.saveConflictSnapshot(connection, current.withChanges(contents,
                    1, SaveReason.REPLACED, "alpha", System.currentTimeMillis(), DATA_VERSION, false));
        }
    }

    static String until(Callable<String> probe, String text) throws Exception {
        // Up to 100 probes 100 ms apart, about ten seconds, returning the first output that
        // contains the text.
        for (int i = 0; i < 100; i++) {
            String out = probe.call();
            if (out.contains(text)) {
                return out;
            }
            sleep(100);
        }
        // fail always throws; its generic return type lets this line compile as a return.
        return fail("no " + text);
    }
}
