// Stand-in for the Paper server API: the vehicle event of that name.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;

public class VehicleDestroyEvent extends VehicleEvent {
    public VehicleDestroyEvent(Entity vehicle) { super(vehicle); }
}
