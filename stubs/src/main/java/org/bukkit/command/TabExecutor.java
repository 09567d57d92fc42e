// Stand-in for the Paper server API: a command executor that also completes.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
