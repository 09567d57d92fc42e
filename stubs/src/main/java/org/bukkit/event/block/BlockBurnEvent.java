// Stand-in for the Paper server API: the block event of that name.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBurnEvent extends BlockEvent {
    public BlockBurnEvent(Block block) { super(block); }
}
