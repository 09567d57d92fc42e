// Stand-in for the Paper server API: an entity of the stand-in world, with its passengers and vehicle.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.entity.TeleportFlag;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID id;
    private final double width, height;
    private final List<Entity> passengers = new ArrayList<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector();
    private Entity vehicle;
    private boolean valid = true;

    protected Entity(UUID id, Location location, double width, double height) {
        this.id = id;
        this.location = location;
        this.width = width;
        this.height = height;
    }

    public UUID getUniqueId() { return id; }

    public Location getLocation() { return location.add(0, 0, 0); }

    public World getWorld() { return location.getWorld(); }

    public Server getServer() { return getWorld().getServer(); }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getVehicle() { return vehicle; }

    public boolean isValid() { return valid; }

    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - width / 2, location.getY(), location.getZ() - width / 2,
                location.getX() + width / 2, location.getY() + height, location.getZ() + width / 2);
    }

    /**
     * Refused for an entity with passengers unless RETAIN_PASSENGERS is given, as in Paper; then EntityTeleportEvent,
     * and when no handler cancels it, the entity and its passengers move.
     */
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags) {
        if (!passengers.isEmpty() && !List.of(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS)) return false;
        EntityTeleportEvent event = new EntityTeleportEvent(this, target);
        if (!getServer().getPluginManager().callEvent(event)) return false;
        moveTo(event.getTo());
        return true;
    }

    /** Moves the entity and its passengers, loading the chunk it ends in. */
    public void moveTo(Location target) {
        location = target.add(0, 0, 0);
        target.getWorld().loadChunk(target.getBlockX() >> 4, target.getBlockZ() >> 4);
        for (Entity passenger : passengers) passenger.location = getLocation();
    }

    /** VehicleEnterEvent first; the passenger gets in unless a handler cancels it. */
    public boolean addPassenger(Entity passenger) {
        if (!getServer().getPluginManager().callEvent(new VehicleEnterEvent(this))) return false;
        passengers.add(passenger);
        passenger.vehicle = this;
        passenger.location = getLocation();
        return true;
    }

    /** VehicleExitEvent first; the passenger gets out unless a handler cancels it. */
    public boolean removePassenger(Entity passenger) {
        if (!getServer().getPluginManager().callEvent(new VehicleExitEvent(this))) return false;
        passengers.remove(passenger);
        passenger.vehicle = null;
        return true;
    }

    /** Takes the entity out of its world, its passengers out of it; it is no longer valid. */
    public void remove() {
        valid = false;
        for (Entity passenger : passengers) passenger.vehicle = null;
        passengers.clear();
        getWorld().removeEntity(this);
    }
}
