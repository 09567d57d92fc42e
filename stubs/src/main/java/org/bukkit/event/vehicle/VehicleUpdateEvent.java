// Stand-in for the Paper server API: the vehicle event of that name.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;

public class VehicleUpdateEvent extends VehicleEvent {
    public VehicleUpdateEvent(Entity vehicle) { super(vehicle); }
}
