// Stand-in for the Paper server API: an entity changing a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockEvent;

public class EntityChangeBlockEvent extends BlockEvent {
    public EntityChangeBlockEvent(Block block) { super(block); }
}
