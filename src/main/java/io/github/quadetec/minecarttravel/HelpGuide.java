/*
 * Builds the `/help` topic for the plugin from the bundled help.txt and adds it to the server's
 * help map; `register` is the only way to create one, since the constructor is private. Per
 * viewer, `textFor` keeps each `[admin:…]` block only for holders of its permission. A player gets
 * that text back plus a clickable links message one tick later. Any other sender gets the links
 * appended as plain text.
 */
package io.github.quadetec.minecarttravel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpTopic;
import org.bukkit.plugin.Plugin;

/** Rich `/help MinecartTravel` topic generated from the bundled guide source. */
final class HelpGuide extends HelpTopic {
    /** Source repository linked from the guide. */
    static final String REPOSITORY = "https://code.example/minecraft-plugins";

    // Matches "[admin:<permission>] ... [/admin]" blocks shown only to holders of that permission.
    private static final Pattern ADMIN_BLOCK =
            Pattern.compile("(?s)\\[admin:([^\\]]+)]\\R?(.*?)\\[/admin]\\R?");

    private final Plugin plugin;
    private final String guideUrl;
    private final String text;

    /**
     * The topic's name is the plugin name. `shortText` falls back to an empty string when the
     * plugin has no description. `fullText` keeps the unfiltered text, because `getFullText`
     * filters it per sender.
     */
    private HelpGuide(final Plugin plugin, final String folder, final String text) {
        this.plugin = plugin;
        this.guideUrl = REPOSITORY + "/tree/main/" + folder;
        this.text = text;
        this.name = plugin.getName();
        this.shortText = Objects.requireNonNullElse(plugin.getPluginMeta().getDescription(), "");
        this.fullText = text;
    }

    static HelpGuide register(final Plugin plugin, final String folder) {
        final HelpGuide guide = new HelpGuide(plugin, folder, load(plugin));
        plugin.getServer().getHelpMap().addTopic(guide);
        return guide;
    }

    /**
     * Line endings are normalised to LF before stripping, and '&' colour codes are translated once
     * at load. A missing resource or a read error becomes an IllegalStateException, which
     * propagates out of `register`.
     */
    private static String load(final Plugin plugin) {
        try (InputStream stream = plugin.getResource("help.txt")) {
            if (stream == null) throw new IllegalStateException("Missing help.txt in plugin jar");
            final String raw = new String(stream.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n")
                    .strip();
            return ChatColor.translateAlternateColorCodes('&', raw);
        } catch (final IOException exception) {
            throw new IllegalStateException("Could not read help.txt", exception);
        }
    }

    String guideUrl() { return guideUrl; }

    @Override
    public boolean canSee(final CommandSender sender) {
        // A null amended permission means every sender can see the topic.
        return amendedPermission == null || sender.hasPermission(amendedPermission);
    }

    @Override
    public String getFullText(final CommandSender sender) {
        final String visible = textFor(sender);
        if (sender instanceof final Player player) {
            // The links go out through the scheduler so they arrive after the caller has shown the
            // returned text. `isEnabled` guards against scheduling from a disabled plugin, and
            // `isOnline` skips players who left before the task ran.
            if (plugin.isEnabled()) plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) player.sendMessage(links());
            });
            return visible;
        }
        return visible + "\n" + ChatColor.GOLD + "Full guide: " + ChatColor.WHITE + guideUrl
                + "\n" + ChatColor.GOLD + "Report an issue: " + ChatColor.WHITE
                + REPOSITORY + "/issues";
    }

    /**
     * Example: "Intro\n[admin:minecarttravel.admin]\nSecret\n[/admin]\nEnd" becomes
     * "Intro\nSecret\nEnd" for a holder and "Intro\nEnd" otherwise. The lazy group ends at the
     * first `[/admin]`, so blocks do not nest. `quoteReplacement` keeps '$' and '\' in block text
     * literal. The final strip trims blank edges left by dropped blocks.
     */
    String textFor(final CommandSender sender) {
        final Matcher matcher = ADMIN_BLOCK.matcher(text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result,
                    sender.hasPermission(matcher.group(1).strip())
                            ? Matcher.quoteReplacement(matcher.group(2))
                            : "");
        }
        matcher.appendTail(result);
        return result.toString().strip();
    }

    /**
     * The gold plugin-name prefix is followed by two underlined links separated by a space.
     */
    Component links() {
        return Component.text(plugin.getName() + ": ", NamedTextColor.GOLD)
                .append(link("[Full guide on GitHub]", guideUrl, NamedTextColor.AQUA))
                .append(Component.text(" "))
                .append(link("[Report an issue]", REPOSITORY + "/issues", NamedTextColor.YELLOW));
    }

    /**
     * Clicking opens the URL, and hovering shows it.
     */
    private static Component link(final String label, final String url, final NamedTextColor color) {
        return Component.text(label, color).decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(Component.text(url));
    }
}
