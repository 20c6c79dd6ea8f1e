/*
 * Holds back a joining player's attach until AuthMe reports a login. hookAuthMe first warns about
 * any per-world inventory plugin that is present, then resolves AuthMe's API through reflection
 * and registers a MONITOR handler for its LoginEvent. markPendingLogin records players AuthMe does
 * not yet let through, and the login handler removes them and calls plugin.attachPlayer on the
 * player's own scheduler. clearPending drops an entry without attaching.
 */
package alnoria.safesync;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class AuthMeGuard implements Listener {
    static final List<String> incompatiblePlugins =
            List.of("Multiverse-Inventories", "PerWorldInventory");

    private final SafeSync plugin;
    /**
     * Written by markPendingLogin, clearPending and the login handler, hence a concurrent set.
     */
    private final Set<UUID> pendingPlayers = ConcurrentHashMap.newKeySet();
    private Object authMeApi;
    private Method isAuthenticatedMethod;
    private Method isUnrestrictedMethod;
    private Method isNpcMethod;

    AuthMeGuard(SafeSync plugin) {
        this.plugin = plugin;
    }

    void hookAuthMe() {
        PluginManager plugins = plugin.getServer().getPluginManager();
        installedPlugins(name -> plugins.getPlugin(name) != null).forEach(name ->
                plugin.getLogger().warning(Messages.translate("per-world-inventory-incompatible", name)));
        Plugin authMePlugin = plugins.getPlugin("AuthMe");
        // Without an enabled AuthMe, authMeApi stays null and markPendingLogin always answers
        // false.
        if (authMePlugin == null || !authMePlugin.isEnabled()) return;

        try {
            // AuthMe's classes are loaded through its own class loader, so no compile-time
            // dependency on AuthMe is needed.
            ClassLoader loader = authMePlugin.getClass().getClassLoader();
            Class<?> apiClass = Class.forName("fr.xephi.authme.api.v3.AuthMeApi", true, loader);
            Object api = apiClass.getMethod("getInstance").invoke(null);
            isAuthenticatedMethod = apiClass.getMethod("isAuthenticated", Player.class);
            isUnrestrictedMethod = apiClass.getMethod("isUnrestricted", Player.class);
            isNpcMethod = apiClass.getMethod("isNpc", Player.class);
            Class<? extends Event> loginClass = Class.forName(
                    "fr.xephi.authme.events.LoginEvent", true, loader).asSubclass(Event.class);
            var loginPlayer = loginClass.getMethod("getPlayer");
            plugins.registerEvent(loginClass, this, EventPriority.MONITOR,
                    (listener, event) -> {
                        // Ignores any event that is not a LoginEvent before making the reflective
                        // getPlayer call.
                        if (!loginClass.isInstance(event)) return;
                        try {
                            releasePendingPlayer((Player) loginPlayer.invoke(event));
                        } catch (ReflectiveOperationException e) {
                            plugin.getLogger().warning("AuthMe: " + e);
                        }
                    }, plugin);
            // Assigned last, so any reflective failure above leaves the guard inactive.
            authMeApi = api;
        } catch (ReflectiveOperationException | RuntimeException e) {
            plugin.getLogger().warning("AuthMe: " + e);
        }
    }

    static List<String> installedPlugins(Predicate<String> installed) {
        return incompatiblePlugins.stream().filter(installed).toList();
    }

    /** Defers a pending login's attach to AuthMe's LoginEvent. True means the join stays
     *  detached until that event; false means nothing is pending and the join proceeds now. */
    boolean markPendingLogin(Player player) {
        if (authMeApi == null) return false;
        try {
            // Any one of the three checks being true means the player may play now, so nothing is
            // deferred.
            if ((boolean) isAuthenticatedMethod.invoke(authMeApi, player)
                    || (boolean) isUnrestrictedMethod.invoke(authMeApi, player)
                    || (boolean) isNpcMethod.invoke(authMeApi, player)) return false;
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning("AuthMe: " + e);
            // A failed reflective call lets the join proceed rather than leave the player
            // detached.
            return false;
        }
        pendingPlayers.add(player.getUniqueId());
        return true;
    }

    void clearPending(UUID playerId) {
        pendingPlayers.remove(playerId);
    }

    private void releasePendingPlayer(Player player) {
        // Removal doubles as the check, so a login for an unmarked player, or a second login, does
        // nothing.
        if (!pendingPlayers.remove(player.getUniqueId())) return;
        player.getScheduler().run(plugin, task -> {
            // The player may have quit before the task runs, so only online players are attached.
            if (player.isOnline()) plugin.attachPlayer(player);
        }, null);
    }

}
