/*
 * Immutable block coordinates tagged with a world UUID, with chunk keys derived from them.
 */
package io.github.quadetec.minecarttravel;

import java.util.UUID;

import org.bukkit.Location;

record TrackPos(UUID world, int x, int y, int z) {
    static TrackPos at(Location location) {
        return new TrackPos(location.getWorld().getUID(), location.getBlockX(),
                location.getBlockY(), location.getBlockZ());
    }

    TrackPos add(int step, int lift, int across) {
        return new TrackPos(world, x + step, y + lift, z + across);
    }

    ChunkKey chunk() {
        // The shift rounds down, so x = -1 gives chunk -1, whereas -1 / 16 would give 0.
        return new ChunkKey(world, x >> 4, z >> 4);
    }

    record ChunkKey(UUID world, int x, int z) { }
}
