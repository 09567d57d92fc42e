// Stand-in for the Paper server API: a block destroyed by the game rather than by a player.
package com.destroystokyo.paper.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockEvent;

public class BlockDestroyEvent extends BlockEvent {
    public BlockDestroyEvent(Block block) { super(block); }
}
