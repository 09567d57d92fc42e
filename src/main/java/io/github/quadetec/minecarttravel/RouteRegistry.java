/*
 * Holds registered routes and indexes them by rail cell, lodestone and chunk. Each route's runs
 * are stored per Lane in a TreeMap keyed by run start, so a cell lookup is a floor search plus an
 * end check; lodestones and chunks map to the routes that use them. add evicts every route sharing
 * a rail position with the new one, restore refuses overlap, and insert and remove keep all four
 * maps and the revision counter in step.
 */
package io.github.quadetec.minecarttravel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class RouteRegistry {
    /**
     * The rail at a route end, its port facing the lodestone, and the lodestone block.
     */
    record End(TrackPos rail, RailShape.Port outward, TrackPos lodestone) {
    }

    /**
     * Cells from..to along one lane, with the port pointing back toward the first end; a lane of a
     * non-straight shape may hold only a single cell.
     */
    record Segment(Lane lane, int from, int to, RailShape.Port towardFirst) {
        Segment {
            if (from > to || !lane.shape().straight() && from != to) {
                throw new IllegalArgumentException("Invalid route segment");
            }
        }
    }

    /**
     * Segments are copied into an unmodifiable list; a route needs at least one segment, both ends
     * in one world, and two different lodestones.
     */
    record Route(UUID id, End first, End second, List<Segment> segments, int rails, int turns) {
        Route {
            segments = List.copyOf(segments);
            if (segments.isEmpty() || !first.rail().world().equals(second.rail().world())
                    || first.lodestone().equals(second.lodestone())) {
                throw new IllegalArgumentException("Invalid route");
            }
        }

        UUID world() {
            return first.rail().world();
        }
    }

    record Hit(Route route, Segment segment) {
    }

    /**
     * A position to verify and the shape expected there; a null shape marks a lodestone.
     */
    record Check(TrackPos pos, RailShape shape) {
    }

    /**
     * Stored under its segment's from; to closes the interval.
     */
    private record Cell(int to, Segment segment, Route route) {
    }

    private final Map<UUID, Route> routes = new LinkedHashMap<>();
    /**
     * Lane to runs keyed by start; the floor search in at depends on runs in one lane not
     * overlapping, which add and restore enforce between routes.
     */
    private final Map<Lane, TreeMap<Integer, Cell>> cells = new HashMap<>();
    /**
     * A lodestone can end several routes, so each maps to a list.
     */
    private final Map<TrackPos, List<Route>> lodestones = new HashMap<>();
    /**
     * Chunk to the routes with a rail or lodestone in it, as computed by chunksOf.
     */
    private final Map<TrackPos.ChunkKey, Set<Route>> chunks = new HashMap<>();
    final Set<TrackPos.ChunkKey> unverified = new HashSet<>();
    private long revision;

    /**
     * Increases whenever a route is added or removed.
     */
    long revision() {
        return revision;
    }

    Collection<Route> routes() {
        return List.copyOf(routes.values());
    }

    boolean contains(Route route) {
        // Compares by identity, so a different Route object with the same id does not count.
        return routes.get(route.id()) == route;
    }

    /**
     * Finds the route covering {@code pos} in any rail shape.
     */
    Hit at(TrackPos pos) {
        // Shapes are tried in declaration order and the first hit wins.
        for (RailShape shape : RailShape.values()) {
            Hit hit = at(pos, shape);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Finds the route covering one exact rail shape.
     */
    Hit at(TrackPos pos, RailShape shape) {
        Lane lane = Lane.at(pos, shape);
        TreeMap<Integer, Cell> intervals = cells.get(lane);
        if (intervals == null) return null;
        int t = lane.coordinate(pos);
        // Runs 3..7 and 10..12: t 11 floors to 10 and hits; t 8 floors to 3, but 7 < 8 gives null.
        var entry = intervals.floorEntry(t);
        return entry == null || entry.getValue().to() < t ? null
                : new Hit(entry.getValue().route(), entry.getValue().segment());
    }

    List<Route> lodestoneRoutes(TrackPos pos) {
        return List.copyOf(lodestones.getOrDefault(pos, List.of()));
    }

    /**
     * Whether {@code pos} is a route lodestone or a rail of a route.
     */
    boolean watched(TrackPos pos) {
        return lodestones.containsKey(pos) || at(pos) != null;
    }

    boolean touches(TrackPos.ChunkKey chunk) {
        return chunks.containsKey(chunk);
    }

    /**
     * Adds a route, removing every route that overlaps it; returns the removed routes.
     */
    List<Route> add(Route route) {
        // Each cell of the new route is checked in every shape; the set keeps each evicted route
        // once, in discovery order.
        LinkedHashSet<Route> replaced = new LinkedHashSet<>();
        for (Segment segment : route.segments()) {
            for (int t = segment.from(); t <= segment.to(); t++) {
                Hit hit = at(segment.lane().pos(t));
                if (hit != null) replaced.add(hit.route());
            }
        }
        replaced.forEach(this::remove);
        insert(route);
        return List.copyOf(replaced);
    }

    /**
     * Adds a persisted route; throws if it overlaps an existing route or its id is taken.
     */
    void restore(Route route) {
        // Overlap is checked before the id, so an overlapping duplicate reports overlap.
        for (Segment segment : route.segments()) {
            for (int t = segment.from(); t <= segment.to(); t++) {
                if (at(segment.lane().pos(t)) != null) {
                    throw new IllegalArgumentException("Overlapping routes");
                }
            }
        }
        if (routes.containsKey(route.id())) {
            throw new IllegalArgumentException("Duplicate route id");
        }
        insert(route);
    }

    private void insert(Route route) {
        routes.put(route.id(), route);
        for (Segment segment : route.segments()) {
            cells.computeIfAbsent(segment.lane(), ignored -> new TreeMap<>())
                    .put(segment.from(), new Cell(segment.to(), segment, route));
        }
        for (End end : List.of(route.first(), route.second())) {
            lodestones.computeIfAbsent(end.lodestone(), ignored -> new ArrayList<>()).add(route);
        }
        for (TrackPos.ChunkKey chunk : chunksOf(route)) {
            chunks.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(route);
        }
        revision++;
    }

    void remove(Route route) {
        // Routes not stored, or superseded by another object with the same id, leave the indexes
        // untouched.
        if (!contains(route)) return;
        routes.remove(route.id());
        for (Segment segment : route.segments()) {
            TreeMap<Integer, Cell> intervals = cells.get(segment.lane());
            intervals.remove(segment.from());
            // Empty containers are dropped so touches and watched report only stored routes.
            if (intervals.isEmpty()) cells.remove(segment.lane());
        }
        for (End end : List.of(route.first(), route.second())) {
            List<Route> list = lodestones.get(end.lodestone());
            list.remove(route);
            if (list.isEmpty()) lodestones.remove(end.lodestone());
        }
        for (TrackPos.ChunkKey chunk : chunksOf(route)) {
            Set<Route> set = chunks.get(chunk);
            set.remove(route);
            if (set.isEmpty()) chunks.remove(chunk);
        }
        revision++;
    }

    /**
     * Lists the route rails and lodestones that lie inside a chunk.
     */
    List<Check> checksIn(TrackPos.ChunkKey chunk) {
        ArrayList<Check> result = new ArrayList<>();
        for (Route route : chunks.getOrDefault(chunk, Set.of())) {
            for (Segment segment : route.segments()) {
                Lane lane = segment.lane();
                // Skips runs whose fixed cross coordinate lies in another chunk row: x-axis lanes
                // compare against chunk z, the others against chunk x.
                if (lane.cross() >> 4 != (lane.shape().xAxis() ? chunk.z() : chunk.x())) continue;
                // Clips the run to the chunk's 16 cells along the axis: chunk 1 covers 16..31 and
                // chunk -2 covers -32..-17.
                int low = (lane.shape().xAxis() ? chunk.x() : chunk.z()) * 16;
                for (int t = Math.max(segment.from(), low);
                     t <= Math.min(segment.to(), low + 15); t++) {
                    result.add(new Check(lane.pos(t), lane.shape()));
                }
            }
            for (End end : List.of(route.first(), route.second())) {
                // A lodestone shared by two routes touching this chunk is listed once per route.
                if (end.lodestone().chunk().equals(chunk)) result.add(new Check(end.lodestone(), null));
            }
        }
        return result;
    }

    private static Set<TrackPos.ChunkKey> chunksOf(Route route) {
        // Visits every cell, so the cost grows with route length.
        HashSet<TrackPos.ChunkKey> result = new HashSet<>();
        for (Segment segment : route.segments()) {
            for (int t = segment.from(); t <= segment.to(); t++) {
                result.add(segment.lane().pos(t).chunk());
            }
        }
        result.add(route.first().lodestone().chunk());
        result.add(route.second().lodestone().chunk());
        return result;
    }
}
