// Stand-in for the Paper server API: the vehicle event of that name.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;

public class VehicleEnterEvent extends VehicleEvent {
    public VehicleEnterEvent(Entity vehicle) { super(vehicle); }
}
