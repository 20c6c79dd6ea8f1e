// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.attribute.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;
import standin.StandInServer;

public class Player implements HumanEntity, org.bukkit.command.CommandSender, OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final Locale locale;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, InventoryType.ENDER_CHEST, Component.text("Ender Chest"));
    private final Inventory crafting = new Inventory(this, 5, InventoryType.CRAFTING, Component.text("Crafting"));
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private InventoryView view = new InventoryView(this, crafting);
    private Location location = new Location(new World("world"), 0, 64, 0, 0, 0);
    private double health = 20;
    private int food = 20, level, totalExperience;
    private float saturation = 5, exhaustion, exp;
    private boolean op;

    public Player(StandInServer server, String name, Locale locale) {
        this.server = server; this.name = name; this.locale = locale;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public Locale locale() { return locale; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    /**
     * Gives the max-health instance whatever attribute is asked for, while Bukkit returns the
     * requested attribute's own instance.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return maxHealth; }
    public double getHealth() { return Math.min(health, maxHealth.getValue()); }
    /**
     * Clamps to the range 0 to max health, where Bukkit throws IllegalArgumentException for a
     * value outside it.
     */
    public void setHealth(double health) { this.health = Math.max(0, Math.min(health, maxHealth.getValue())); }
    public boolean isDead() { return getHealth() <= 0; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float exhaustion) { this.exhaustion = exhaustion; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int total) { totalExperience = total; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    /**
     * Answers with op status for any node, while Bukkit resolves each permission's default and
     * attachments.
     */
    public boolean hasPermission(String permission) { return op; }
    public void sendMessage(Component message) { StandInServer.print("[to " + name + "] ", StandInServer.plain(message)); }
    public void kick(Component message) {
        if (!isOnline()) return;
        StandInServer.print("[kick " + name + "] ", StandInServer.plain(message));
        server.leave(this);
    }
    public boolean isOnline() { return server.getPlayer(id) == this; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Moves at once and always returns true; Bukkit fires a cancellable PlayerTeleportEvent first.
     */
    public boolean teleport(Location to) { location = to.clone(); return true; }
    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        InventoryView opened = new InventoryView(this, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        return event.isCancelled() ? null : (view = opened);
    }
    public void closeInventory() { closeInventory(InventoryCloseEvent.Reason.PLUGIN); }

    public void closeInventory(InventoryCloseEvent.Reason reason) {
        if (view.getTopInventory() != crafting || reason == InventoryCloseEvent.Reason.PLAYER) server.getPluginManager().callEvent(new InventoryCloseEvent(view, reason));
        view = new InventoryView(this, crafting);
    }

    public EntityScheduler getScheduler() {
        // Always returns a task, even for a player who has left; Paper returns null once the
        // entity is retired.
        return (plugin, task, retired) -> {
            ScheduledTask t = new ScheduledTask();
            server.post(() -> {
                if (t.isCancelled()) return;
                try {
                    if (isOnline()) task.accept(t); else if (retired != null) retired.run();
                } catch (Throwable e) {
                    plugin.getLogger().log(java.util.logging.Level.SEVERE, "Task of " + plugin.getName() + " for " + name + " failed", e);
                }
            });
            return t;
        };
    }
}
