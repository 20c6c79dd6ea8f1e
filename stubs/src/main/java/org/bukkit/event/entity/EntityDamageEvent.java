// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.entity;

public class EntityDamageEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    private final double damage;

    public EntityDamageEvent(org.bukkit.entity.Entity entity, double damage) { super(entity); this.damage = damage; }
    public double getDamage() { return damage; }
}
