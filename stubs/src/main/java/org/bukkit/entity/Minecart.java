// Stand-in for the Paper server API: a minecart, 0.4 blocks a tick at most unless raised.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Minecart extends Entity {
    private double maxSpeed = 0.4;

    protected Minecart(Location location) {
        super(UUID.randomUUID(), location, 0.98, 0.7);
    }

    public double getMaxSpeed() { return maxSpeed; }

    public void setMaxSpeed(double speed) {
        if (speed >= 0) maxSpeed = speed;
    }
}
