// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.entity;

public class EntityPickupItemEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    public EntityPickupItemEvent(org.bukkit.entity.Entity entity) { super(entity); }
}
