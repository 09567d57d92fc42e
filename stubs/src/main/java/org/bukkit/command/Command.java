// Stand-in for the Paper server API: a command, with the usage line that plugin.yml gives it.
package org.bukkit.command;

public abstract class Command {
    private final String usage;

    protected Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() { return usage; }
}
