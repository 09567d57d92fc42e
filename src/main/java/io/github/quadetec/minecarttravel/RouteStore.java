/*
 * Saves the route registry to a UTF-8 text file and loads it back. The first line must equal
 * HEADER. Each route then becomes one R line (id, world, rails, turns), one E line for each of its
 * two ends, and one S line per segment, with fields separated by single spaces. load rebuilds a
 * fresh RouteRegistry through restore, and save writes from registry.routes() in exactly the order
 * load reads, so any field added to one side must be added to the other at the same token
 * position. Parse failures in the helpers are rethrown as IOException.
 */
package io.github.quadetec.minecarttravel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class RouteStore {
    /**
     * Compared exactly with the first line on load, so a file whose first line holds anything else
     * is rejected rather than guessed at.
     */
    static final String HEADER = "minecarttravel-routes-1";
    private final Path path;

    RouteStore(Path path) {
        this.path = path;
    }

    RouteRegistry load() throws IOException {
        RouteRegistry registry = new RouteRegistry();
        // A missing file gives an empty registry instead of an error, but an existing empty file
        // fails the header check below.
        if (!Files.exists(path)) return registry;
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.getFirst().equals(HEADER))
            throw new IOException("Unsupported or missing route file header: " + path);
        // i is the index of the next unread line, starting past the header. Because every read
        // uses i++ before parsing, i equals the 1-based number of the line being parsed when an
        // error is reported.
        int i = 1;
        try {
            // Each route is an R line, two E lines and any number of S lines.
            while (i < lines.size()) {
                // Any line that is not a well-formed R record here, such as a blank line or a
                // stray S line, aborts the whole load.
                String[] route = split(lines.get(i++), "R", 5);
                UUID id = UUID.fromString(route[1]);
                UUID world = UUID.fromString(route[2]);
                int rails = Integer.parseInt(route[3]);
                int turns = Integer.parseInt(route[4]);
                // E lines carry no world, so both ends take the route's world. line() turns a file
                // that stops after an R line into a "Truncated route" error instead of an index
                // error.
                RouteRegistry.End first = end(world, split(line(lines, i++), "E", 10));
                RouteRegistry.End second = end(world, split(line(lines, i++), "E", 10));
                List<RouteRegistry.Segment> segments = new ArrayList<>();
                // Segment lines are consumed until the first line not starting with "S ", which is
                // then read as the next R record.
                while (i < lines.size() && lines.get(i).startsWith("S ")) {
                    // S tokens are: tag, shape name, cross, intercept, from, to, and a three-int
                    // port. An unknown shape name makes RailShape.valueOf throw
                    // IllegalArgumentException, which is caught below.
                    String[] segment = split(lines.get(i++), "S", 9);
                    segments.add(new RouteRegistry.Segment(
                            new Lane(world, RailShape.valueOf(segment[1]), Integer.parseInt(segment[2]),
                                    Integer.parseInt(segment[3])),
                            Integer.parseInt(segment[4]), Integer.parseInt(segment[5]), port(segment, 6)));
                }
                registry.restore(new RouteRegistry.Route(id, first, second, segments, rails, turns));
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            throw new IOException("Invalid route record near line " + i, exception);
        }
        return registry;
    }

    void save(RouteRegistry registry) throws IOException {
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        for (RouteRegistry.Route route : registry.routes()) {
            // The world is written once per route, and load applies it to every end and lane.
            text.append("R ").append(route.id()).append(' ').append(route.world())
                    .append(' ').append(route.rails()).append(' ').append(route.turns()).append('\n');
            for (RouteRegistry.End end : List.of(route.first(), route.second())) {
                TrackPos rail = end.rail();
                TrackPos stop = end.lodestone();
                text.append("E ").append(rail.x()).append(' ').append(rail.y()).append(' ')
                        .append(rail.z()).append(' ').append(port(end.outward())).append(' ')
                        .append(stop.x()).append(' ').append(stop.y()).append(' ')
                        .append(stop.z()).append('\n');
            }
            for (RouteRegistry.Segment segment : route.segments()) {
                Lane lane = segment.lane();
                text.append("S ").append(lane.shape()).append(' ').append(lane.cross()).append(' ')
                        .append(lane.intercept()).append(' ').append(segment.from()).append(' ')
                        .append(segment.to()).append(' ').append(port(segment.towardFirst())).append('\n');
            }
        }
        // Parent directories are created so the first save succeeds on a fresh install.
        Files.createDirectories(path.getParent());
        // Write to a sibling file first so a crash never leaves a half-written route file.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        // The whole file is built in memory and written in one call before it replaces the real
        // file.
        Files.writeString(temporary, text, StandardCharsets.UTF_8);
        try {
            // An atomic move swaps the file in one step. If the filesystem refuses, the plain
            // replacing move below is used, which does not give the same single-step guarantee.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String line(List<String> lines, int index) {
        if (index >= lines.size()) throw new IllegalArgumentException("Truncated route");
        return lines.get(index);
    }

    /**
     * Splits on single spaces only, so a doubled space produces an empty token and the wrong
     * count, and the record is rejected. For example, "E 1 64 2 1 0 0 1 63 2" gives exactly the 10
     * parts an E record needs.
     */
    private static String[] split(String line, String type, int length) {
        String[] parts = line.split(" ");
        if (parts.length != length || !parts[0].equals(type))
            throw new IllegalArgumentException("Expected " + type + " record");
        return parts;
    }

    /**
     * Tokens 1–3 are the rail position, 4–6 the outward port, and 7–9 the lodestone position. All
     * of them are placed in the route's world.
     */
    private static RouteRegistry.End end(UUID world, String[] parts) {
        return new RouteRegistry.End(
                new TrackPos(world, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])),
                port(parts, 4),
                new TrackPos(world, Integer.parseInt(parts[7]), Integer.parseInt(parts[8]), Integer.parseInt(parts[9])));
    }

    /**
     * Reads dx, dz and height from three consecutive tokens, matching the order the writer below
     * emits.
     */
    private static RailShape.Port port(String[] parts, int at) {
        return new RailShape.Port(Integer.parseInt(parts[at]),
                Integer.parseInt(parts[at + 1]), Integer.parseInt(parts[at + 2]));
    }
    private static String port(RailShape.Port port) {
        return port.dx() + " " + port.dz() + " " + port.height();
    }
}
