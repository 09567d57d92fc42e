/*
 * Plugin entry point. On enable it reads settings and saved routes, then builds the watcher,
 * registrar and travel engine around one shared RouteRegistry and registers all three as
 * listeners. A single every-tick task drives them and periodically saves routes. Settings, set and
 * rescan work for any sender, with set and rescan requiring ADMIN. Other subcommands need a
 * player, and non-players get only a route count. Routes are written only when the registry
 * revision differs from the last saved one, including on disable.
 */
package io.github.quadetec.minecarttravel;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Wires loaded-chunk route verification, route registration, and fast travel. */
public class MinecartTravelPlugin extends JavaPlugin implements TabExecutor {
    /** Allows changing travel settings and rechecking registered routes. */
    static final String ADMIN = "minecarttravel.admin";

    /** Grants access to the in-game route registration interaction. */
    static final String REGISTER = "minecarttravel.register";

    private RouteStore store;
    private RouteRegistry registry;
    private RouteWatcher watcher;
    private RouteRegistrar registrar;
    private TravelEngine travel;
    /**
     * Holds the registry revision last written to disk, so `saveRoutes` can skip unchanged
     * registries.
     */
    private long savedRevision = -1;
    /**
     * Counts timer runs and drives the save interval.
     */
    private int ticks;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so `getConfig` returns the user's
        // values.
        saveDefaultConfig();
        final TravelSettings settings;
        try {
            settings = TravelSettings.read(getConfig());
            store = new RouteStore(getDataFolder().toPath().resolve("routes.txt"));
            registry = store.load();
        } catch (final IOException | IllegalArgumentException exception) {
            getLogger().log(Level.SEVERE, "MinecartTravel could not load its configuration or routes; disabling.", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Starting from the loaded revision means routes just read are not written back until
        // something changes.
        savedRevision = registry.revision();
        if (Files.exists(getDataFolder().toPath().resolve("rail-graph.txt"))) {
            getLogger().info("rail-graph.txt from MinecartTravel 0.1.x is no longer used and can be deleted. "
                    + "Register routes with /minecarttravel register.");
        }
        watcher = new RouteWatcher(registry, settings.verifyBudget(), getServer()::getWorld,
                getLogger()::info);
        // The settings lambda reads the travel field at call time. That way it sees the engine
        // assigned on the next line and any settings later replaced by `set`.
        registrar = new RouteRegistrar(registry, () -> travel.settings(), getServer()::getPlayer);
        travel = new TravelEngine(this, registry, settings, registrar::recording);
        final PluginManager manager = getServer().getPluginManager();
        manager.registerEvents(watcher, this);
        manager.registerEvents(registrar, this);
        manager.registerEvents(travel, this);
        // Chunks that were loaded before the listeners existed are handed to the watcher directly
        // so they are checked too.
        for (final World world : getServer().getWorlds())
            for (final Chunk chunk : world.getLoadedChunks()) watcher.loaded(chunk);
        // Runs every tick after a one-tick delay, in the order watcher, registrar, travel.
        // `saveTicks` is reread on each run, so a changed interval applies at once. With 1200,
        // saves are attempted on runs 1200, 2400 and so on.
        getServer().getScheduler().runTaskTimer(this, () -> {
            watcher.tick();
            registrar.tick();
            travel.tick();
            if (++ticks % travel.settings().saveTicks() == 0) saveRoutes();
        }, 1L, 1L);
        // `getCommand` returns null for a command missing from the plugin description, and
        // `requireNonNull` makes that fail enable immediately.
        final PluginCommand command = Objects.requireNonNull(getCommand("minecarttravel"));
        command.setExecutor(this);
        command.setTabCompleter(this);
        HelpGuide.register(this, "minecarttravel");
    }

    @Override
    public boolean onCommand(
            final CommandSender sender, final Command command, final String label, final String[] args) {
        // No arguments means status. Lowercasing with Locale.ROOT keeps matching independent of
        // the server locale.
        final String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        // No permission check, so any sender may list the current settings.
        if (sub.equals("settings")) {
            if (args.length != 1) return false;
            final TravelSettings current = travel.settings();
            sender.sendMessage("MinecartTravel settings:");
            for (final TravelSettings.Option option : TravelSettings.Option.values()) {
                sender.sendMessage(" " + option.command + ": " + current.describe(option));
            }
            return true;
        }
        if (sub.equals("set")) {
            if (!sender.hasPermission(ADMIN)) {
                sender.sendMessage("You do not have permission to change MinecartTravel settings.");
                return true;
            }
            if (args.length != 3) {
                sender.sendMessage("Usage: /" + label + " set <" + String.join("|", optionNames()) + "> <value>");
                return true;
            }
            try {
                final TravelSettings.Option option = TravelSettings.Option.named(args[1]);
                // The config is saved and the new settings are applied only after `adjust`
                // returns. An IllegalArgumentException therefore leaves both the file and the
                // running settings unchanged and is reported to the sender.
                final TravelSettings updated = travel.settings().adjust(getConfig(), option, args[2]);
                saveConfig();
                travel.settings(updated);
                sender.sendMessage(option.command + " is now " + updated.describe(option) + ".");
            } catch (final IllegalArgumentException exception) {
                sender.sendMessage("Setting not changed: " + exception.getMessage());
            }
            return true;
        }
        if (sub.equals("rescan")) {
            if (!sender.hasPermission(ADMIN)) {
                sender.sendMessage("You do not have permission to recheck registered routes.");
                return true;
            }
            // Requeues every loaded chunk. `pending()` is read right afterwards, so it reports the
            // queue size including what was just added.
            for (final World world : getServer().getWorlds()) {
                for (final Chunk chunk : world.getLoadedChunks()) watcher.loaded(chunk);
            }
            sender.sendMessage("Rechecking registered routes in loaded chunks: " + watcher.pending() + " blocks queued.");
            return true;
        }
        // Every remaining subcommand, valid or not, answers non-players with only the route count
        // and never the usage text.
        if (!(sender instanceof final Player player)) {
            sender.sendMessage("Registered fast-travel routes: " + registry.routes().size() + ".");
            return true;
        }
        switch (sub) {
            case "status" -> {
                if (args.length > 1) return false;
                player.sendMessage(travel.status(player));
                final String registering = registrar.status(player);
                // A null result means there is no registration status to report.
                if (registering != null) player.sendMessage(registering);
            }
            case "normal", "fast" -> {
                if (args.length != 1) return false;
                final boolean normal = sub.equals("normal");
                travel.mode(player, normal);
                player.sendMessage(normal
                        ? "Normal minecart mode enabled. No boosts or fast travel."
                        : "Accelerated minecart mode enabled. Travel continuously above "
                                + travel.settings().describe(TravelSettings.Option.MIN_SPEED) + " to qualify.");
            }
            case "boost", "fasttravel" -> {
                if (args.length > 2) return false;
                final boolean boost = sub.equals("boost");
                final boolean current = boost ? travel.boostEnabled(player) : travel.fastTravelEnabled(player);
                final boolean enable;
                // With no second argument the current state flips. Otherwise "on" and "off" are
                // matched case-insensitively, and anything else returns false to show usage.
                // Example: `boost` while boost is on turns it off.
                if (args.length == 1) enable = !current;
                else if (args[1].equalsIgnoreCase("on")) enable = true;
                else if (args[1].equalsIgnoreCase("off")) enable = false;
                else return false;
                if (boost) travel.boost(player, enable);
                else travel.fastTravel(player, enable);
                player.sendMessage((boost ? "Minecart speed boost " : "Minecart fast travel ")
                        + (enable ? "turned on." : "turned off.")
                        + " " + travel.preferences(player));
            }
            case "register" -> {
                // The permission is checked first, so `register cancel` is refused to players
                // without it as well.
                if (!player.hasPermission(REGISTER)) {
                    player.sendMessage("You do not have permission to register fast-travel routes.");
                } else if (args.length == 2 && args[1].equalsIgnoreCase("cancel")) {
                    player.sendMessage(registrar.cancel(player)
                            ? "Route registration cancelled." : "You are not registering a route.");
                } else if (args.length != 1) {
                    return false;
                } else {
                    registrar.request(player);
                }
            }
            // Returning false makes Bukkit show the command's usage message.
            default -> { return false; }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(
            final CommandSender sender, final Command command, final String label, final String[] args) {
        final List<String> options;
        // Admin subcommands are offered only to senders with ADMIN. The final filter matches the
        // lowercased last argument as a prefix, so "f" yields "fast" and "fasttravel".
        if (args.length == 1) {
            options = new ArrayList<>(List.of("normal", "fast", "boost", "fasttravel", "status", "register", "settings"));
            if (sender.hasPermission(ADMIN)) options.addAll(List.of("set", "rescan"));
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("boost") || args[0].equalsIgnoreCase("fasttravel"))) {
            options = List.of("on", "off");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("register")) {
            options = List.of("cancel");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("set") && sender.hasPermission(ADMIN)) {
            options = optionNames();
        } else return List.of();
        final String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(value -> value.startsWith(prefix)).toList();
    }

    private static List<String> optionNames() {
        return Arrays.stream(TravelSettings.Option.values()).map(option -> option.command).toList();
    }

    private void saveRoutes() {
        // The registry is null when enable failed. On an IOException `savedRevision` stays
        // unchanged, so the next interval tries again.
        if (registry == null || registry.revision() == savedRevision) return;
        try {
            store.save(registry);
            savedRevision = registry.revision();
        } catch (final IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save registered minecart routes.", exception);
        }
    }

    @Override
    public void onDisable() {
        // Travel and registrar are closed before the final save, and the null checks cover an
        // enable that failed.
        if (travel != null) travel.close();
        if (registrar != null) registrar.close();
        saveRoutes();
    }
}
