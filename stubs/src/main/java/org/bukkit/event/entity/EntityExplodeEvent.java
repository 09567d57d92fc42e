// Stand-in for the Paper server API: an entity exploding, with the blocks it destroys.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class EntityExplodeEvent extends CancellableEvent {
    private final List<Block> blocks;

    public EntityExplodeEvent(List<Block> blocks) { this.blocks = blocks; }

    public List<Block> blockList() { return blocks; }
}
