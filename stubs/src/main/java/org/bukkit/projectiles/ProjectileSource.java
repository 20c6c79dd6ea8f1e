// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
