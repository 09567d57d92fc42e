// Stand-in for the Paper server API: the game modes that the plugin and the stand-in use.
package org.bukkit;

public enum GameMode {
    SURVIVAL, SPECTATOR
}
