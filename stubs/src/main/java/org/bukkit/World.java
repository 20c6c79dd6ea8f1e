// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) { this.name = name; }
    public String getName() { return name; }
}
