// Stand-in for the AuthMe API: only what SafeSync reaches.
package fr.xephi.authme.api.v3;

import java.util.*;
import org.bukkit.entity.Player;

public final class AuthMeApi {
    private static final AuthMeApi INSTANCE = new AuthMeApi();
    public final Set<UUID> loggedIn = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static AuthMeApi getInstance() { return INSTANCE; }
    public boolean isAuthenticated(Player player) { return loggedIn.contains(player.getUniqueId()); }
    /**
     * Always false in this stub, unlike AuthMe, which checks the configured unrestricted names.
     */
    public boolean isUnrestricted(Player player) { return false; }
    public boolean isNpc(Player player) { return false; }
}
