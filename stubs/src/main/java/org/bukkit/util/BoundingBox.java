// Stand-in for the Paper server API: an axis-aligned box between two corners.
package org.bukkit.util;

/**
 * Paper's mutable class names these accessors getMinX() and so on; this record gives minX().
 */
public record BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public BoundingBox {
        double x1 = minX, y1 = minY, z1 = minZ;
        minX = Math.min(x1, maxX);
        minY = Math.min(y1, maxY);
        minZ = Math.min(z1, maxZ);
        maxX = Math.max(x1, maxX);
        maxY = Math.max(y1, maxY);
        maxZ = Math.max(z1, maxZ);
    }

    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }
}
