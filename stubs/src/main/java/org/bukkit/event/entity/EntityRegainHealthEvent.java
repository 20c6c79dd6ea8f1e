// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.entity;

public class EntityRegainHealthEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    public EntityRegainHealthEvent(org.bukkit.entity.Entity entity) { super(entity); }
}
