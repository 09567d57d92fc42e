/*
 * Tests the static checks of TrackSafety on a world taken from a directly built Server. clear
 * inspects the rails ahead for shape, power, support and headroom, and direction snaps a velocity
 * to a rail's axis. arrivalClear and clearOfEntities check the landing rail, its lodestone and
 * carts nearby.
 */
package io.github.quadetec.minecarttravel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.Rail;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TrackSafety on the stand-in world: a flat line of rails on stone from x 1 to 10 at y 64, a lodestone at x 0. */
class TrackSafetyTest {
    /**
     * The server's output is discarded, and only its first world is used.
     */
    private final World world = new Server(Path.of("."), new PrintStream(new ByteArrayOutputStream())).getWorlds().getFirst();
    private final TrackPos start = new TrackPos(world.getUID(), 1, 64, 0);
    private final Vector east = new Vector(1, 0, 0);

    /**
     * JUnit makes a new instance for each test, so every test starts from the untouched line.
     */
    TrackSafetyTest() {
        set(Material.LODESTONE, 0, 64);
        for (int x = 0; x <= 10; x++) set(Material.STONE, x, 63);
        for (int x = 1; x <= 10; x++) set(Material.RAIL, x, 64);
    }

    private void set(Material material, int x, int y) { set(material, x, y, false); }

    private void set(Material material, int x, int y, boolean powered) {
        // Every block goes at z 0, and the rail shape and power flag are passed even for blocks
        // that are not rails.
        world.setBlock(x, y, 0, material.createBlockData(Rail.Shape.EAST_WEST, powered));
    }

    /**
     * Looks 4 blocks east from x 1; the faults placed below sit at x 4 and 5, inside that reach.
     */
    private boolean clear() { return TrackSafety.clear(world, start, RailShape.EAST_WEST, east, 4); }

    @Test
    void clearNeedsTheSameRailPoweredSolidBelowAndSafeHeadroomAhead() {
        assertTrue(clear());
        // A diagonal velocity on an east-west rail snaps to plain east; a curved rail gives no
        // direction.
        assertEquals(east.getX(), TrackSafety.direction(RailShape.EAST_WEST, new Vector(0.3, 0, 0.2)).getX());
        assertEquals(null, TrackSafety.direction(RailShape.SOUTH_EAST, east));
        set(Material.POWERED_RAIL, 5, 64, true);
        set(Material.ACTIVATOR_RAIL, 4, 64);
        // A powered rail that has power and an activator rail without power both pass.
        assertTrue(clear());
        assertTrue(TrackSafety.clear(world, start, RailShape.EAST_WEST, east, 3));
        // Each row is one fault: a powered rail without power, an activator rail with power, no
        // block below, or water, a berry bush or stone at head height. The line is reset after
        // each row.
        Object[][] unsafe = {{Material.POWERED_RAIL, 5, 64}, {Material.ACTIVATOR_RAIL, 4, 64, true}, {Material.AIR, 5, 63},
                {Material.WATER, 5, 65}, {Material.SWEET_BERRY_BUSH, 5, 65}, {Material.STONE, 5, 65}};
        for (Object[] block : unsafe) {
            set((Material) block[0], (int) block[1], (int) block[2], block.length > 3);
            assertFalse(clear(), block[0] + " at " + block[1] + " " + block[2]);
            set(Material.RAIL, 4, 64);
            set(Material.RAIL, 5, 64);
            set(Material.STONE, 5, 63);
            set(Material.AIR, 5, 65);
        }
        // A rail turned north-south breaks the run of same-shaped rails.
        world.setBlock(5, 64, 0, Material.RAIL.createBlockData(Rail.Shape.NORTH_SOUTH, false));
        assertFalse(clear());
    }

    @Test
    void arrivalNeedsItsLodestoneAndNoOtherEntity() {
        // The riding cart sits at x 8, outside the arrival area at x 1.
        Minecart cart = new RideableMinecart(new Location(world, 8.5, 64, 0.5));
        world.addEntity(cart);
        // The arrival rail is at x 1, its port faces west, and its lodestone is at x 0.
        RouteRegistry.End end = new RouteRegistry.End(start, new RailShape.Port(-1, 0, 0), new TrackPos(world.getUID(), 0, 64, 0));
        assertTrue(TrackSafety.arrivalClear(cart, end));
        // Four blocks east from x 1 stop short of the cart at x 8.
        assertTrue(TrackSafety.clearOfEntities(cart, start, east, 4));
        Minecart other = new RideableMinecart(new Location(world, 1.5, 64, 0.5));
        world.addEntity(other);
        assertFalse(TrackSafety.arrivalClear(cart, end));
        // Looking 4 blocks west from x 5 reaches x 1, where the other cart stands.
        assertFalse(TrackSafety.clearOfEntities(cart, new TrackPos(world.getUID(), 5, 64, 0), new Vector(-1, 0, 0), 4));
        other.remove();
        set(Material.ACTIVATOR_RAIL, 1, 64, true);
        // An activator rail with power on the arrival rail also blocks arrival.
        assertFalse(TrackSafety.arrivalClear(cart, end));
        set(Material.RAIL, 1, 64);
        set(Material.STONE, 0, 64);
        // With stone where the end's lodestone was, arrival is refused.
        assertFalse(TrackSafety.arrivalClear(cart, end));
    }
}
