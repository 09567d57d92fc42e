/*
 * Loads and saves a RailGraph as a UTF-8 text file with one record per line. The first line must
 * be the exact header string, and each later line is dispatched on its first space-separated
 * token. R lines go to RailGraph.restore, L lines to restoreStopper, and D and K lines to the
 * dirty and knownChunks sets. save writes the same records: runs first, then stoppers, then dirty
 * chunks, then known chunks. If any record is malformed, load throws an IOException and the partly
 * filled graph is discarded.
 */
package io.github.quadetec.minecarttravel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

final class GraphStore {
    private final Path path;

    GraphStore(Path path) {
        this.path = path;
    }

    RailGraph load() throws IOException {
        RailGraph graph = new RailGraph();
        // An absent file yields an empty graph, but an existing empty file fails the header check
        // below.
        if (!Files.exists(path)) return graph;
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.getFirst().equals("minecarttravel-graph-1")) {
            throw new IOException("Unsupported or missing graph header: " + path);
        }
        for (int index = 1; index < lines.size(); index++) {
            // Splitting on single spaces means a blank line gives [""], which reaches the default
            // branch and fails. Doubled spaces also produce empty tokens that fail to parse.
            String[] parts = lines.get(index).split(" ");
            try {
                switch (parts[0]) {
                    case "R" -> {
                        // Run layout is "R world shape cross intercept from to ." with exactly
                        // eight tokens, and the trailing "." is checked separately.
                        if (parts.length != 8) throw new IllegalArgumentException("Invalid run");
                        var lane = new RailGraph.Lane(UUID.fromString(parts[1]), RailShape.valueOf(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
                        if (!parts[7].equals(".")) throw new IllegalArgumentException("Invalid run terminator");
                        // restore rejects reversed, multi-cell curved or overlapping intervals
                        // with IllegalArgumentException, which the catch below wraps.
                        graph.restore(new RailGraph.Run(lane, Integer.parseInt(parts[5]), Integer.parseInt(parts[6])));
                    }
                    case "L" -> {
                        if (parts.length != 5) throw new IllegalArgumentException("Invalid stopper");
                        graph.restoreStopper(new TrackPos(UUID.fromString(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4])));
                    }
                    case "D", "K" -> {
                        if (parts.length != 4) throw new IllegalArgumentException("Invalid dirty chunk");
                        var chunk = new TrackPos.ChunkKey(UUID.fromString(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                        if (parts[0].equals("D")) graph.dirty.add(chunk);
                        else graph.knownChunks.add(chunk);
                    }
                    default -> throw new IllegalArgumentException("Unknown record");
                }
            } catch (IllegalArgumentException exception) {
                throw new IOException("Invalid graph record at line " + (index + 1), exception);
            }
        }
        return graph;
    }

    void save(RailGraph graph) throws IOException {
        StringBuilder text = new StringBuilder("minecarttravel-graph-1\n");
        for (RailGraph.Run run : graph.runs()) {
            RailGraph.Lane lane = run.lane();
            // The fields are written in the same order load reads them back for an R record.
            text.append("R ").append(lane.world()).append(' ').append(lane.shape()).append(' ')
                    .append(lane.cross()).append(' ').append(lane.intercept()).append(' ')
                    .append(run.from()).append(' ').append(run.to()).append(" .\n");
        }
        for (TrackPos pos : graph.stoppers()) {
            text.append("L ").append(pos.world()).append(' ').append(pos.x()).append(' ')
                    .append(pos.y()).append(' ').append(pos.z()).append('\n');
        }
        for (TrackPos.ChunkKey chunk : graph.dirty) {
            text.append("D ").append(chunk.world()).append(' ').append(chunk.x()).append(' ').append(chunk.z()).append('\n');
        }
        for (TrackPos.ChunkKey chunk : graph.knownChunks) {
            text.append("K ").append(chunk.world()).append(' ').append(chunk.x()).append(' ').append(chunk.z()).append('\n');
        }
        Files.createDirectories(path.getParent());
        // The temporary file sits beside the target, so the move below stays on one file system.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, text, StandardCharsets.UTF_8);
        try {
            // An atomic replace lets readers see either the old file or the complete new one. The
            // plain move is used only when the file system refuses atomic moves.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
