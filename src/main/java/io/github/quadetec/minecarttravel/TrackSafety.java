/*
 * Static checks against the live world for fast travel. They find the rail under a location,
 * derive a unit direction along flat straight rail, test that the track ahead is intact and
 * passable, test that the corridor ahead is free of other entities, and test that an arrival end
 * is usable. Failures and uncertain cases return null or false rather than throwing. Block checks
 * are preceded by loaded-chunk tests. clearOfEntities queries entities without one.
 */
package io.github.quadetec.minecarttravel;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Rail;
import org.bukkit.entity.Minecart;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

final class TrackSafety {
    /**
     * Looks at the block at the location and then the one below it, returning the first rail
     * found. Both share a chunk, so one loaded check covers both.
     */
    static TrackPos railUnder(Location location) {
        World world = location.getWorld();
        int x = location.getBlockX(), z = location.getBlockZ();
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        for (int dy = 0; dy >= -1; dy--) {
            int y = location.getBlockY() + dy;
            if (y >= world.getMinHeight() && y < world.getMaxHeight()
                    && world.getBlockAt(x, y, z).getBlockData() instanceof Rail) {
                return new TrackPos(world.getUID(), x, y, z);
            }
        }
        return null;
    }

    /**
     * Only the velocity axis along the rail is read. For example, velocity (0.3, 0, -0.02) on
     * EAST_WEST gives (1, 0, 0), while an x of 0.005 gives null.
     */
    static Vector direction(RailShape shape, Vector velocity) {
        if (shape == null || !shape.flatStraight()) return null;
        double value = shape == RailShape.EAST_WEST ? velocity.getX() : velocity.getZ();
        if (Math.abs(value) < 0.01) return null;
        return shape == RailShape.EAST_WEST
                ? new Vector(Math.signum(value), 0, 0)
                : new Vector(0, 0, Math.signum(value));
    }

    /**
     * Tests lookahead + 1 cells starting at pos. Example: x = 10, direction (-1, 0, 0), lookahead
     * 3 checks x = 10, 9, 8, 7. The int casts assume unit components, as direction() returns. Each
     * cell needs the same rail shape, a powered rail to be powered, an activator rail to be
     * unpowered, a solid block below and safe headroom above.
     */
    static boolean clear(World world, TrackPos pos, RailShape shape, Vector direction, int lookahead) {
        if (shape == null || !shape.flatStraight() || direction == null) return false;
        for (int offset = 0; offset <= lookahead; offset++) {
            TrackPos check = pos.add((int) direction.getX() * offset, 0, (int) direction.getZ() * offset);
            if (!world.isChunkLoaded(check.x() >> 4, check.z() >> 4)) return false;
            Block block = world.getBlockAt(check.x(), check.y(), check.z());
            if (!(block.getBlockData() instanceof Rail rail) || RailShape.of(rail) != shape) return false;
            if (block.getType() == Material.POWERED_RAIL && rail instanceof Powerable power && !power.isPowered()) return false;
            if (block.getType() == Material.ACTIVATOR_RAIL && rail instanceof Powerable power && power.isPowered()) return false;
            if (!world.getBlockAt(check.x(), check.y() - 1, check.z()).getType().isSolid()
                    || !safeHeadroom(world.getBlockAt(check.x(), check.y() + 1, check.z()))) return false;
        }
        return true;
    }

    static Location arrival(World world, RouteRegistry.End end) {
        TrackPos pos = end.rail();
        // Places the cart at the block centre, 0.1 above the rail block's base.
        return new Location(world, pos.x() + 0.5, pos.y() + 0.1, pos.z() + 0.5);
    }

    /**
     * Example: rail at x = 10, direction +x, lookahead 4 gives a box from x 9.9 to 15.1 and ±0.6
     * around the z centre, spanning 2.5 above the rail. The cart and its passengers do not count
     * as blockers.
     */
    static boolean clearOfEntities(Minecart cart, TrackPos pos, Vector direction, int lookahead) {
        double x1 = pos.x() + 0.5, z1 = pos.z() + 0.5;
        double x2 = x1 + direction.getX() * lookahead;
        double z2 = z1 + direction.getZ() * lookahead;
        BoundingBox corridor = new BoundingBox(
                Math.min(x1, x2) - 0.6, pos.y(), Math.min(z1, z2) - 0.6,
                Math.max(x1, x2) + 0.6, pos.y() + 2.5, Math.max(z1, z2) + 0.6);
        return cart.getWorld().getNearbyEntities(corridor).stream()
                .noneMatch(entity -> !entity.equals(cart) && !cart.getPassengers().contains(entity));
    }

    private static boolean safeHeadroom(Block block) {
        // The block must be passable and not liquid, and must not be one of the listed hazardous
        // types.
        return block.isPassable() && !block.isLiquid() && switch (block.getType()) {
            case FIRE, SOUL_FIRE, POWDER_SNOW, SWEET_BERRY_BUSH, WITHER_ROSE, NETHER_PORTAL -> false;
            default -> true;
        };
    }

    /**
     * The end rail's chunk and the lodestone's chunk must both be loaded. The rail must be flat
     * and straight on a solid block with safe headroom, the lodestone must still be present, an
     * activator rail must be unpowered, the arrival point must lie inside the world border, and no
     * other entity may be within 0.8, 1.5 and 0.8 of it. Unlike clear, the powered state of a
     * powered rail is not checked here.
     */
    static boolean arrivalClear(Minecart cart, RouteRegistry.End end) {
        World world = cart.getWorld();
        TrackPos pos = end.rail();
        TrackPos stop = end.lodestone();
        if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)
                || !world.isChunkLoaded(stop.x() >> 4, stop.z() >> 4)) return false;
        Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
        if (!(block.getBlockData() instanceof Rail rail) || !RailShape.of(rail).flatStraight()
                || world.getBlockAt(stop.x(), stop.y(), stop.z()).getType() != Material.LODESTONE
                || !world.getBlockAt(pos.x(), pos.y() - 1, pos.z()).getType().isSolid()
                || !safeHeadroom(world.getBlockAt(pos.x(), pos.y() + 1, pos.z()))) return false;
        if (block.getType() == Material.ACTIVATOR_RAIL && rail instanceof Powerable power && power.isPowered()) return false;
        Location destination = arrival(world, end);
        if (!world.getWorldBorder().isInside(destination)) return false;
        return world.getNearbyEntities(destination, 0.8, 1.5, 0.8).stream()
                .noneMatch(entity -> !entity.equals(cart) && !cart.getPassengers().contains(entity));
    }
}
