// Stand-in for the Paper server API: a rail block and its shape.
package org.bukkit.block.data;

public interface Rail extends BlockData {
    Shape getShape();

    enum Shape {
        NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH,
        SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST
    }
}
