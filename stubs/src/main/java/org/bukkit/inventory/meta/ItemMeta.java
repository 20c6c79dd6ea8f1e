// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public class ItemMeta {
    private Component name;

    public void displayName(Component name) { this.name = name; }
    public Component displayName() { return name; }
    public Component customName() { return name; }
    public boolean hasCustomName() { return name != null; }
}
