// Stand-in for the Paper server API: a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
