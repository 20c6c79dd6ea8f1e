// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.entity;

public interface Projectile extends Entity {
    org.bukkit.projectiles.ProjectileSource getShooter();
}
