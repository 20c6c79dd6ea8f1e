/*
 * Shows a stored snapshot without letting anyone change it. Java players get a 54-slot chest
 * inventory whose ViewHolder identifies it and keeps what is needed to rebuild it. Bedrock
 * players, detected through FloodgateBridge, get a Cumulus form listing the items as text. Items
 * come from the snapshot's serialized sections via loadStacks. Click and drag handlers cancel
 * every change while a view is on top, and the view offers a button to switch between inventory
 * and ender chest and a button to close.
 */
package alnoria.safesync;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.geysermc.cumulus.form.SimpleForm;

/** Read-only view GUI for player inventories and ender chests. Changes in the GUI are never written back. */
final class SnapshotViewListener implements Listener {
    private final Plugin plugin;

    SnapshotViewListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Used as the view's marker through instanceof, and it keeps snapshot, title and section so a
     * toggle can build the other view. The inventory field is filled after construction because
     * Bukkit.createInventory needs the holder first.
     */
    private static final class ViewHolder implements InventoryHolder {
        final PlayerSnapshot snapshot;
        final String title;
        final boolean ender;
        Inventory inventory;

        ViewHolder(PlayerSnapshot snapshot, String title, boolean ender) {
            this.snapshot = snapshot;
            this.title = title;
            this.ender = ender;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** Open the view for the given player. Bedrock players get a Cumulus form. */
    void openView(Player player, PlayerSnapshot snapshot, String title) {
        if (FloodgateBridge.isBedrockPlayer(player)) {
            showForm(player, snapshot, title, false);
        } else {
            // Open the inventory on the player's own scheduler.
            player.getScheduler().run(plugin,
                    t -> player.openInventory(createInventory(player, snapshot, title, false)), null);
        }
    }

    private static Inventory createInventory(Player viewer, PlayerSnapshot snapshot, String title, boolean ender) {
        ViewHolder holder = new ViewHolder(snapshot, title, ender);
        Inventory inventory = Bukkit.createInventory(holder, 54,
                Component.text(title + " · " + Messages.plainText(viewer,
                        ender ? "view.ender" : "view.inventory")));
        holder.inventory = inventory;
        if (ender) {
            // Ender chest contents fill slots 0–26 directly, leaving the lower rows empty apart
            // from the buttons.
            ItemStack[] items = loadStacks(snapshot, DataCategory.ENDER_CHEST, 27);
            for (int i = 0; i < 27; i++) {
                inventory.setItem(i, items[i]);
            }
        } else {
            // The 41 source slots are rearranged: source 9–35 go to view 0–26, source 0–8 go to
            // view 27–35, and source 36–40 stay at 36–40. For example, source 0 lands in view slot
            // 27 and source 9 in view slot 0.
            ItemStack[] items = loadStacks(snapshot, DataCategory.INVENTORY, 41);
            for (int i = 9; i < 36; i++) {
                inventory.setItem(i - 9, items[i]);
            }
            for (int i = 0; i < 9; i++) {
                inventory.setItem(27 + i, items[i]);
            }
            for (int i = 36; i < 41; i++) {
                inventory.setItem(i, items[i]);
            }
        }
        // Slot 53 shows the other section's icon and label, and onClick toggles on that raw slot.
        // Slot 49 is the close button.
        inventory.setItem(53, createButton(
                ender ? Material.CHEST : Material.ENDER_CHEST,
                Messages.component(viewer, ender ? "view.inventory" : "view.ender")));
        inventory.setItem(49, createButton(Material.BARRIER, Messages.component(viewer, "view.close")));
        return inventory;
    }

    private static ItemStack createButton(Material material, Component name) {
        ItemStack button = new ItemStack(material);
        button.editMeta(m -> m.displayName(name));
        return button;
    }

    /** Restore a snapshot section to an item array. */
    static ItemStack[] loadStacks(PlayerSnapshot snapshot, DataCategory section, int capacity) {
        // A missing section is decoded from an empty array, so callers always get an array of the
        // requested capacity rather than null.
        byte[] data = snapshot.getContents().get(section);
        return PlayerSnapshots.deserializeItems(data != null ? data : new byte[0], capacity);
    }

    /**
     * Each non-empty stack becomes one line of the form, such as "diamond_sword x3". An empty
     * section shows the view.empty text. Button 0 is the toggle; button 1 (close) has no handler
     * and simply ends the form.
     */
    private void showForm(Player player, PlayerSnapshot snapshot, String title, boolean ender) {
        ItemStack[] items = ender
                ? loadStacks(snapshot, DataCategory.ENDER_CHEST, 27)
                : loadStacks(snapshot, DataCategory.INVENTORY, 41);
        StringBuilder body = new StringBuilder();
        for (ItemStack stack : items) {
            if (stack != null && !stack.isEmpty()) {
                body.append(describeItem(stack)).append(" x").append(stack.getAmount()).append('\n');
            }
        }

        SimpleForm.Builder form = SimpleForm.builder()
                .title(title + " · " + Messages.plainText(player,
                        ender ? "view.ender" : "view.inventory"))
                .content(body.isEmpty() ? Messages.plainText(player, "view.empty") : body.toString())
                .button(Messages.plainText(player, ender ? "view.inventory" : "view.ender"))
                .button(Messages.plainText(player, "view.close"));
        form.validResultHandler(response -> {
            if (response.clickedButtonId() == 0) {
                // Show the other section, scheduled for the player.
                FloodgateBridge.runForPlayer(plugin, player,
                        () -> showForm(player, snapshot, title, !ender));
            }
        });
        FloodgateBridge.sendForm(plugin, player, form);
    }

    /**
     * Uses the material key's path, such as diamond_sword. A custom name is flattened to plain
     * text with the type appended, giving "Blade (diamond_sword)".
     */
    private static String describeItem(ItemStack stack) {
        String type = stack.getType().getKey().getKey();
        if (stack.hasItemMeta() && stack.getItemMeta().hasCustomName()) {
            return PlainTextComponentSerializer.plainText().serialize(stack.getItemMeta().customName())
                    + " (" + type + ")";
        }
        return type;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Every click is cancelled while a view is on top, including clicks in the player's own
        // lower inventory, so shift-clicks cannot move items in or out.
        if (event.getView().getTopInventory().getHolder(false) instanceof ViewHolder holder) {
            event.setCancelled(true);
            if (event.getClickedInventory() != event.getView().getTopInventory()) {
                return;
            }
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            // Raw slots 0–53 address the 54-slot top inventory. The toggle opens a freshly built
            // inventory for the other section rather than changing this one.
            if (event.getRawSlot() == 53) {
                player.getScheduler().run(plugin, t -> player.openInventory(
                        createInventory(player, holder.snapshot, holder.title, !holder.ender)), null);
            } else if (event.getRawSlot() == 49) {
                // Close on the player's own scheduler.
                player.getScheduler().run(plugin, t -> player.closeInventory(), null);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled whenever a view is on top, since a drag can span both inventories.
        if (event.getView().getTopInventory().getHolder(false) instanceof ViewHolder) {
            event.setCancelled(true);
        }
    }
}
