// Stand-in for the Paper server API: the one world of the stand-in server; air wherever no block was set.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.vehicle.VehicleUpdateEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class World {
    private record Pos(int x, int y, int z) {
    }

    private static final BlockData AIR = Material.AIR.createBlockData(null, false);
    private final Server server;
    private final UUID uid;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<List<Integer>, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder(0, 0, 59_999_968);

    /** The id comes from the name, so it stays the same from one start to the next. */
    public World(Server server, String name) {
        this.server = server;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Server getServer() { return server; }

    public UUID getUID() { return uid; }

    public int getMinHeight() { return -64; }

    public int getMaxHeight() { return 320; }

    public WorldBorder getWorldBorder() { return border; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public BlockData blockData(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), AIR); }

    /**
     * Loads the chunk, then BlockBreakEvent for air or BlockPlaceEvent for anything else; the block
     * is set unless a handler cancels it.
     */
    public void setBlock(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) throw new IllegalArgumentException("y " + y + " is outside the world");
        loadChunk(x >> 4, z >> 4);
        BlockEvent event = data.getMaterial() == Material.AIR
                ? new BlockBreakEvent(getBlockAt(x, y, z)) : new BlockPlaceEvent(getBlockAt(x, y, z));
        if (!server.getPluginManager().callEvent(event)) return;
        if (data.getMaterial() == Material.AIR) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), data);
    }

    public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(List.of(x, z), key -> new Chunk(this, x, z)); }

    public boolean isChunkLoaded(int x, int z) { return getChunkAt(x, z).loaded; }

    public Chunk[] getLoadedChunks() { return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new); }

    /** Loads the chunk; ChunkLoadEvent fires when it was not loaded. Returns whether it loaded now. */
    public boolean loadChunk(int x, int z) {
        Chunk chunk = getChunkAt(x, z);
        if (chunk.loaded) return false;
        chunk.loaded = true;
        server.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        return true;
    }

    /** Every chunk exists, so the future holds the loaded chunk. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        loadChunk(x, z);
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    /**
     * A chunk held by a plugin ticket or a player stays loaded: the reason is returned. Otherwise
     * EntitiesUnloadEvent fires for its entities, which are removed, and null is returned.
     */
    public String unloadChunk(int x, int z) {
        Chunk chunk = getChunkAt(x, z);
        if (!chunk.loaded) return "not loaded";
        if (!chunk.tickets.isEmpty()) return "kept loaded by a plugin ticket";
        List<Entity> inside = entities.stream().filter(entity -> {
            Location location = entity.getLocation();
            return location.getBlockX() >> 4 == x && location.getBlockZ() >> 4 == z;
        }).toList();
        if (inside.stream().anyMatch(Player.class::isInstance)) return "kept loaded by a player";
        server.getPluginManager().callEvent(new EntitiesUnloadEvent(inside));
        inside.forEach(Entity::remove);
        chunk.loaded = false;
        return null;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
        entity.moveTo(entity.getLocation());
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        return entities.stream().filter(entity -> box.overlaps(entity.getBoundingBox())).toList();
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return getNearbyEntities(new BoundingBox(at.getX() - x, at.getY() - y, at.getZ() - z,
                at.getX() + x, at.getY() + y, at.getZ() + z));
    }

    /** Each minecart moves by its velocity, at most its max speed, then VehicleUpdateEvent fires for it. */
    public void tick() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (!(entity instanceof Minecart cart) || !cart.isValid()) continue;
            Vector step = cart.getVelocity();
            double length = Math.sqrt(step.lengthSquared());
            if (length > cart.getMaxSpeed()) step.multiply(cart.getMaxSpeed() / length);
            if (length > 0) cart.moveTo(cart.getLocation().add(step.getX(), step.getY(), step.getZ()));
            server.getPluginManager().callEvent(new VehicleUpdateEvent(cart));
        }
    }
}
