// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.entity;

public class EntityExhaustionEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    public EntityExhaustionEvent(org.bukkit.entity.Entity entity) { super(entity); }
}
