/*
 * Each of the ten constants lists its two ports: the horizontal step (dx, dz) to a connected
 * neighbour, and a height of 1 on the raised end of an ascending rail. `straight`, `xAxis` and
 * `slope` classify shapes by identity or declaration order. Example: ASCENDING_EAST is raised at
 * dx = +1 and has slope +1 along x.
 */
package io.github.quadetec.minecarttravel;

import java.util.List;

import org.bukkit.block.data.Rail;

/** Bukkit's ten rail shapes, in Bukkit's declaration order. */
enum RailShape {
    NORTH_SOUTH(new Port(0, -1, 0), new Port(0, 1, 0)),
    EAST_WEST(new Port(-1, 0, 0), new Port(1, 0, 0)),
    ASCENDING_EAST(new Port(-1, 0, 0), new Port(1, 0, 1)),
    ASCENDING_WEST(new Port(-1, 0, 1), new Port(1, 0, 0)),
    ASCENDING_NORTH(new Port(0, -1, 1), new Port(0, 1, 0)),
    ASCENDING_SOUTH(new Port(0, -1, 0), new Port(0, 1, 1)),
    SOUTH_EAST(new Port(0, 1, 0), new Port(1, 0, 0)),
    SOUTH_WEST(new Port(0, 1, 0), new Port(-1, 0, 0)),
    NORTH_WEST(new Port(0, -1, 0), new Port(-1, 0, 0)),
    NORTH_EAST(new Port(0, -1, 0), new Port(1, 0, 0));

    record Port(int dx, int dz, int height) {
    }

    final List<Port> ports;

    RailShape(final Port first, final Port second) {
        ports = List.of(first, second);
    }

    /** Maps Bukkit's rail shape to the constant of the same name. */
    static RailShape of(final Rail rail) {
        // `valueOf` throws IllegalArgumentException for any Bukkit shape name with no matching
        // constant.
        return valueOf(rail.getShape().name());
    }

    boolean flatStraight() {
        return this == NORTH_SOUTH || this == EAST_WEST;
    }

    boolean straight() {
        // Relies on declaration order: the first six constants are flat or ascending straights,
        // and the last four are curves.
        return ordinal() < 6;
    }

    boolean xAxis() {
        return this == EAST_WEST
                || this == ASCENDING_EAST || this == ASCENDING_WEST || !straight();
    }

    int slope() {
        return switch (this) {
            case ASCENDING_EAST, ASCENDING_SOUTH -> 1;
            case ASCENDING_WEST, ASCENDING_NORTH -> -1;
            default -> 0;
        };
    }
}
