/*
 * Turns block-changing server events and chunk loads into a queue of watched positions, then
 * rechecks a bounded number of them per tick against the live world. Any route whose rail shape or
 * lodestone no longer matches is removed. changed and loaded only enqueue; tick drains up to
 * budget entries in insertion order and calls verify. queue and pending together count the
 * positions still outstanding per chunk. registry.unverified holds such chunks until their final
 * queued position is verified in a loaded chunk. Handlers run at MONITOR priority with
 * ignoreCancelled, so they react only to events that were not cancelled.
 */
package io.github.quadetec.minecarttravel;

import com.destroystokyo.paper.event.block.BlockDestroyEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Rail;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;

final class RouteWatcher implements Listener {
    private final RouteRegistry registry;
    /**
     * Maximum number of positions handled per tick call. A value of zero or less makes tick do
     * nothing.
     */
    private final int budget;
    /**
     * Resolves a world UUID to a World. A null result makes tick skip the position.
     */
    private final Function<UUID, World> worlds;
    private final Consumer<String> log;
    /**
     * Insertion-ordered set, so a position is queued at most once and is checked in first-queued
     * order.
     */
    private final Set<TrackPos> queue = new LinkedHashSet<>();
    /**
     * Number of queued positions per chunk. An entry is removed when it reaches zero, so no zero
     * counts remain.
     */
    private final Map<TrackPos.ChunkKey, Integer> pending = new HashMap<>();

    RouteWatcher(RouteRegistry registry, int budget, Function<UUID, World> worlds, Consumer<String> log) {
        this.registry = registry;
        this.budget = budget;
        this.worlds = worlds;
        this.log = log;
    }

    /**
     * Queues every registry-watched position in the 3x3x3 cube around the block, so that changes
     * next to a watched block also lead to a recheck.
     */
    void changed(Block block) {
        UUID world = block.getWorld().getUID();
        // At x = 16, (x-1)>>4 is 0 and (x+1)>>4 is 1, so both chunks on either side of the border
        // are tested. The shift rounds down, so x = 0 reaches chunks -1 and 0.
        int x = block.getX(), y = block.getY(), z = block.getZ();
        // Skip quickly unless one of the chunks the 3x3 neighbourhood can reach holds a route.
        if (!registry.touches(new TrackPos.ChunkKey(world, (x - 1) >> 4, (z - 1) >> 4))
                && !registry.touches(new TrackPos.ChunkKey(world, (x + 1) >> 4, (z - 1) >> 4))
                && !registry.touches(new TrackPos.ChunkKey(world, (x - 1) >> 4, (z + 1) >> 4))
                && !registry.touches(new TrackPos.ChunkKey(world, (x + 1) >> 4, (z + 1) >> 4))) return;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -1; dy <= 1; dy++) {
                    TrackPos pos = new TrackPos(world, x + dx, y + dy, z + dz);
                    // Height is not bounded here. verify skips positions outside the world's
                    // height range.
                    if (registry.watched(pos)) enqueue(pos);
                }
    }

    /**
     * When a chunk that any route touches loads, every check position registry.checksIn lists for
     * it is queued.
     */
    void loaded(Chunk chunk) {
        TrackPos.ChunkKey key = new TrackPos.ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        if (!registry.touches(key)) return;
        for (RouteRegistry.Check check : registry.checksIn(key)) enqueue(check.pos());
    }

    int pending() {
        return queue.size();
    }

    /**
     * The early return on duplicates keeps pending equal to the number of queued positions in each
     * chunk.
     */
    private void enqueue(TrackPos pos) {
        if (!queue.add(pos)) return;
        pending.merge(pos.chunk(), 1, Integer::sum);
        registry.unverified.add(pos.chunk());
    }

    /**
     * A position is removed and counted off before the world lookup. If the world is missing or
     * the chunk is unloaded, it is dropped unchecked, and if it was its chunk's last position,
     * that chunk stays in registry.unverified.
     */
    void tick() {
        Iterator<TrackPos> iterator = queue.iterator();
        for (int remaining = budget; remaining > 0 && iterator.hasNext(); remaining--) {
            TrackPos pos = iterator.next();
            iterator.remove();
            TrackPos.ChunkKey chunk = pos.chunk();
            // A chunk counts as verified once its last queued position has been checked.
            boolean done = pending.merge(chunk, -1, Integer::sum) == 0;
            // Example: a chunk with two queued positions goes 2 → 1 → 0. Only the second check
            // sets done, and the zero entry is then removed.
            if (done) pending.remove(chunk);
            World world = worlds.apply(pos.world());
            // Checking that the chunk is loaded keeps the getBlockAt calls in verify from loading
            // chunks.
            if (world == null || !world.isChunkLoaded(chunk.x(), chunk.z())) continue;
            verify(world, pos);
            // The chunk is cleared only after its final position has actually been verified.
            if (done) registry.unverified.remove(chunk);
        }
    }

    /**
     * Runs two independent checks. First, a rail that belongs to a segment must still be a rail of
     * that lane's shape. Second, every route whose lodestone is at this position is dropped unless
     * the block is still a lodestone.
     */
    private void verify(World world, TrackPos pos) {
        if (pos.y() < world.getMinHeight() || pos.y() >= world.getMaxHeight()) return;
        Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
        RouteRegistry.Hit hit = registry.at(pos);
        // Both a non-rail block and a rail with a different RailShape count as a change.
        if (hit != null && (!(block.getBlockData() instanceof Rail rail)
                || RailShape.of(rail) != hit.segment().lane().shape())) {
            unregister(hit.route(), "rail at " + pos.x() + " " + pos.y() + " " + pos.z() + " changed");
        }
        // This runs even if the rail check already removed a route. unregister ignores routes that
        // are no longer registered, so a second removal is a no-op.
        if (block.getType() != Material.LODESTONE) {
            for (RouteRegistry.Route route : registry.lodestoneRoutes(pos))
                unregister(route, "lodestone at " + pos.x() + " " + pos.y() + " " + pos.z() + " was removed");
        }
    }

    /**
     * The contains guard means a route is removed and logged at most once, whichever check finds
     * it first.
     */
    private void unregister(RouteRegistry.Route route, String reason) {
        if (!registry.contains(route)) return;
        registry.remove(route);
        TrackPos a = route.first().lodestone(), b = route.second().lodestone();
        log.accept("Unregistered fast-travel route between lodestones at " + a.x() + " " + a.y() + " " + a.z()
                + " and " + b.x() + " " + b.y() + " " + b.z() + ": " + reason + ".");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void load(ChunkLoadEvent event) {
        loaded(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void physics(BlockPhysicsEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void flow(BlockFromToEvent event) {
        // Uses the block being flowed into, which is the one whose contents change.
        changed(event.getToBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void burn(BlockBurnEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void fade(BlockFadeEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void destroy(BlockDestroyEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void entityChange(EntityChangeBlockEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void explosion(EntityExplodeEvent event) {
        // Each exploded block is handled like a single change, so an explosion can queue many
        // neighbourhoods.
        event.blockList().forEach(this::changed);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void explosion(BlockExplodeEvent event) {
        event.blockList().forEach(this::changed);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void piston(BlockPistonExtendEvent event) {
        // Both each moved block and the cell next to it in the event's direction are rechecked.
        event.getBlocks().forEach(block -> {
            changed(block);
            changed(block.getRelative(event.getDirection()));
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void piston(BlockPistonRetractEvent event) {
        event.getBlocks().forEach(block -> {
            changed(block);
            changed(block.getRelative(event.getDirection()));
        });
    }
}
