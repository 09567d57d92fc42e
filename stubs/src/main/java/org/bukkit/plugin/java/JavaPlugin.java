// Stand-in for the Paper server API: the base of a plugin loaded from a jar, with its data folder and config.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File jar;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the server once, right after it creates the plugin's main class. */
    public final void init(Server server, PluginMeta meta, File jar, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.jar = jar;
        this.dataFolder = dataFolder;
        this.logger = server.createLogger(meta.getName());
    }

    @Override
    public void onEnable() { }

    @Override
    public void onDisable() { }

    @Override
    public final String getName() { return meta.getName(); }

    @Override
    public final PluginMeta getPluginMeta() { return meta; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public final Logger getLogger() { return logger; }

    @Override
    public final boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    public File getDataFolder() { return dataFolder; }

    /** The named file of the plugin jar, or null. */
    @Override
    public InputStream getResource(String name) {
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry(name);
            if (entry == null) return null;
            try (InputStream stream = file.getInputStream(entry)) {
                return new ByteArrayInputStream(stream.readAllBytes());
            }
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Paper also lowercases the name and, failing that, tries the plugin-prefixed form
     * name:command; this stub looks the name up once as given.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Copies the jar's config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        Path file = configFile();
        if (Files.exists(file)) return;
        try (InputStream stream = getResource("config.yml")) {
            // With no config.yml in the jar this stub returns quietly, unlike Paper, whose
            // saveResource throws IllegalArgumentException.
            if (stream == null) return;
            Files.createDirectories(file.getParent());
            Files.copy(stream, file);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, exception);
        }
    }

    /** The data folder's config.yml over the jar's; YAML that cannot be read is logged and left out. */
    public FileConfiguration getConfig() {
        if (config != null) return config;
        config = new FileConfiguration();
        try (InputStream stream = getResource("config.yml")) {
            if (stream != null) config.setDefaults(FileConfiguration.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
            if (Files.exists(configFile())) config.setValues(FileConfiguration.parse(Files.readString(configFile())));
        } catch (IOException | RuntimeException exception) {
            logger.log(Level.SEVERE, "Cannot load " + configFile(), exception);
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile(), exception);
        }
    }

    private Path configFile() { return dataFolder.toPath().resolve("config.yml"); }
}
