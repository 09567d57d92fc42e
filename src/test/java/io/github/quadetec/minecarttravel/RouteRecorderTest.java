/*
 * Tests RouteRecorder on a world backed by plain maps, without a server. Rails and lodestones go
 * into collections, begin starts recording at 1 64 0, and follow feeds cart positions until the
 * recorder completes or fails. A completed route is checked segment by segment and then added to a
 * RouteRegistry. Each failure is checked by its exact message.
 */
package io.github.quadetec.minecarttravel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RouteRecorderTest {
    /**
     * A random world id, shared with RouteRegistryStoreTest through pos.
     */
    static final UUID WORLD = UUID.randomUUID();
    private final Map<TrackPos, RailShape> rails = new HashMap<>();
    private final Set<TrackPos> lodestones = new HashSet<>();
    /**
     * Every position counts as loaded, so only the rail map and the lodestone set decide what the
     * recorder sees.
     */
    private final RouteRecorder.Rails world = new RouteRecorder.Rails() {
        @Override
        public boolean loaded(TrackPos pos) { return true; }

        @Override
        public RailShape rail(TrackPos pos) { return rails.get(pos); }

        @Override
        public boolean lodestone(TrackPos pos) { return lodestones.contains(pos); }
    };

    static TrackPos pos(int x, int y, int z) { return new TrackPos(WORLD, x, y, z); }

    /** Rails of one shape at each x y z triple. */
    private void put(RailShape shape, int... xyz) {
        for (int i = 0; i < xyz.length; i += 3) rails.put(pos(xyz[i], xyz[i + 1], xyz[i + 2]), shape);
    }

    /** Flat east-west rails from x 1 to x, at y 64, z 0, with a lodestone at x 0. */
    private void line(int x) {
        for (int i = 1; i <= x; i++) put(RailShape.EAST_WEST, i, 64, 0);
        lodestones.add(pos(0, 64, 0));
    }

    /**
     * The final 16 matches the 'within 16 rails' failure text; with no cart positions, only begin
     * runs.
     */
    private RouteRecorder ride(int maxRails, int maxTurns, TrackPos... cart) {
        RouteRecorder recorder = RouteRecorder.begin(world, pos(1, 64, 0), maxRails, maxTurns, 16);
        for (TrackPos at : cart) recorder.follow(at, 64);
        return recorder;
    }

    private static void assertFailure(String reason, RouteRecorder recorder) {
        assertEquals(RouteRecorder.State.FAILED, recorder.state());
        assertEquals(reason, recorder.failure());
    }

    @Test
    void segmentsFollowASlopeAndACurve() {
        // Builds three flat rails, a two-rail slope up to y 66, one flat rail, a curve at x 7
        // turning south, two north-south rails, and a lodestone at z 3.
        line(3);
        put(RailShape.ASCENDING_EAST, 4, 64, 0, 5, 65, 0);
        put(RailShape.EAST_WEST, 6, 66, 0);
        put(RailShape.SOUTH_WEST, 7, 66, 0);
        put(RailShape.NORTH_SOUTH, 7, 66, 1, 7, 66, 2);
        lodestones.add(pos(7, 66, 3));
        // Nine rails in all (3 + 2 + 1 + 1 + 2); entering the slope, leaving it and taking the
        // curve make the 3 turns.
        RouteRecorder recorder = ride(100, 3, pos(5, 65, 0), pos(7, 66, 2));
        assertEquals(RouteRecorder.State.COMPLETE, recorder.state());
        RouteRegistry.Route route = recorder.route();
        assertEquals(9, route.rails());
        assertEquals(3, route.turns());
        Lane slope = new Lane(WORLD, RailShape.ASCENDING_EAST, 0, 60);
        // Flat and sloped runs become separate segments even when they head the same way; the
        // north-south run spans z 1 to 2 rather than an x range.
        assertEquals(List.of(new RouteRegistry.Segment(Lane.at(pos(1, 64, 0), RailShape.EAST_WEST), 1, 3, new RailShape.Port(-1, 0, 0)),
                new RouteRegistry.Segment(slope, 4, 5, new RailShape.Port(-1, 0, 0)),
                new RouteRegistry.Segment(Lane.at(pos(6, 66, 0), RailShape.EAST_WEST), 6, 6, new RailShape.Port(-1, 0, 0)),
                new RouteRegistry.Segment(Lane.at(pos(7, 66, 0), RailShape.SOUTH_WEST), 7, 7, new RailShape.Port(-1, 0, 0)),
                new RouteRegistry.Segment(Lane.at(pos(7, 66, 1), RailShape.NORTH_SOUTH), 1, 2, new RailShape.Port(0, -1, 0))),
                route.segments());
        // The far end holds the last rail, its port toward the lodestone, and the lodestone
        // itself.
        assertEquals(new RouteRegistry.End(pos(7, 66, 2), new RailShape.Port(0, 1, 0), pos(7, 66, 3)), route.second());
        RouteRegistry registry = new RouteRegistry();
        registry.add(route);
        // A slope rail in the middle of the route is found by its position and shape.
        assertNotNull(registry.at(pos(5, 65, 0), RailShape.ASCENDING_EAST));
        // The same track with a 2-turn limit fails at the third turn.
        assertFailure("This line has more than 2 turns or slope changes.", ride(100, 2, pos(5, 65, 0), pos(7, 66, 2)));
    }

    @Test
    void recordingFailsWithTheReason() {
        // Before line adds any rails, begin finds no rail under the cart.
        assertFailure("Your minecart must be on a rail.", ride(100, 0));
        line(10);
        // Ten rails exceed the 5-rail limit.
        assertFailure("This line is longer than the 5-rail limit.", ride(5, 0, pos(10, 64, 0)));
        // The far end at x 10 has no lodestone beyond it.
        assertFailure("This line ends without running straight into a lodestone.", ride(100, 0, pos(10, 64, 0)));
        lodestones.remove(pos(0, 64, 0));
        // Without the lodestone at x 0 neither end qualifies, so recording cannot even start.
        assertFailure("This minecart is not within 16 rails of a line end that runs straight into a lodestone.", ride(100, 0));
    }

    @Test
    void aLineBackIntoItselfOrToItsOwnLodestoneFails() {
        // East along z 0, back west along z 2, down a slope and north under the line, up into 3 64 0.
        line(5);
        put(RailShape.SOUTH_WEST, 6, 64, 0);
        put(RailShape.NORTH_SOUTH, 6, 64, 1);
        put(RailShape.NORTH_WEST, 6, 64, 2);
        put(RailShape.EAST_WEST, 5, 64, 2, 4, 64, 2, 3, 64, 2);
        put(RailShape.ASCENDING_EAST, 2, 63, 2, 2, 63, 0);
        put(RailShape.NORTH_EAST, 1, 63, 2);
        put(RailShape.NORTH_SOUTH, 1, 63, 1);
        put(RailShape.SOUTH_EAST, 1, 63, 0);
        // The cart climbs from 2 63 0 back into 3 64 0, a rail the line has already passed.
        assertFailure("This line loops back on itself.", ride(100, 64, pos(2, 63, 0), pos(3, 64, 0)));
        // A U back to the east face of the same lodestone.
        rails.clear();
        line(1);
        put(RailShape.SOUTH_WEST, 2, 64, 0);
        put(RailShape.NORTH_SOUTH, 2, 64, 1, -3, 64, 1);
        put(RailShape.NORTH_WEST, 2, 64, 2);
        put(RailShape.EAST_WEST, 1, 64, 2, 0, 64, 2, -1, 64, 2, -2, 64, 2, -2, 64, 0, -1, 64, 0);
        put(RailShape.NORTH_EAST, -3, 64, 2);
        put(RailShape.SOUTH_EAST, -3, 64, 0);
        // Both ends of the U run into the single lodestone at 0 64 0, one from its east side and
        // one from its west side.
        assertFailure("A route needs two different lodestones.", ride(100, 64, pos(-1, 64, 0)));
    }
}
