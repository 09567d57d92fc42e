// Stand-in for the Paper server API: something that happened, handed to the listeners' handlers.
package org.bukkit.event;

public abstract class Event {
}
