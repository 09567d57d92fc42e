// Stand-in for the Paper server API: only the causes of a teleport, which the plugin names.
package org.bukkit.event.player;

public final class PlayerTeleportEvent {
    private PlayerTeleportEvent() { }

    public enum TeleportCause {
        PLUGIN
    }
}
