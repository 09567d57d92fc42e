/*
 * Stores observed rails grouped by lane, a line fixed by world, shape, cross coordinate and height
 * intercept. Each lane maps to sorted, non-overlapping inclusive intervals of its running
 * coordinate, so a straight stretch takes a single entry. Stopper positions, dirty chunks and
 * known chunks are kept alongside the lanes. trackChunks records chunks holding any rail or
 * stopper, so observationsInChunk can return early for other chunks. observe and clearChunk bump
 * revision, while restore and restoreStopper fill the graph without bumping it.
 */
package io.github.quadetec.minecarttravel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** Slope-aware rail observations stored as lanes of coordinate intervals. */
final class RailGraph {
    /**
     * For an x-axis shape the running coordinate t is x and cross is z, with y = intercept + slope
     * * t. For example, (10, 64, 3) on a shape with slope 1 gives cross 3 and intercept 54, and
     * pos(11) gives (11, 65, 3).
     */
    record Lane(UUID world, RailShape shape, int cross, int intercept) {
        static Lane at(TrackPos pos, RailShape shape) {
            int t = shape.xAxis() ? pos.x() : pos.z();
            return new Lane(pos.world(), shape, shape.xAxis() ? pos.z() : pos.x(), pos.y() - shape.slope() * t);
        }

        TrackPos pos(int t) {
            return new TrackPos(world, shape.xAxis() ? t : cross, intercept + shape.slope() * t,
                    shape.xAxis() ? cross : t);
        }

        int coordinate(TrackPos pos) {
            return shape.xAxis() ? pos.x() : pos.z();
        }
    }

    /**
     * Both from and to are inclusive.
     */
    record Run(Lane lane, int from, int to) {}

    private final Map<Lane, NavigableMap<Integer, Integer>> lanes = new HashMap<>();
    private final Set<TrackPos> stoppers = new HashSet<>();
    final Set<TrackPos.ChunkKey> dirty = new HashSet<>();
    final Set<TrackPos.ChunkKey> knownChunks = new HashSet<>();
    private final Set<TrackPos.ChunkKey> trackChunks = new HashSet<>();
    /**
     * Readers such as RouteTrace compare a saved value with this one to detect that the graph
     * changed under them.
     */
    private long revision;

    long revision() { return revision; }

    void invalidate() { revision++; }

    RailShape rail(TrackPos pos) {
        Run run = run(pos);
        return run == null ? null : run.lane().shape();
    }

    /**
     * A position may lie on any shape's lane, so every shape is tried. floorEntry finds the
     * interval starting at or below t, and the position is covered when that interval ends at or
     * after t. The first match in enum order wins.
     */
    Run run(TrackPos pos) {
        for (RailShape shape : RailShape.values()) {
            Lane lane = Lane.at(pos, shape);
            var intervals = lanes.get(lane);
            if (intervals == null) continue;
            var entry = intervals.floorEntry(lane.coordinate(pos));
            if (entry != null && entry.getValue() >= lane.coordinate(pos)) {
                return new Run(lane, entry.getKey(), entry.getValue());
            }
        }
        return null;
    }

    boolean stopper(TrackPos pos) {
        return stoppers.contains(pos);
    }

    void observe(TrackPos pos, RailShape shape, boolean lodestone) {
        RailShape old = rail(pos);
        // When nothing changed, the method returns before invalidate, so revision stays unchanged.
        if (old == shape && stopper(pos) == lodestone) return;
        // The old shape is removed first, so a re-shaped rail leaves its previous lane.
        if (old != null) remove(pos, old);
        if (shape != null) add(pos, shape);
        if (lodestone) stoppers.add(pos); else stoppers.remove(pos);
        // trackChunks gains entries here but loses them only in clearChunk.
        if (shape != null || lodestone) trackChunks.add(pos.chunk());
        invalidate();
    }

    private void add(TrackPos pos, RailShape shape) {
        Lane lane = Lane.at(pos, shape);
        var intervals = lanes.computeIfAbsent(lane, ignored -> new TreeMap<>());
        int t = lane.coordinate(pos), from = t, to = t;
        // Only straight shapes merge with neighbours, so curved rails stay single-cell intervals.
        // Example: with {5→7, 9→12}, adding 8 finds 5→7 ending at 7 = t - 1 and removes 9→12,
        // leaving {5→12}.
        if (shape.straight()) {
            var lower = intervals.floorEntry(t);
            if (lower != null && lower.getValue() == t - 1) {
                from = lower.getKey();
                intervals.remove(lower.getKey());
            }
            Integer next = intervals.remove(t + 1);
            if (next != null) to = next;
        }
        intervals.put(from, to);
    }

    /**
     * The caller passes the shape currently reported by rail(pos), so the lane exists and its
     * floor entry covers t. Removing 8 from {5→12} leaves {5→7, 9→12}.
     */
    private void remove(TrackPos pos, RailShape shape) {
        Lane lane = Lane.at(pos, shape);
        var intervals = lanes.get(lane);
        int t = lane.coordinate(pos);
        var entry = intervals.floorEntry(t);
        int from = entry.getKey(), to = entry.getValue();
        intervals.remove(from);
        if (from < t) intervals.put(from, t - 1);
        if (to > t) intervals.put(t + 1, to);
        if (intervals.isEmpty()) lanes.remove(lane);
    }

    void clearChunk(TrackPos.ChunkKey chunk) {
        for (Run run : runs()) {
            Lane lane = run.lane();
            // The lane's cross coordinate must fall in the chunk, and >> 4 floors negatives, so
            // cross -1 gives chunk -1.
            if (!lane.world().equals(chunk.world()) || lane.cross() >> 4 != (lane.shape().xAxis() ? chunk.z() : chunk.x())) continue;
            // Example: chunk x 2 gives 32..47, and a run 30→50 is cut to 30→31 and 48→50.
            int low = (lane.shape().xAxis() ? chunk.x() : chunk.z()) * 16, high = low + 15;
            int from = Math.max(run.from(), low), to = Math.min(run.to(), high);
            if (from > to) continue;
            var intervals = lanes.get(lane);
            intervals.remove(run.from());
            if (run.from() < from) intervals.put(run.from(), from - 1);
            if (run.to() > to) intervals.put(to + 1, run.to());
            if (intervals.isEmpty()) lanes.remove(lane);
        }
        stoppers.removeIf(pos -> pos.chunk().equals(chunk));
        trackChunks.remove(chunk);
        invalidate();
    }

    List<TrackPos> observationsInChunk(TrackPos.ChunkKey chunk) {
        ArrayList<TrackPos> result = new ArrayList<>();
        // Chunks never recorded in trackChunks skip the scan of all runs.
        if (!trackChunks.contains(chunk)) return result;
        for (Run run : runs()) {
            Lane lane = run.lane();
            if (!lane.world().equals(chunk.world()) || lane.cross() >> 4 != (lane.shape().xAxis() ? chunk.z() : chunk.x())) continue;
            int low = (lane.shape().xAxis() ? chunk.x() : chunk.z()) * 16;
            // Each covered coordinate of the run inside the chunk is expanded back into a full
            // position via lane.pos.
            for (int t = Math.max(run.from(), low); t <= Math.min(run.to(), low + 15); t++) result.add(lane.pos(t));
        }
        for (TrackPos pos : stoppers) if (pos.chunk().equals(chunk)) result.add(pos);
        return result;
    }

    /**
     * A fresh list is returned, so clearChunk can change lanes while iterating over it.
     */
    List<Run> runs() {
        ArrayList<Run> result = new ArrayList<>();
        lanes.forEach((lane, intervals) -> intervals.forEach((from, to) -> result.add(new Run(lane, from, to))));
        return result;
    }

    Set<TrackPos> stoppers() { return Set.copyOf(stoppers); }

    void restore(Run run) {
        // Curved shapes may only occupy one cell.
        if (run.from() > run.to() || !run.lane().shape().straight() && run.from() != run.to()) {
            throw new IllegalArgumentException("Invalid rail interval");
        }
        var intervals = lanes.computeIfAbsent(run.lane(), ignored -> new TreeMap<>());
        var lower = intervals.floorEntry(run.to());
        // An existing interval overlaps when it starts at or below run.to and ends at or after
        // run.from. Adjacent intervals are stored separately rather than merged.
        if (lower != null && lower.getValue() >= run.from()) throw new IllegalArgumentException("Overlapping rail intervals");
        intervals.put(run.from(), run.to());
        // Every chunk index the interval spans along the running axis is recorded, for example
        // 14..40 covers indexes 0 to 2.
        for (int c = run.from() >> 4; c <= run.to() >> 4; c++) {
            Lane lane = run.lane();
            trackChunks.add(new TrackPos.ChunkKey(lane.world(), lane.shape().xAxis() ? c : lane.cross() >> 4,
                    lane.shape().xAxis() ? lane.cross() >> 4 : c));
        }
    }

    void restoreStopper(TrackPos pos) {
        stoppers.add(pos);
        trackChunks.add(pos.chunk());
    }
}
