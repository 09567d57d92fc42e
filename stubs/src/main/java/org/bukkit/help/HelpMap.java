// Stand-in for the Paper server API: the topics that /help knows, by name in any case.
package org.bukkit.help;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class HelpMap {
    private final Map<String, HelpTopic> topics = new TreeMap<>();

    public void addTopic(HelpTopic topic) {
        topics.putIfAbsent(topic.getName().toLowerCase(Locale.ROOT), topic);
    }

    public HelpTopic getHelpTopic(String name) { return topics.get(name.toLowerCase(Locale.ROOT)); }

    public Collection<HelpTopic> getHelpTopics() { return topics.values(); }
}
