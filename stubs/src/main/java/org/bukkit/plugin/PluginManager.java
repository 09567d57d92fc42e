// Stand-in for the Paper server API: enables and disables plugins, delivers events, knows permission defaults.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /** Every method of the listener marked @EventHandler that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, settings));
        }
    }

    /**
     * Hands the event to its handlers from LOWEST to MONITOR; a cancelled event skips ignoreCancelled
     * ones. Returns false when a handler cancelled it.
     */
    public boolean callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.settings().priority())).toList();
        for (Handler handler : matching) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException target ? target.getCause() : exception;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
        return !(event instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    /** Enables the plugin; an exception from onEnable is logged and the plugin disabled. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plugin's handlers and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(false);
        try {
            plugin.onDisable();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** From plugin.yml: true, false, op or not op; a permission that no plugin declares defaults to op. */
    public void addPermission(String name, Object defaultValue) {
        permissionDefaults.put(name, defaultValue == null ? "op" : String.valueOf(defaultValue).toLowerCase(Locale.ROOT));
    }

    public String getPermissionDefault(String name) { return permissionDefaults.getOrDefault(name, "op"); }
}
