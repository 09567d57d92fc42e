/*
 * Checks that RideClock counts consecutive qualifying ticks: a sample counts only when both flags
 * are true and the speed is above the minimum and at most the maximum.
 */
package io.github.quadetec.minecarttravel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RideClockTest {
    @Test
    void countsOnlyConsecutiveOnRailTicksWithinTheSpeedBounds() {
        RideClock clock = new RideClock();
        // Min 8 and max 40 blocks a second: above 0.4 and at most 5.0 blocks a tick count.
        clock.sample(true, true, 0.41, 8, 40);
        clock.sample(true, true, 5.0, 8, 40);
        assertEquals(2, clock.ticks());
        // Each row breaks one rule, including NaN and the exact 0.4 bound; each time, a count
        // primed to 1 must drop to 0.
        Object[][] resets = {{false, true, 1.0}, {true, false, 1.0}, {true, true, Double.NaN}, {true, true, 0.4}, {true, true, 5.01}};
        for (Object[] sample : resets) {
            clock.sample(true, true, 1.0, 8, 40);
            clock.sample((boolean) sample[0], (boolean) sample[1], (double) sample[2], 8, 40);
            assertEquals(0, clock.ticks());
        }
    }
}
