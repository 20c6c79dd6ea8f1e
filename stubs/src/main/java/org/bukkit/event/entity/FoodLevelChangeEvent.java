// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.entity;

public class FoodLevelChangeEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    public FoodLevelChangeEvent(org.bukkit.entity.Entity entity) { super(entity); }
}
