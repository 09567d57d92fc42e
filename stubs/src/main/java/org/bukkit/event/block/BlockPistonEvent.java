// Stand-in for the Paper server API: a piston moving blocks in a direction.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public abstract class BlockPistonEvent extends BlockEvent {
    private final List<Block> blocks;
    private final BlockFace direction;

    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = blocks;
        this.direction = direction;
    }

    public List<Block> getBlocks() { return blocks; }

    public BlockFace getDirection() { return direction; }
}
