// Stand-in for the Paper server API: a player of the stand-in server; its messages are printed to the console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    private final String name;
    private boolean op;
    private boolean online;

    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location, 0.6, 1.8);
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public void setOp(boolean op) { this.op = op; }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    /**
     * Always false in this stub, unlike Paper, where a player whose health has run out is dead.
     */
    public boolean isDead() { return false; }

    /**
     * Always SURVIVAL in this stub, unlike Paper, which gives the player's current game mode.
     */
    public GameMode getGameMode() { return GameMode.SURVIVAL; }

    /** Operators hold what defaults to op or true; everyone else what defaults to true or not op. */
    @Override
    public boolean hasPermission(String permission) {
        return switch (getServer().getPluginManager().getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) getServer().print("[" + name + "] " + line);
    }

    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendActionBar(Component message) {
        getServer().print("[" + name + " action bar] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
