// Stand-in for the Paper server API: a command that a plugin declares in plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage, Plugin owner) {
        super(usage);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; when it returns false, the usage line goes to the sender with its label. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        } else if (!executor.onCommand(sender, this, label, args) && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> result = owner.isEnabled() && completer != null ? completer.onTabComplete(sender, this, label, args) : null;
        return result == null ? List.of() : result;
    }
}
