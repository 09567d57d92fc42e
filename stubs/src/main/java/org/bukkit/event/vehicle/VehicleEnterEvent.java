// Stand-in for the Paper server API: the vehicle event of that name, with the passenger.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;

public class VehicleEnterEvent extends VehicleEvent {
    private final Entity passenger;

    public VehicleEnterEvent(Entity vehicle, Entity passenger) {
        super(vehicle);
        this.passenger = passenger;
    }

    public Entity getPassenger() { return passenger; }
}
