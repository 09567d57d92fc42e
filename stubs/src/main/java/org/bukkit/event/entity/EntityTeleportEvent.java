// Stand-in for the Paper server API: an entity other than a player about to be teleported.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityTeleportEvent extends CancellableEvent {
    private final Entity entity;
    private final Location to;

    public EntityTeleportEvent(Entity entity, Location to) {
        this.entity = entity;
        this.to = to;
    }

    public Entity getEntity() { return entity; }

    public Location getTo() { return to; }
}
