/*
 * A straight rail line is a fixed cross coordinate plus a height intercept, so any point on it
 * follows from one coordinate t, with y = intercept + slope·t.
 */
package io.github.quadetec.minecarttravel;

import java.util.UUID;

/// Collinear rail positions along one straight rail axis, following the shape's slope.
record Lane(UUID world, RailShape shape, int cross, int intercept) {
    /**
     * Example: ASCENDING_EAST (slope 1) at (10, 64, 5) gives cross 5 and intercept 54, and
     * `pos(12)` then returns (12, 66, 5).
     */
    static Lane at(final TrackPos pos, final RailShape shape) {
        final int t = shape.xAxis() ? pos.x() : pos.z();
        return new Lane(pos.world(), shape, shape.xAxis() ? pos.z() : pos.x(),
                pos.y() - shape.slope() * t);
    }

    TrackPos pos(final int t) {
        return new TrackPos(world, shape.xAxis() ? t : cross,
                intercept + shape.slope() * t, shape.xAxis() ? cross : t);
    }

    int coordinate(final TrackPos pos) {
        return shape.xAxis() ? pos.x() : pos.z();
    }
}
