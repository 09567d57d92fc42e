// Stand-in for the Paper server API: a square world border around a centre.
package org.bukkit;

public record WorldBorder(double centerX, double centerZ, double size) {
    public boolean isInside(Location location) {
        return Math.abs(location.getX() - centerX) <= size / 2 && Math.abs(location.getZ() - centerZ) <= size / 2;
    }
}
