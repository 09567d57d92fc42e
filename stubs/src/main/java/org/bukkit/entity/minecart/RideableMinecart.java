// Stand-in for the Paper server API: the minecart a player rides in.
package org.bukkit.entity.minecart;

import org.bukkit.Location;
import org.bukkit.entity.Minecart;

public class RideableMinecart extends Minecart {
    public RideableMinecart(Location location) {
        super(location);
    }
}
