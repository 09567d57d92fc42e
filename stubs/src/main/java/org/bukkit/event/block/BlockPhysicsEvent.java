// Stand-in for the Paper server API: the block event of that name.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockPhysicsEvent extends BlockEvent {
    public BlockPhysicsEvent(Block block) { super(block); }
}
