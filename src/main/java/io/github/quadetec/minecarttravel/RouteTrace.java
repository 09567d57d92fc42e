/*
 * Walks the rail graph from a start rail, one rail per step() call, until done() is true. Phase 0
 * follows the start shape's first port to a dead end, which must be a flat straight rail facing a
 * stopper, and records it as the first End. Phase 1 then returns to the start and follows the
 * second port to the other end, while the rail and turn counters carry over. A step fails on a
 * revision change, a dirty nearby chunk, a side branch, an ambiguous connection or an exceeded
 * limit. Along the way towardFirst records, for each run, which port leads toward the first end.
 */
package io.github.quadetec.minecarttravel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Bounded, step-wise simulation of the current rail topology. */
final class RouteTrace {
    /**
     * rail is the last rail, outward is the port leaving it, and lodestone is the stopper block
     * just beyond.
     */
    record End(TrackPos rail, RailShape.Port outward, TrackPos lodestone) {}
    record Route(End first, End second, int rails, int turns, long revision,
                 Map<RailGraph.Run, RailShape.Port> towardFirst) {}

    private final RailGraph graph;
    private final TrackPos start;
    private final int maxRails, maxTurns;
    private final long revision;
    private TrackPos position;
    private RailShape.Port exit;
    /**
     * rails starts at 1 to count the start rail.
     */
    private int rails = 1, turns, phase;
    private End first;
    private boolean done;
    private String failure;
    private Route route;
    /**
     * Only the first direction recorded for each run is kept.
     */
    private final Map<RailGraph.Run, RailShape.Port> towardFirst = new HashMap<>();

    RouteTrace(RailGraph graph, TrackPos start, int maxRails, int maxTurns) {
        this.graph = graph;
        this.start = start;
        this.position = start;
        this.maxRails = maxRails;
        this.maxTurns = maxTurns;
        this.revision = graph.revision();
        RailShape shape = graph.rail(start);
        if (shape == null) fail("No tracked rail under the cart.");
        else {
            exit = shape.ports.getFirst();
            // A curved start rail already counts as one turn.
            if (!shape.straight()) turns = 1;
            if (turns > maxTurns) fail("This route has too many turns or slope transitions.");
        }
    }

    boolean done() { return done; }
    String failure() { return failure; }
    Route route() { return route; }

    void step() {
        if (done) return;
        if (graph.revision() != revision) { fail("The rail graph changed; fast travel will retry."); return; }
        // The current chunk and the chunks of the four horizontal neighbours must all be
        // reconciled.
        if (graph.dirty.contains(position.chunk())
                || graph.dirty.contains(position.add(1, 0, 0).chunk())
                || graph.dirty.contains(position.add(-1, 0, 0).chunk())
                || graph.dirty.contains(position.add(0, 0, 1).chunk())
                || graph.dirty.contains(position.add(0, 0, -1).chunk())) {
            fail("Part of this route is still being reconciled."); return;
        }
        RailShape shape = graph.rail(position);
        // In phase 0 the walk heads toward the first end, so exit points that way. In phase 1 the
        // walk heads away, so the shape's other port is used instead.
        RailShape.Port firstDirection = phase == 0 ? exit : shape.ports.get(0).equals(exit) ? shape.ports.get(1) : shape.ports.get(0);
        // The start's run was already recorded in phase 0.
        if (phase == 0 || !position.equals(start)) towardFirst.putIfAbsent(graph.run(position), firstDirection);
        if (hasBranch(position, shape)) { fail("Junctions are not eligible for fast travel."); return; }
        List<Connection> next = connections(position, exit);
        if (next.size() > 1) { fail("Ambiguous rail junction."); return; }
        if (next.isEmpty()) {
            // The stop block is one block past the exit port, raised by that port's height.
            TrackPos stop = position.add(exit.dx(), exit.height(), exit.dz());
            if (!shape.flatStraight() || !graph.stopper(stop) || graph.dirty.contains(stop.chunk())) {
                fail("This line does not terminate directly against two lodestones."); return;
            }
            End end = new End(position, exit, stop);
            if (phase == 0) {
                first = end;
                phase = 1;
                // Phase 1 restarts from the start rail and leaves through its second port.
                position = start;
                exit = graph.rail(start).ports.get(1);
            } else if (first.lodestone().equals(end.lodestone())) {
                fail("A route requires two different lodestones.");
            } else {
                route = new Route(first, end, rails, turns, revision, Map.copyOf(towardFirst));
                done = true;
            }
            return;
        }
        Connection connection = next.getFirst();
        // The counter includes the start rail, so maxRails bounds the whole line and also ends
        // loops.
        if (++rails > maxRails) { fail("The route is too long or contains a loop."); return; }
        RailShape nextShape = graph.rail(connection.pos());
        // A curved rail counts as a turn, and so does a change between two different straight
        // shapes, such as flat to sloped.
        boolean bend = !nextShape.straight() || nextShape != shape && nextShape.straight() && shape.straight();
        if (bend && ++turns > maxTurns) { fail("This route has too many turns or slope transitions."); return; }
        position = connection.pos();
        // The walk leaves through whichever port it did not enter by.
        exit = nextShape.ports.get(0).equals(connection.incoming()) ? nextShape.ports.get(1) : nextShape.ports.get(0);
    }

    private record Connection(TrackPos pos, RailShape.Port incoming) {}

    /**
     * Looks one block along the port at the port's height, then one block lower. It keeps rails
     * whose port points back horizontally with a height equal to the drop. Example: a port of
     * height 1 checks y + 1 with incoming height 0 and y with incoming height 1.
     */
    private List<Connection> connections(TrackPos pos, RailShape.Port port) {
        ArrayList<Connection> result = new ArrayList<>(2);
        for (int otherHeight = 0; otherHeight <= 1; otherHeight++) {
            TrackPos other = pos.add(port.dx(), port.height() - otherHeight, port.dz());
            RailShape shape = graph.rail(other);
            if (shape == null) continue;
            for (RailShape.Port incoming : shape.ports) {
                if (incoming.dx() == -port.dx() && incoming.dz() == -port.dz()
                        && incoming.height() == otherHeight) result.add(new Connection(other, incoming));
            }
        }
        return result;
    }

    private boolean hasBranch(TrackPos pos, RailShape shape) {
        // Checks the horizontal directions taken from the ports of NORTH_SOUTH and EAST_WEST.
        for (RailShape.Port direction : RailShape.NORTH_SOUTH.ports) if (sideConnection(pos, shape, direction.dx(), direction.dz())) return true;
        for (RailShape.Port direction : RailShape.EAST_WEST.ports) if (sideConnection(pos, shape, direction.dx(), direction.dz())) return true;
        return false;
    }

    private boolean sideConnection(TrackPos pos, RailShape shape, int dx, int dz) {
        // Directions the current shape itself uses are not side branches.
        if (shape.ports.stream().anyMatch(port -> port.dx() == dx && port.dz() == dz)) return false;
        for (int dy = -1; dy <= 1; dy++) {
            RailShape other = graph.rail(pos.add(dx, dy, dz));
            if (other == null) continue;
            for (RailShape.Port port : other.ports) {
                // The neighbour connects when its port points back and meets at this rail's level,
                // meaning dy plus the port height is zero.
                if (port.dx() == -dx && port.dz() == -dz && dy + port.height() == 0) return true;
            }
        }
        return false;
    }

    /**
     * Setting done makes later step calls return at once.
     */
    private void fail(String reason) { failure = reason; done = true; }
}
