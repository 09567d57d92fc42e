// Stand-in for the Paper server API: the block event of that name.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockPlaceEvent extends BlockEvent {
    public BlockPlaceEvent(Block block) { super(block); }
}
