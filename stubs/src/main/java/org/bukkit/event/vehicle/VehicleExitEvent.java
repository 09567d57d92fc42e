// Stand-in for the Paper server API: the vehicle event of that name.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;

public class VehicleExitEvent extends VehicleEvent {
    public VehicleExitEvent(Entity vehicle) { super(vehicle); }
}
