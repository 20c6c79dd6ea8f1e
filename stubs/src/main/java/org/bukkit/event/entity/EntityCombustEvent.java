// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.entity;

public class EntityCombustEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    public EntityCombustEvent(org.bukkit.entity.Entity entity) { super(entity); }
}
