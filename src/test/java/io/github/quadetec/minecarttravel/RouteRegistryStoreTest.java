/*
 * Tests RouteRegistry's overlap rules, lookups and chunk checks, then RouteStore's save-and-load
 * round trip through a temporary routes.txt. The routes here are built directly rather than
 * recorded. Each is a flat east-west run with a lodestone one block past each end.
 */
package io.github.quadetec.minecarttravel;

import static io.github.quadetec.minecarttravel.RouteRecorderTest.WORLD;
import static io.github.quadetec.minecarttravel.RouteRecorderTest.pos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RouteRegistryStoreTest {
    /**
     * Ports pointing toward the first and the second lodestone.
     */
    private static final RailShape.Port WEST = new RailShape.Port(-1, 0, 0), EAST = new RailShape.Port(1, 0, 0);

    /** A flat east-west route at z, from x to x2, with lodestones beside both ends. */
    private static RouteRegistry.Route route(int x, int x2, int z) {
        // The rail count is x2 - x + 1, so route(1, 10, 0) holds 10 rails with lodestones at x 0
        // and 11.
        return new RouteRegistry.Route(UUID.randomUUID(),
                new RouteRegistry.End(pos(x, 64, z), WEST, pos(x - 1, 64, z)), new RouteRegistry.End(pos(x2, 64, z), EAST, pos(x2 + 1, 64, z)),
                List.of(new RouteRegistry.Segment(Lane.at(pos(x, 64, z), RailShape.EAST_WEST), x, x2, WEST)), x2 - x + 1, 0);
    }

    @Test
    void addReplacesOverlappingRoutesAndRestoreRefusesThem() {
        RouteRegistry registry = new RouteRegistry();
        // first and over share rails 8 to 10 at z 0; other lies apart at z 5.
        RouteRegistry.Route first = route(1, 10, 0), other = route(1, 10, 5), over = route(8, 20, 0);
        registry.add(first);
        registry.add(other);
        // Adding an overlapping route removes the routes it displaces and returns them.
        assertEquals(List.of(first), registry.add(over));
        assertEquals(List.of(other, over), List.copyOf(registry.routes()));
        // x 5 belonged only to the displaced route, so nothing is found there.
        assertNull(registry.at(pos(5, 64, 0)));
        assertEquals(over, registry.at(pos(8, 64, 0)).route());
        // The lodestone at x 0 no longer serves any route.
        assertEquals(List.of(), registry.lodestoneRoutes(pos(0, 64, 0)));
        assertFalse(registry.touches(new TrackPos.ChunkKey(WORLD, -1, 0)));
        // The revision expected after three add calls, one of which displaced a route.
        assertEquals(4, registry.revision());
        // restore refuses an overlap instead of replacing: x 20 is also the last rail of over.
        assertThrows(IllegalArgumentException.class, () -> registry.restore(route(20, 30, 0)));
        // A second route under over's id is refused even though its rail overlaps nothing.
        assertThrows(IllegalArgumentException.class, () -> registry.restore(new RouteRegistry.Route(over.id(),
                over.first(), over.second(), List.of(new RouteRegistry.Segment(Lane.at(pos(8, 64, 9), RailShape.EAST_WEST), 8, 8, WEST)), 1, 0)));
        // Chunk 1 holds x 16 to 31: the rails 16 to 20 and the lodestone at 21.
        assertEquals(Stream.concat(IntStream.rangeClosed(16, 20).mapToObj(x -> new RouteRegistry.Check(pos(x, 64, 0), RailShape.EAST_WEST)),
                Stream.of(new RouteRegistry.Check(pos(21, 64, 0), null))).toList(), registry.checksIn(new TrackPos.ChunkKey(WORLD, 1, 0)));
    }

    @Test
    void storeReadsBackWhatItSavedAndRefusesAMalformedFile(@TempDir Path folder) throws IOException {
        // A store whose file does not exist yet loads as an empty registry.
        RouteStore store = new RouteStore(folder.resolve("routes.txt"));
        assertTrue(store.load().routes().isEmpty());
        RouteRegistry registry = new RouteRegistry();
        registry.add(route(1, 10, 0));
        registry.add(route(-20, -3, 7));
        store.save(registry);
        // Reloading gives back the same routes in the same order.
        assertEquals(List.copyOf(registry.routes()), List.copyOf(store.load().routes()));
        String saved = Files.readString(folder.resolve("routes.txt"));
        // Each text breaks the format in one way: empty, another version header, a dropped end
        // line, a doubled space, an extra field, an unknown shape name, a file cut off before its
        // first end line, and a repeated route.
        String[] malformed = {"", "minecarttravel-routes-2\n", saved.replaceFirst("\nE [^\n]*\n", "\n"), saved.replace(" 64 ", "  64 "), saved.replaceFirst("\nE ", " 9\nE "),
                saved.replace("EAST_WEST", "EAST"), saved.substring(0, saved.indexOf("\nE ") + 1), saved + saved.substring(saved.indexOf("R "))};
        for (String text : malformed) {
            Files.writeString(folder.resolve("routes.txt"), text);
            // The text is passed as the assertion message, so a failure shows which case loaded.
            assertThrows(IOException.class, store::load, text);
        }
    }
}
