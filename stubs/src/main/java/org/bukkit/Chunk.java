// Stand-in for the Paper server API: a 16 by 16 column of the stand-in world, with its plugin tickets.
package org.bukkit;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public final class Chunk {
    private final World world;
    private final int x, z;
    final Set<Plugin> tickets = new HashSet<>();
    boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getZ() { return z; }

    public boolean isLoaded() { return loaded; }

    /** Loads the chunk and keeps it loaded until the plugin removes its ticket. */
    public boolean addPluginChunkTicket(Plugin plugin) {
        world.loadChunk(x, z);
        return tickets.add(plugin);
    }

    public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }
}
