// Stand-in for the Paper server API: flags that change what a teleport does.
package io.papermc.paper.entity;

public interface TeleportFlag {
    /** What of the entity's state the teleport keeps. */
    enum EntityState implements TeleportFlag {
        /** The passengers stay on and go along; without it an entity that carries passengers is not teleported. */
        RETAIN_PASSENGERS
    }
}
