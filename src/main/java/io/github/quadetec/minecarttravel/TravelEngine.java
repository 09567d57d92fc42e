/*
 * Speeds up minecarts that keep moving along track, and can teleport a cart carrying one opted-in
 * player to the far lodestone end of a registered route. The vehicle update event drives the
 * per-cart Ride state in the rides map: it feeds the RideClock, turns the boost on or off, and,
 * once the fast-travel conditions hold, picks a destination, freezes the cart and asks for the
 * arrival chunks. The tick method advances the tick counter, watches each pending destination and
 * teleports once all nine chunks are ticketed and verified. Chunk tickets are counted per chunk so
 * rides that share chunks keep them loaded; remove and abort undo the speed change and the
 * tickets.
 */
package io.github.quadetec.minecarttravel;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rail;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.vehicle.VehicleUpdateEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

final class TravelEngine implements Listener {
    private final JavaPlugin plugin;
    private final RouteRegistry registry;
    /**
     * Carts for which this predicate returns true can still be boosted but never start fast
     * travel.
     */
    private final Predicate<Minecart> recording;
    private TravelSettings settings;
    /**
     * Keyed by cart UUID; an entry is created on the first update in which the cart passes
     * enabled, and it is dropped by remove.
     */
    private final Map<UUID, Ride> rides = new HashMap<>();
    /**
     * Number of rides holding each chunk; the plugin ticket is added only when a chunk first
     * enters this map and removed only when its count falls from 1.
     */
    private final Map<Chunk, Integer> ticketUsers = new HashMap<>();
    /**
     * The player keys act as flags, where only their presence matters; originalSpeedKey lives on
     * the cart and records its max speed from before the boost.
     */
    private final NamespacedKey normalKey, noBoostKey, noFastTravelKey, originalSpeedKey;
    /**
     * Advanced only by tick(); the ride continuity checks and deadlines are measured against it.
     */
    private long tick;

    TravelEngine(JavaPlugin plugin, RouteRegistry registry, TravelSettings settings, Predicate<Minecart> recording) {
        this.plugin = plugin;
        this.registry = registry;
        this.settings = settings;
        this.recording = recording;
        this.normalKey = new NamespacedKey(plugin, "normal_mode");
        this.noBoostKey = new NamespacedKey(plugin, "no_boost");
        this.noFastTravelKey = new NamespacedKey(plugin, "no_fast_travel");
        this.originalSpeedKey = new NamespacedKey(plugin, "original_speed");
    }

    TravelSettings settings() { return settings; }
    void settings(TravelSettings value) { settings = value; }
    boolean normal(Player player) { return player.getPersistentDataContainer().has(normalKey, PersistentDataType.BYTE); }
    /**
     * Normal mode overrides both opt-outs, so a normal player reports both features as off.
     */
    boolean boostEnabled(Player player) { return !normal(player) && !player.getPersistentDataContainer().has(noBoostKey, PersistentDataType.BYTE); }
    boolean fastTravelEnabled(Player player) { return !normal(player) && !player.getPersistentDataContainer().has(noFastTravelKey, PersistentDataType.BYTE); }

    /**
     * Both opt-out flags are cleared, so leaving normal mode turns boost and fast travel back on;
     * entering it drops the player's current ride.
     */
    void mode(Player player, boolean normal) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        data.remove(noBoostKey);
        data.remove(noFastTravelKey);
        if (normal) data.set(normalKey, PersistentDataType.BYTE, (byte) 1); else data.remove(normalKey);
        if (normal && player.getVehicle() instanceof Minecart cart) remove(cart);
    }
    void boost(Player player, boolean enabled) { preferences(player, enabled, fastTravelEnabled(player)); }
    void fastTravel(Player player, boolean enabled) { preferences(player, boostEnabled(player), enabled); }
    private void preferences(Player player, boolean boost, boolean fastTravel) {
        // Turning off both features collapses into normal mode; for example, boost(player, false)
        // while fast travel is already off calls mode(player, true).
        if (!boost && !fastTravel) { mode(player, true); return; }
        PersistentDataContainer data = player.getPersistentDataContainer();
        data.remove(normalKey);
        if (boost) data.remove(noBoostKey); else data.set(noBoostKey, PersistentDataType.BYTE, (byte) 1);
        if (fastTravel) data.remove(noFastTravelKey); else data.set(noFastTravelKey, PersistentDataType.BYTE, (byte) 1);
    }
    String preferences(Player player) { return "Speed boost: " + (boostEnabled(player) ? "on" : "off") + ". Fast travel: " + (fastTravelEnabled(player) ? "on" : "off") + "."; }
    String status(Player player) {
        Ride ride = player.getVehicle() == null ? null : rides.get(player.getVehicle().getUniqueId());
        // The seconds shown use integer division of clock ticks, so 59 ticks reads as 2s.
        StringBuilder message = new StringBuilder(preferences(player)).append(" Qualifying travel: ").append(ride == null ? 0 : ride.clock.ticks() / 20).append("s.");
        if (player.getVehicle() instanceof Minecart cart) {
            TrackPos position = TrackSafety.railUnder(cart.getLocation());
            RouteRegistry.Hit hit = position == null ? null : registry.at(position);
            message.append(hit == null ? " This rail is not on a registered fast-travel route." : " This rail is on a registered route (" + hit.route().rails() + " rails).");
        }
        if (ride != null && ride.destination != null) message.append(" Preparing destination.");
        return message.toString();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void update(VehicleUpdateEvent event) {
        if (!(event.getVehicle() instanceof Minecart cart)) return;
        // This runs before the ride is created, so a cart left with a stored boosted max speed is
        // reset first and Ride captures the true original speed.
        if (!rides.containsKey(cart.getUniqueId())) restoreStoredSpeed(cart);
        if (!enabled(cart)) { remove(cart); return; }

        Ride ride = rides.computeIfAbsent(cart.getUniqueId(), ignored -> new Ride(cart));
        // While the engine's own teleport is running, updates must not touch the cart.
        if (ride.transferring) return;
        // A pending destination holds the cart still on every update; tick() aborts if it still
        // drifts more than one block.
        if (ride.destination != null) { cart.setVelocity(new Vector()); return; }

        Location now = cart.getLocation();
        TrackPos position = TrackSafety.railUnder(now);
        // NaN marks a missing distance, meaning there is no previous sample or the cart changed
        // world; continuity is passed separately as lastTick being exactly one tick back.
        double moved = ride.previous == null || !ride.previous.getWorld().equals(now.getWorld()) ? Double.NaN : ride.previous.distance(now);
        ride.clock.sample(ride.lastTick == tick - 1, position != null, moved, settings.minimumSpeed(), settings.boostSpeed());
        ride.previous = now;
        ride.lastTick = tick;

        // The boost needs enough qualifying clock ticks, a rail under the cart, and every player
        // passenger allowing boost; empty carts qualify.
        if (ride.clock.ticks() >= settings.boostTicks() && position != null && boostAllowed(cart)) {
            BlockData data = cart.getWorld().getBlockAt(position.x(), position.y(), position.z()).getBlockData();
            // The cast relies on railUnder only returning positions whose block is a Rail.
            RailShape shape = RailShape.of((Rail) data);
            Vector travel = TrackSafety.direction(shape, cart.getVelocity());
            boolean safe = TrackSafety.clear(cart.getWorld(), position, shape, travel, settings.lookahead()) && TrackSafety.clearOfEntities(cart, position, travel, settings.lookahead());
            if (safe) {
                // The original speed is written to the cart first, so a cart that later shows up
                // without a ride entry can have it restored by restoreStoredSpeed.
                cart.getPersistentDataContainer().set(originalSpeedKey, PersistentDataType.DOUBLE, ride.originalSpeed);
                // boostSpeed is in blocks per second and dividing by 20 gives blocks per tick; for
                // example, 40 becomes 2.0.
                cart.setMaxSpeed(settings.boostSpeed() / 20.0D);
                cart.setVelocity(travel.multiply(settings.boostSpeed() / 20.0D));
                if (!ride.boosted) tell(cart, "Minecart speed boost active!");
                ride.boosted = true;
            } else {
                // When the track or entities ahead are not clear, the boost is dropped and the
                // velocity is clamped back down.
                restoreSpeed(ride, true);
            }
        } else {
            restoreSpeed(ride, true);
        }

        // fastTravelFailed is set by abort and stays set for the life of this Ride, so a cancelled
        // trip is not retried until the ride is removed and recreated.
        if (ride.fastTravelFailed || ride.clock.ticks() < settings.fastTicks() || position == null || !(cart instanceof RideableMinecart)
                || recording.test(cart) || cart.getPassengers().size() != 1 || !(cart.getPassengers().getFirst() instanceof Player rider)
                || !fastTravelEnabled(rider)) return;

        BlockData data = cart.getWorld().getBlockAt(position.x(), position.y(), position.z()).getBlockData();
        RouteRegistry.Hit hit = data instanceof Rail rail ? registry.at(position, RailShape.of(rail)) : null;
        // A hit inside a chunk the registry has not yet verified is skipped without a message; the
        // hint is sent at most once per ride, and only when there is no route at all.
        if (hit == null || registry.unverified.contains(position.chunk())) {
            if (hit == null && !ride.hinted) {
                rider.sendMessage("This rail line is not registered for fast travel. Run /minecarttravel register and ride it from lodestone to lodestone to register it.");
                ride.hinted = true;
            }
            return;
        }
        RailShape.Port toward = hit.segment().towardFirst();
        Vector velocity = cart.getVelocity();
        // The horizontal velocity is projected onto the segment's direction toward the first end;
        // for example, velocity (0.3, 0, 0) with toward (1, 0) gives 0.3, so the cart heads to
        // first().
        double forward = velocity.getX() * toward.dx() + velocity.getZ() * toward.dz();
        // A near-zero projection means the direction of travel cannot be told, so nothing starts
        // this update.
        if (Math.abs(forward) < 0.01) return;

        ride.rider = rider;
        ride.route = hit.route();
        ride.destination = forward > 0 ? hit.route().first() : hit.route().second();
        ride.origin = cart.getLocation();
        // The deadline is 60 seconds at 20 ticks per second, which is 1200 ticks from now.
        ride.deadline = tick + 60L * 20L;
        // Kept so that abort can relaunch the cart at its speed and heading from before the
        // freeze.
        ride.departureVelocity = cart.getVelocity();
        cart.setVelocity(new Vector());
        tell(cart, "Preparing fast-travel arrival...");
        loadArrival(ride);
    }

    void tick() {
        tick++;
        // The loop runs over a copy because remove and abort take entries out of rides during it.
        for (Ride ride : new ArrayList<>(rides.values())) {
            if (!ride.cart.isValid() || !enabled(ride.cart)) { remove(ride.cart); continue; }
            if (ride.destination == null || ride.transferring) continue;
            if (!fastTravelEnabled(ride.rider)) {
                abort(ride, "Fast travel cancelled because you turned it off.");
            } else if (!ride.rider.isOnline() || ride.cart.getPassengers().size() != 1 || !ride.cart.getPassengers().contains(ride.rider)) {
                abort(ride, "Fast travel cancelled because the rider changed.");
            } else if (tick > ride.deadline || !ride.cart.getWorld().equals(ride.origin.getWorld()) || ride.cart.getLocation().distanceSquared(ride.origin) > 1) {
                abort(ride, "Fast travel cancelled: the cart moved or destination preparation timed out.");
            } else {
                ride.cart.setVelocity(new Vector());
                // The route can vanish from the registry while waiting; teleport happens only
                // after all nine chunks are ticketed and none is unverified.
                if (!registry.contains(ride.route)) abort(ride, "Fast travel cancelled: this route was unregistered because a rail or lodestone changed.");
                else if (ride.loaded && destinationReady(ride)) teleport(ride);
            }
        }
    }

    // Loads and tickets the 3x3 chunk area around the arrival rail.
    private void loadArrival(Ride ride) {
        World world = ride.cart.getWorld();
        TrackPos position = ride.destination.rail();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding
            // toward negative infinity; for example, x = -17 gives -2.
            int x = (position.x() >> 4) + dx;
            int z = (position.z() >> 4) + dz;
            // With generation off, a chunk that was never generated comes back null, and that
            // aborts the trip below.
            world.getChunkAtAsync(x, z, false).whenComplete((chunk, error) -> {
                if (!plugin.isEnabled()) return;
                // The callback hops back to the main thread, because rides and ticketUsers are
                // plain HashMaps touched only there.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Late callbacks for a ride that was removed, replaced or aborted are ignored,
                    // so they add no ticket that nothing would release.
                    if (rides.get(ride.cart.getUniqueId()) != ride || ride.destination == null) return;
                    if (error != null || chunk == null) {
                        if (error != null) plugin.getLogger().log(Level.WARNING, "Arrival chunk loading failed", error);
                        abort(ride, "The destination area could not be loaded.");
                        return;
                    }
                    if (!ticketUsers.containsKey(chunk)) chunk.addPluginChunkTicket(plugin);
                    ticketUsers.merge(chunk, 1, Integer::sum);
                    ride.tickets.add(chunk);
                    // loaded flips to true only when the ninth distinct callback has added its
                    // chunk.
                    ride.loaded = ride.tickets.size() == 9;
                });
            });
        }
    }

    private boolean destinationReady(Ride ride) {
        // With no tickets this is vacuously true, but tick() reaches it only when loaded is set.
        return ride.tickets.stream().noneMatch(chunk -> registry.unverified.contains(new TrackPos.ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ())));
    }

    private void teleport(Ride ride) {
        // Every condition is checked again right before moving, and the passenger list must be
        // exactly the rider alone.
        if (!registry.contains(ride.route) || !enabled(ride.cart) || !destinationReady(ride) || !TrackSafety.arrivalClear(ride.cart, ride.destination)
                || ride.rider == null || !ride.rider.isOnline() || !fastTravelEnabled(ride.rider) || !ride.cart.getPassengers().equals(List.of(ride.rider))) {
            abort(ride, "Fast travel cancelled: the route or arrival area is no longer safe.");
            return;
        }

        Location target = TrackSafety.arrival(ride.cart.getWorld(), ride.destination);
        target.setYaw(ride.rider.getLocation().getYaw());
        // Set before teleporting so that the EntityTeleportEvent fired by this teleport does not
        // remove the ride in externalTeleport; it is cleared again on failure.
        ride.transferring = true;
        // RETAIN_PASSENGERS moves the cart together with its rider instead of dismounting them.
        boolean teleported = ride.cart.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN, TeleportFlag.EntityState.RETAIN_PASSENGERS);
        if (!teleported) { ride.transferring = false; abort(ride, "Fast travel was cancelled by the server or another plugin."); return; }
        ride.cart.setVelocity(new Vector());
        tell(ride.cart, "Fast travel complete! Your cart has arrived at the lodestone.");
        // After a successful trip the ride is removed, which restores the max speed and releases
        // all nine tickets.
        remove(ride.cart);
    }

    private boolean enabled(Minecart cart) {
        for (Entity passenger : cart.getPassengers()) {
            // Only player passengers are checked, so carts without players count as enabled and
            // still get rides.
            if (passenger instanceof Player rider && (normal(rider) || !rider.hasPermission("minecarttravel.use") || rider.isDead() || rider.getGameMode() == GameMode.SPECTATOR)) return false;
        }
        return true;
    }

    private boolean boostAllowed(Minecart cart) {
        for (Entity passenger : cart.getPassengers()) if (passenger instanceof Player rider && !boostEnabled(rider)) return false;
        return true;
    }

    /**
     * abort ends the pending trip for good and then tries to resume the ride where it stopped;
     * when the cart, rider or position no longer match, the ride is dropped instead.
     */
    private void abort(Ride ride, String reason) {
        if (ride.rider != null) ride.rider.sendMessage(reason);
        releaseTickets(ride);
        ride.destination = null;
        ride.route = null;
        ride.fastTravelFailed = true;
        ride.loaded = false;
        Minecart cart = ride.cart;
        if (!cart.isValid() || !enabled(cart) || !cart.getPassengers().equals(List.of(ride.rider)) || !ride.rider.isOnline()
                || !cart.getWorld().equals(ride.origin.getWorld()) || cart.getLocation().distanceSquared(ride.origin) > 1) { remove(cart); return; }
        TrackPos position = TrackSafety.railUnder(cart.getLocation());
        if (position != null && cart.getWorld().getBlockAt(position.x(), position.y(), position.z()).getBlockData() instanceof Rail rail) {
            RailShape shape = RailShape.of(rail);
            Vector direction = TrackSafety.direction(shape, ride.departureVelocity);
            // The cart is relaunched only when the track and entities ahead, in the saved
            // direction, are clear; otherwise it stays stopped with its speed restored.
            if (TrackSafety.clear(cart.getWorld(), position, shape, direction, settings.lookahead()) && TrackSafety.clearOfEntities(cart, position, direction, settings.lookahead())) {
                Vector velocity = ride.departureVelocity.clone();
                if (!boostAllowed(cart)) {
                    restoreSpeed(ride, false);
                    double base = Math.min(0.4D, ride.originalSpeed);
                    // Without boost, the saved speed is capped at min(0.4, originalSpeed); for
                    // example, a saved length of 2.0 with an original of 0.4 is scaled down to
                    // 0.4.
                    if (velocity.lengthSquared() > base * base) velocity.normalize().multiply(base);
                }
                cart.setVelocity(velocity);
            } else restoreSpeed(ride, true);
        } else restoreSpeed(ride, true);
        ride.previous = cart.getLocation();
        // Pretends the last sample was one tick back, so the next update can count as continuous
        // instead of restarting after the pause.
        ride.lastTick = tick - 1;
    }

    private void tell(Minecart cart, String message) { for (Entity passenger : cart.getPassengers()) if (passenger instanceof Player player) player.sendMessage(message); }
    /**
     * The max speed is always reset, but the velocity is clamped only when asked and the cart
     * carried the boost marker.
     */
    private void restoreSpeed(Ride ride, boolean clampVelocity) {
        boolean boosted = ride.cart.getPersistentDataContainer().has(originalSpeedKey, PersistentDataType.DOUBLE);
        ride.cart.setMaxSpeed(ride.originalSpeed);
        ride.cart.getPersistentDataContainer().remove(originalSpeedKey);
        if (clampVelocity && boosted) {
            Vector velocity = ride.cart.getVelocity();
            double limit = Math.min(0.4D, ride.originalSpeed);
            if (velocity.lengthSquared() > limit * limit) ride.cart.setVelocity(velocity.normalize().multiply(limit));
        }
        ride.boosted = false;
    }

    private void restoreStoredSpeed(Minecart cart) {
        Double original = cart.getPersistentDataContainer().get(originalSpeedKey, PersistentDataType.DOUBLE);
        if (original == null) return;
        // A stored value that is not finite or is negative falls back to 0.4.
        if (!Double.isFinite(original) || original < 0) { plugin.getLogger().warning("Invalid stored original speed on minecart " + cart.getUniqueId()); original = 0.4D; }
        cart.setMaxSpeed(original);
        // The cart is stopped because its current velocity may still be at boosted speed.
        cart.setVelocity(new Vector());
        cart.getPersistentDataContainer().remove(originalSpeedKey);
    }

    /**
     * Calling this for a cart with no ride does nothing, so the event handlers can call it freely.
     */
    private void remove(Minecart cart) {
        Ride ride = rides.remove(cart.getUniqueId());
        if (ride == null) return;
        restoreSpeed(ride, true);
        releaseTickets(ride);
    }

    private void releaseTickets(Ride ride) {
        for (Chunk chunk : ride.tickets) {
            // Each chunk in ride.tickets was counted in ticketUsers, so the lookup finds an entry;
            // the list is cleared afterward so a second release counts nothing.
            int users = ticketUsers.get(chunk);
            if (users == 1) { ticketUsers.remove(chunk); chunk.removePluginChunkTicket(plugin); }
            else ticketUsers.put(chunk, users - 1);
        }
        ride.tickets.clear();
    }

    void close() {
        // Runs over a copy because remove takes each entry out of rides.
        for (Ride ride : new ArrayList<>(rides.values())) remove(ride.cart);
    }

    /**
     * Any change of passengers or the cart's destruction drops the ride; a later update starts a
     * fresh Ride with a new clock.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void enter(VehicleEnterEvent event) { if (event.getVehicle() instanceof Minecart cart) remove(cart); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void exit(VehicleExitEvent event) { if (event.getVehicle() instanceof Minecart cart) remove(cart); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void destroy(VehicleDestroyEvent event) { if (event.getVehicle() instanceof Minecart cart) remove(cart); }
    /**
     * Teleports made elsewhere cancel the ride, while the engine's own transfer is recognised by
     * the transferring flag.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void externalTeleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof Minecart cart) {
            Ride ride = rides.get(cart.getUniqueId());
            if (ride != null && !ride.transferring) remove(cart);
        }
    }
    /**
     * Carts in unloading chunks lose their rides, which restores speed and releases tickets before
     * the entity goes away.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void unload(EntitiesUnloadEvent event) { for (Entity entity : event.getEntities()) if (entity instanceof Minecart cart) remove(cart); }

    /**
     * Per-cart state that lives from the first qualifying update until remove; the destination
     * fields are set together when fast travel starts and cleared by abort.
     */
    private static final class Ride {
        final Minecart cart;
        final double originalSpeed;
        final RideClock clock = new RideClock();
        Location previous;
        /**
         * Starting at -2 means the first update never matches tick - 1, since tick starts at 0, so
         * the first sample is never treated as continuous.
         */
        long lastTick = -2;
        boolean boosted;
        boolean transferring;
        boolean hinted;
        Player rider;
        RouteRegistry.Route route;
        RouteRegistry.End destination;
        Location origin;
        long deadline;
        boolean loaded;
        boolean fastTravelFailed;
        Vector departureVelocity;
        /**
         * Chunks this ride has counted in ticketUsers; releaseTickets must balance each one.
         */
        final List<Chunk> tickets = new ArrayList<>();
        Ride(Minecart cart) { this.cart = cart; originalSpeed = cart.getMaxSpeed(); }
    }
}
