// Stand-in for the Paper server API: a block that can be powered.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
    boolean isPowered();
}
