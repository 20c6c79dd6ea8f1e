/*
 * Blocks a frozen player's actions by handling many Bukkit and Paper events. Most of them are
 * cancelled, and events that cannot simply be cancelled are neutralised. Freezing is keyed by UUID
 * in a shared set that freeze and unfreeze edit and that every handler reads through isFrozen.
 * Movement is pinned to the old position while looking around stays possible. Damage is blocked in
 * both directions. Commands are limited to an allow list that setAllowedCommands normalises.
 */
package alnoria.safesync;

import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExhaustionEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * 凍結中プレイヤーの移動・インベントリ・経験値などを各種イベントキャンセルで塞ぐ。
 */
final class FrozenPlayerListener implements Listener {
    /**
     * A concurrent key set, so freeze and unfreeze can run off the main thread while handlers read
     * it.
     */
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Holds lower-case labels without a leading slash. It stays empty until setAllowedCommands is
     * called, and until then every command of a frozen player is blocked.
     */
    private volatile Set<String> allowedCommands = Set.of();

    void setAllowedCommands(List<String> commands) {
        // The whole set is rebuilt and swapped in with one volatile write, so a handler sees
        // either the old list or the new one. Example: "/Login" becomes "login".
        this.allowedCommands = commands.stream()
                .map(command -> command.toLowerCase(Locale.ROOT).replaceFirst("^/", ""))
                .collect(Collectors.toSet());
    }

    void freeze(UUID uuid) {
        frozenPlayers.add(uuid);
    }

    void unfreeze(UUID uuid) {
        frozenPlayers.remove(uuid);
    }

    /**
     * Mobs and other non-player entities never count as frozen, so entity events for them pass
     * through.
     */
    private boolean isFrozen(Entity entity) {
        return entity instanceof Player && frozenPlayers.contains(entity.getUniqueId());
    }

    private void cancelIfFrozen(Entity entity, Cancellable event) {
        if (isFrozen(entity)) {
            event.setCancelled(true);
        }
    }

    /**
     * HIGHEST runs after every lower priority, so the cancel or rewrite here overrides earlier
     * listeners. Only MONITOR handlers run later.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMove(PlayerMoveEvent event) {
        // A change of head rotation alone leaves the position unchanged and is let through.
        if (!isFrozen(event.getPlayer()) || !event.hasChangedPosition()) {
            return;
        }
        // Keeps the old world and coordinates but takes the new yaw and pitch, redirecting the
        // event rather than cancelling it. Example: moving from x 10 to 11 while turning to yaw 90
        // ends at x 10 facing yaw 90.
        Location to = event.getFrom().clone();
        to.setYaw(event.getTo().getYaw());
        to.setPitch(event.getTo().getPitch());
        event.setTo(to);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        cancelIfFrozen(event.getWhoClicked(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        cancelIfFrozen(event.getWhoClicked(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onOpen(InventoryOpenEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(PlayerDropItemEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPickup(PlayerAttemptPickupItemEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPickup(EntityPickupItemEvent event) {
        cancelIfFrozen(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExperience(PlayerPickupExperienceEvent event) {
        // Cancels orb pickup. Other experience gains are zeroed in the next handler.
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExperience(PlayerExpChangeEvent event) {
        // This event cannot be cancelled, so the gained amount is set to 0 instead.
        if (isFrozen(event.getPlayer())) {
            event.setAmount(0);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEntityEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractAtEntityEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBreak(BlockBreakEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlace(BlockPlaceEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBucket(PlayerBucketEmptyEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBucket(PlayerBucketFillEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent event) {
        // Blocks damage taken by a frozen player.
        cancelIfFrozen(event.getEntity(), event);
        // Also blocks damage dealt by a frozen player. For a projectile the shooter is checked, so
        // an arrow fired by a frozen player is cancelled. When the shooter is not an entity, such
        // as a dispenser, the projectile itself is checked and never matches.
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            cancelIfFrozen(
                    damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter
                            ? shooter
                            : damager,
                    event);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCombust(EntityCombustEvent event) {
        cancelIfFrozen(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRegain(EntityRegainHealthEvent event) {
        cancelIfFrozen(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFood(FoodLevelChangeEvent event) {
        cancelIfFrozen(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExhaustion(EntityExhaustionEvent event) {
        cancelIfFrozen(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onConsume(PlayerItemConsumeEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onItemDamage(PlayerItemDamageEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        cancelIfFrozen(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!isFrozen(event.getPlayer())) {
            return;
        }
        // Drops the leading slash and the arguments, then lower-cases: "/Spawn home" gives
        // "spawn".
        String label = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        boolean plainMatch = allowedCommands.contains(label);
        // Strips any namespace, so "plugin:spawn" is checked as "spawn". With no colon, indexOf
        // returns -1 and the whole label is checked again.
        boolean namespacedMatch = allowedCommands.contains(label.substring(label.indexOf(':') + 1));
        if (!plainMatch && !namespacedMatch) {
            // A command on neither list is cancelled, and the player gets the "loading" message.
            event.setCancelled(true);
            event.getPlayer().sendMessage(Messages.prefixed(event.getPlayer(), "loading"));
        }
    }

}
