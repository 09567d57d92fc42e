// Stand-in for the Paper server API: the materials that the plugin and the stand-in console name.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.StandInBlockData;

public enum Material {
    AIR, STONE(true), LODESTONE(true), WATER, RAIL, POWERED_RAIL, DETECTOR_RAIL, ACTIVATOR_RAIL,
    FIRE, SOUL_FIRE, POWDER_SNOW, SWEET_BERRY_BUSH, WITHER_ROSE, NETHER_PORTAL;

    private final boolean solid;

    Material() { this(false); }

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }

    /** Block data of this material; rails take the shape, powered and activator rails the power too. */
    public BlockData createBlockData(Rail.Shape shape, boolean powered) {
        return StandInBlockData.of(this, shape, powered);
    }
}
