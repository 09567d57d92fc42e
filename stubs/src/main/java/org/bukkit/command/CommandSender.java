// Stand-in for the Paper server API: whoever runs a command, the console or a player.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
