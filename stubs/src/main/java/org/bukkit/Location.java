// Stand-in for the Paper server API: a point in a world, with the facing that the plugin keeps.
package org.bukkit;

public class Location {
    private final World world;
    private final double x, y, z;
    private float yaw;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public float getYaw() { return yaw; }

    public void setYaw(float yaw) { this.yaw = yaw; }

    public double distanceSquared(Location other) {
        if (other.world != world) throw new IllegalArgumentException("Cannot measure distance between worlds");
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    public double distance(Location other) { return Math.sqrt(distanceSquared(other)); }

    /** A copy moved by the offsets, with the same facing. */
    public Location add(double dx, double dy, double dz) {
        Location moved = new Location(world, x + dx, y + dy, z + dz);
        moved.yaw = yaw;
        return moved;
    }
}
