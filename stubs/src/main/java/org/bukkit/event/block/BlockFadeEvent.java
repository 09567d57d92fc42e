// Stand-in for the Paper server API: the block event of that name.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFadeEvent extends BlockEvent {
    public BlockFadeEvent(Block block) { super(block); }
}
