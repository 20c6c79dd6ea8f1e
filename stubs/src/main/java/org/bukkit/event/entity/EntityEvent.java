// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public abstract class EntityEvent extends org.bukkit.event.Event {
    private final Entity entity;

    public EntityEvent(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
