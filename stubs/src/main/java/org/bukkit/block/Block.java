// Stand-in for the Paper server API: one block position of the stand-in world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public record Block(World getWorld, int getX, int getY, int getZ) {
    public BlockData getBlockData() { return getWorld.blockData(getX, getY, getZ); }

    public Material getType() { return getBlockData().getMaterial(); }

    /**
     * Passability is just the inverse of Material solidity, not Paper's collision-shape check.
     */
    public boolean isPassable() { return !getType().isSolid(); }

    public boolean isLiquid() { return getType() == Material.WATER; }

    public Block getRelative(BlockFace face) {
        return getWorld.getBlockAt(getX + face.getModX(), getY + face.getModY(), getZ + face.getModZ());
    }
}
