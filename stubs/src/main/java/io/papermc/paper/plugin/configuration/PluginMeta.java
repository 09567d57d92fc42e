// Stand-in for the Paper server API: what plugin.yml says of a plugin.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getDescription();
}
