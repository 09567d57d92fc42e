/*
 * Traces a rail line rail by rail and turns it into a route between two lodestones. begin walks
 * from the cart's rail in both directions to find the nearest dead end that runs flat and straight
 * into a lodestone, and fixes that as the first end. The caller then feeds cart positions to
 * follow, which walks ahead of the cursor and records rails up to the cart. Each rail after the
 * first end passes through advance, which enforces the rail and turn limits before record rejects
 * revisited positions and merges consecutive straight rails into segments. Recording completes
 * when the cursor's exit leads nowhere and a second, different lodestone lies beyond it; any
 * broken rule leaves the recorder FAILED, and nothing resets that state.
 */
package io.github.quadetec.minecarttravel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Follows a minecart along a rail line and records it as a route between two lodestones.
 * Rails are read through {@link Rails}, so recording does not depend on a running server.
 */
final class RouteRecorder {
    /**
     * World view the recorder queries; a null rail is treated as no rail, and a false loaded makes
     * connections report the neighbour as unknown rather than empty.
     */
    interface Rails {
        boolean loaded(TrackPos pos);

        RailShape rail(TrackPos pos);

        boolean lodestone(TrackPos pos);
    }

    enum State {
        RECORDING, COMPLETE, FAILED
    }

    /**
     * Consecutive follow calls that may miss the cart; the 41st miss in a row fails recording, and
     * any sighting resets the count to zero.
     */
    static final int LOST_LIMIT = 40;

    /**
     * A neighbouring rail reached through a port, together with that rail's port facing back
     * toward the rail being left.
     */
    private record Connection(TrackPos pos, RailShape.Port incoming) {
    }

    /**
     * A rail to record and the port through which a walk away from the first end enters it;
     * endPath's outgoing ports are the same ports seen from the other direction, so begin can
     * replay them unchanged.
     */
    private record Step(TrackPos pos, RailShape shape, RailShape.Port incoming) {
    }

    private final Rails rails;
    private final int maxRails;
    private final int maxTurns;
    /**
     * Every recorded position; a second visit means the line loops.
     */
    private final Set<TrackPos> visited = new HashSet<>();
    /**
     * Closed segments in recording order; the open one lives in lane, from, to and toward until
     * closeSegment adds it.
     */
    private final List<RouteRegistry.Segment> segments = new ArrayList<>();
    private RouteRegistry.End first;
    /**
     * Last recorded rail, with its shape and the exit port leading away from the first end; follow
     * and finishIfEnd continue from here.
     */
    private TrackPos cursor;
    private RailShape cursorShape;
    private RailShape.Port exit;
    /**
     * The open segment: its lane, its lane-coordinate range and the port pointing back toward the
     * first end.
     */
    private Lane lane;
    private int from;
    private int to;
    private RailShape.Port toward;
    /**
     * Rails recorded, turns counted and consecutive misses in follow.
     */
    private int count;
    private int turns;
    private int lost;
    private State state = State.RECORDING;
    private String failure;
    private RouteRegistry.Route route;

    private RouteRecorder(Rails rails, int maxRails, int maxTurns) {
        this.rails = rails;
        this.maxRails = maxRails;
        this.maxTurns = maxTurns;
    }

    /** Finds the nearest lodestone line end and records the rails from it back to the start. */
    static RouteRecorder begin(Rails rails, TrackPos start, int maxRails, int maxTurns, int search) {
        RouteRecorder recorder = new RouteRecorder(rails, maxRails, maxTurns);
        // A start in an unloaded chunk is treated like a missing rail.
        RailShape shape = rails.loaded(start) ? rails.rail(start) : null;
        if (shape == null) return recorder.fail("Your minecart must be on a rail.");

        List<Step> best = null;
        // A direction yields null when it meets a junction, an unloaded chunk, a loop, a bad end
        // or more than search + 1 rails; the shortest valid path wins.
        for (RailShape.Port port : shape.ports) {
            List<Step> path = recorder.endPath(start, shape, port, search);
            if (path != null && (best == null || path.size() < best.size())) best = path;
        }
        if (best == null) return recorder.fail("This minecart is not within " + search
                + " rails of a line end that runs straight into a lodestone.");

        Step end = best.getLast();
        // The last step's port points at the lodestone, so the lodestone is one block beyond the
        // end rail in that direction, on the same level.
        recorder.first = new RouteRegistry.End(end.pos(), end.incoming(),
                end.pos().add(end.incoming().dx(), 0, end.incoming().dz()));
        recorder.cursor = end.pos();
        recorder.cursorShape = end.shape();
        // The exit is the opposite port, facing back toward the cart.
        recorder.exit = other(end.shape(), end.incoming());
        // The end rail goes straight to record, so it counts toward the rail total without the
        // limit and turn checks in advance.
        recorder.record(end.pos(), end.shape(), end.incoming());

        // Replays the path from the rail next to the end back to the cart's rail, stopping as soon
        // as a limit or loop fails the recorder.
        for (int i = best.size() - 2; i >= 0 && recorder.state == State.RECORDING; i--) {
            Step step = best.get(i);
            recorder.advance(step.pos(), step.shape(), step.incoming());
        }
        return recorder;
    }

    State state() {
        return state;
    }

    String failure() {
        return failure;
    }

    RouteRegistry.Route route() {
        return route;
    }

    RouteRegistry.End first() {
        return first;
    }

    int rails() {
        return count;
    }

    int turns() {
        return turns;
    }

    /**
     * Walks at most {@code budget} rails ahead of the cursor looking for the cart and records them
     * once it is found; returns the number of rails walked.
     */
    int follow(TrackPos cart, int budget) {
        if (state != State.RECORDING) return 0;
        if (cart == null) {
            // A missing cart position counts as a miss.
            if (++lost > LOST_LIMIT) fail("Registration stopped: your minecart left the rails.");
            return 0;
        }
        // Cart still on the cursor rail: nothing new to record, but this is where the end check
        // runs once the cart sits on the last rail.
        if (cart.equals(cursor)) {
            lost = 0;
            finishIfEnd();
            return 0;
        }
        ArrayList<Step> path = new ArrayList<>();
        TrackPos position = cursor;
        RailShape.Port port = exit;
        // Walks only while each rail has exactly one onward neighbour, so a junction, a dead end
        // or an unloaded chunk stops the search and this call counts as a miss.
        for (int walked = 0; walked < budget; walked++) {
            List<Connection> next = connections(position, port);
            if (next == null || next.size() != 1) break;
            Connection connection = next.getFirst();
            RailShape shape = rails.rail(connection.pos());
            path.add(new Step(connection.pos(), shape, connection.incoming()));
            // Rails are recorded only after the cart is confirmed on the walked path, so a cart
            // that went another way records nothing.
            if (connection.pos().equals(cart)) {
                lost = 0;
                for (Step step : path) {
                    advance(step.pos(), step.shape(), step.incoming());
                    // Stops as soon as a limit or loop fails the recorder, still reporting the
                    // rails walked.
                    if (state != State.RECORDING) return path.size();
                }
                finishIfEnd();
                return path.size();
            }
            position = connection.pos();
            port = other(shape, connection.incoming());
        }
        if (++lost > LOST_LIMIT) fail("Registration stopped: your minecart left the line, went backward, or took an ambiguous junction.");
        return path.size();
    }

    /**
     * Walks one direction from the start and returns the rails up to a qualifying lodestone end,
     * or null.
     */
    private List<Step> endPath(TrackPos start, RailShape shape, RailShape.Port port, int search) {
        ArrayList<Step> path = new ArrayList<>();
        TrackPos position = start;
        RailShape current = shape;
        RailShape.Port out = port;
        HashSet<TrackPos> seen = new HashSet<>();
        for (int walked = 0; walked <= search; walked++) {
            // A revisited position means the walk is circling.
            if (!seen.add(position)) return null;
            List<Connection> next = connections(position, out);
            // The step is added before the checks so that a dead end returns a path that includes
            // this last rail.
            path.add(new Step(position, current, out));
            if (next == null || next.size() > 1) return null;
            if (next.isEmpty()) {
                // A dead end qualifies only if this rail is flat and straight and a loaded
                // lodestone lies just past its outgoing port.
                TrackPos stop = position.add(out.dx(), out.height(), out.dz());
                return current.flatStraight() && rails.loaded(stop) && rails.lodestone(stop) ? path : null;
            }
            Connection connection = next.getFirst();
            position = connection.pos();
            current = rails.rail(position);
            out = other(current, connection.incoming());
        }
        return null;
    }

    private void advance(TrackPos pos, RailShape shape, RailShape.Port incoming) {
        if (count >= maxRails) {
            fail("This line is longer than the " + maxRails + "-rail limit.");
            return;
        }
        // A non-straight rail always counts, and so does a straight rail whose shape differs from
        // a straight predecessor; flat, curve, flat counts 1, because the straight rail after the
        // curve adds nothing.
        boolean bend = !shape.straight() || shape != cursorShape && cursorShape.straight();
        if (bend && ++turns > maxTurns) {
            fail("This line has more than " + maxTurns + " turns or slope changes.");
            return;
        }
        // The cursor moves only after record succeeds, so a loop failure leaves it on the last
        // good rail.
        if (!record(pos, shape, incoming)) return;
        cursor = pos;
        cursorShape = shape;
        exit = other(shape, incoming);
    }

    private boolean record(TrackPos pos, RailShape shape, RailShape.Port incoming) {
        if (!visited.add(pos)) {
            fail("This line loops back on itself.");
            return false;
        }
        count++;
        // A straight rail extends the open segment when it shares the lane and entry port and its
        // coordinate touches either end: open 10..12 accepts t 13 or 9, while 15 or a curve starts
        // a new segment.
        Lane cellLane = Lane.at(pos, shape);
        int t = cellLane.coordinate(pos);
        if (cellLane.equals(lane) && shape.straight() && incoming.equals(toward)
                && (t == to + 1 || t == from - 1)) {
            from = Math.min(from, t);
            to = Math.max(to, t);
            return true;
        }
        closeSegment();
        lane = cellLane;
        from = to = t;
        toward = incoming;
        return true;
    }

    /**
     * lane is null only before the first rail and after completion, so no empty or repeated
     * segment is added.
     */
    private void closeSegment() {
        if (lane != null) segments.add(new RouteRegistry.Segment(lane, from, to, toward));
    }

    private void finishIfEnd() {
        List<Connection> next = connections(cursor, exit);
        // Nothing happens while the line continues or the next chunk is unloaded; only a true dead
        // end is judged.
        if (next == null || !next.isEmpty()) return;
        TrackPos stop = cursor.add(exit.dx(), exit.height(), exit.dz());
        if (!cursorShape.flatStraight() || !rails.loaded(stop) || !rails.lodestone(stop)) {
            fail("This line ends without running straight into a lodestone.");
            return;
        }
        // A ride back to the starting lodestone fails instead of completing.
        if (stop.equals(first.lodestone())) {
            fail("A route needs two different lodestones.");
            return;
        }
        // The open segment is closed and lane cleared so it cannot be added a second time.
        closeSegment();
        lane = null;
        route = new RouteRegistry.Route(UUID.randomUUID(), first,
                new RouteRegistry.End(cursor, exit, stop), segments, count, turns);
        state = State.COMPLETE;
    }

    private List<Connection> connections(TrackPos pos, RailShape.Port port) {
        // Only the chunk beside the port must be loaded; otherwise null means unknown rather than
        // no rail.
        TrackPos beside = pos.add(port.dx(), 0, port.dz());
        if (!rails.loaded(beside)) return null;
        ArrayList<Connection> result = new ArrayList<>(2);
        // Checks the block at the port's height and one below, accepting a port that faces
        // straight back with a matching height: a flat port finds a flat neighbour on the same
        // level or a lower neighbour whose facing port rises by 1.
        for (int otherHeight = 0; otherHeight <= 1; otherHeight++) {
            TrackPos other = pos.add(port.dx(), port.height() - otherHeight, port.dz());
            RailShape shape = rails.rail(other);
            if (shape == null) continue;
            for (RailShape.Port incoming : shape.ports) {
                if (incoming.dx() == -port.dx() && incoming.dz() == -port.dz()
                        && incoming.height() == otherHeight) result.add(new Connection(other, incoming));
            }
        }
        return result;
    }

    /**
     * Returns index 1 when port is at index 0 and index 0 otherwise, giving the opposite end of a
     * two-port rail.
     */
    private static RailShape.Port other(RailShape shape, RailShape.Port port) {
        return shape.ports.get(0).equals(port) ? shape.ports.get(1) : shape.ports.get(0);
    }

    /**
     * Returns this so begin can fail and return in one statement.
     */
    private RouteRecorder fail(String reason) {
        state = State.FAILED;
        failure = reason;
        return this;
    }
}
