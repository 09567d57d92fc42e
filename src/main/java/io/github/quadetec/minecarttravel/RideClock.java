/*
 * Each `sample` either extends the streak or resets it to zero, and `ticks()` reports the current
 * length.
 */
package io.github.quadetec.minecarttravel;

/** Counts consecutive on-rail ticks whose travelled distance stays within the speed bounds. */
final class RideClock {
    private int ticks;

    int ticks() {
        return ticks;
    }

    void reset() {
        ticks = 0;
    }

    void sample(
            final boolean consecutive,
            final boolean onRail,
            final double distance,
            final double minimum,
            final double maximum
    ) {
        // The speeds are divided by 20 to get per-tick distances. With minimum 8 and maximum 40, a
        // sample counts only if it is above 0.4 and at most 40/20·2+1 = 5.
        if (!consecutive
                || !onRail
                || !Double.isFinite(distance)
                || distance <= minimum / 20
                || distance > maximum / 20 * 2 + 1) {
            reset();
        } else if (ticks < Integer.MAX_VALUE) {
            ticks++;
        }
    }
}
