// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit;

public class Location {
    private final World world;
    /**
     * Coordinates are final in this stub, while Bukkit's Location has setters for them.
     */
    private final double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }
    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public float getPitch() { return pitch; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }
}
