// Stand-in for the Paper server API: one topic of /help.
package org.bukkit.help;

import org.bukkit.command.CommandSender;

public abstract class HelpTopic {
    protected String name = "";
    protected String shortText = "";
    protected String fullText = "";
    protected String amendedPermission;

    public abstract boolean canSee(CommandSender sender);

    public String getName() { return name; }

    public String getShortText() { return shortText; }

    public String getFullText(CommandSender sender) { return fullText; }
}
