// Stand-in for the Paper server: loads the plugin jars of FOLDER/plugins, runs their commands, events and tasks.
package org.bukkit;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** What plugin.yml says of a plugin. */
    public record Meta(String getName, String getDescription) implements PluginMeta {
    }

    private final Path folder;
    private final PrintStream out;
    private final World world = new World(this, "world");
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final HelpMap helpMap = new HelpMap();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public void sendMessage(String message) { print(message); }

        @Override
        public boolean hasPermission(String permission) { return true; }
    };

    public Server(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Prints a line to the console, without its colour codes. */
    public void print(String line) { out.println(ChatColor.stripColor(line)); }

    /** A logger whose records print as [LEVEL] [NAME] message, with the exception's message after a colon. */
    public Logger createLogger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown().getMessage()));
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        return logger;
    }

    /** Loads every jar of FOLDER/plugins by its plugin.yml, then enables them. */
    public void loadPlugins() {
        Path directory = folder.resolve("plugins");
        List<Path> jars = List.of();
        if (Files.isDirectory(directory)) {
            try (Stream<Path> files = Files.list(directory)) {
                jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
            } catch (IOException exception) {
                print("[SEVERE] Could not list " + directory + ": " + exception.getMessage());
            }
        }
        // Jars load in file-name order, and the depend, softdepend and load keys of plugin.yml are
        // never read, whereas Paper orders loading and enabling by them.
        for (Path jar : jars) {
            try {
                load(jar);
            } catch (Exception | LinkageError exception) {
                print("[SEVERE] Could not load " + jar + ": " + exception);
            }
        }
        plugins.forEach(pluginManager::enablePlugin);
    }

    @SuppressWarnings("unchecked")
    private void load(Path jar) throws Exception {
        Map<String, Object> yml;
        try (JarFile file = new JarFile(jar.toFile())) {
            if (file.getEntry("plugin.yml") == null) throw new IllegalArgumentException("no plugin.yml");
            yml = FileConfiguration.parse(new String(file.getInputStream(file.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = String.valueOf(yml.get("name"));
        Meta meta = new Meta(name, (String) yml.get("description"));
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, meta, jar.toFile(), folder.resolve("plugins").resolve(name).toFile());
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        // Command aliases in plugin.yml are ignored, whereas Bukkit also registers each alias as a
        // label for the same command.
        declared.forEach((command, settings) -> commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(
                settings == null ? "" : String.valueOf(settings.getOrDefault("usage", "")).strip(), plugin)));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        // Only each permission's default is kept; its description and children are dropped, unlike
        // Bukkit, which registers those too.
        permissions.forEach((permission, settings) ->
                pluginManager.addPermission(permission, settings == null ? null : settings.get("default")));
        plugins.add(plugin);
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public HelpMap getHelpMap() { return helpMap; }

    public List<World> getWorlds() { return List.of(world); }

    public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }

    public CommandSender getConsoleSender() { return console; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** The online player of that id, or null. */
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.isOnline() && player.getUniqueId().equals(id))
                .findFirst().orElse(null);
    }

    /** The online player of that name in any case, or null. */
    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /** A player joins at 0 64 0; one who joined before comes back with its persistent data. */
    public Player join(String name, boolean op) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name, new Location(world, 0.5, 64, 0.5)));
        if (player.isOnline()) return player;
        // A returning player is always put back at 0.5 64 0.5, whereas a real server restores the
        // location it left from.
        player.moveTo(new Location(world, 0.5, 64, 0.5));
        player.setOp(op);
        player.setOnline(true);
        world.addEntity(player);
        print(player.getName() + " joined the game");
        return player;
    }

    /** The player gets out of its vehicle, PlayerQuitEvent fires, and it leaves the world. */
    public void quit(Player player) {
        if (player.getVehicle() != null) player.getVehicle().removePassenger(player);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        world.removeEntity(player);
        print(player.getName() + " left the game");
    }

    /** Runs a command line without its slash; help is the server's own command. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("help")) {
            help(sender, String.join(" ", args));
            return;
        }
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, args);
        } catch (RuntimeException exception) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", exception);
        }
    }

    private void help(CommandSender sender, String name) {
        if (name.isEmpty()) {
            for (HelpTopic topic : helpMap.getHelpTopics()) {
                if (topic.canSee(sender)) sender.sendMessage(topic.getName() + ": " + topic.getShortText());
            }
            return;
        }
        HelpTopic topic = helpMap.getHelpTopic(name);
        if (topic == null || !topic.canSee(sender)) sender.sendMessage("No help for " + name);
        else sender.sendMessage(topic.getFullText(sender));
    }

    /** The completions of the last word of a command line without its slash. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        if (words.length == 1) {
            return Stream.concat(Stream.of("help"), commands.keySet().stream()).sorted()
                    .filter(name -> name.startsWith(words[0].toLowerCase(Locale.ROOT))).toList();
        }
        PluginCommand command = getPluginCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** One tick: the scheduler's due tasks, then the world's minecarts. */
    public void tick() {
        scheduler.heartbeat();
        world.tick();
    }

    /** Disables every plugin, the last loaded first. */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
    }
}
