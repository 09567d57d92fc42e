// Stand-in for the Paper server API: a plugin as the server and other code see it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();

    Server getServer();

    InputStream getResource(String name);

    boolean isEnabled();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
