/*
 * Runs route registration for players: a request starts recording at once if the player already
 * rides a minecart, or arms the player until they board one or the arm expires. tick advances an
 * internal tick counter, starts armed players who have boarded, and shares a per-tick rail budget
 * among recording sessions in turn. Each session feeds its cart's rail position into its
 * RouteRecorder. A completed recording goes into the RouteRegistry, replacing overlapping routes;
 * failure, leaving the cart, stalling or quitting ends the session with a message. All state lives
 * in the armed and sessions maps keyed by player id.
 */
package io.github.quadetec.minecarttravel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Rail;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

final class RouteRegistrar implements Listener {
    /**
     * Rails begin may walk from the cart's rail to find a line end.
     */
    static final int START_SEARCH = 16;
    /**
     * Both limits are counted on the internal tick counter; 60 * 20 matches the 60 seconds the
     * messages quote.
     */
    static final int ARM_TICKS = 60 * 20;
    static final int STALL_TICKS = 60 * 20;
    /**
     * Rails each session may walk per update, and the share of the per-tick budget that one update
     * takes.
     */
    static final int SESSION_STEPS = 64;

    private final RouteRegistry registry;
    private final Supplier<TravelSettings> settings;
    private final Function<UUID, Player> players;
    /**
     * Player id to the tick at which the armed request expires.
     */
    private final Map<UUID, Long> armed = new HashMap<>();
    /**
     * At most one recording per player; request and cancel replace or drop it.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    private static final class Session {
        final Player player;
        final Minecart cart;
        final RouteRecorder recorder;
        /**
         * Tick of the last change in rail count, and the count seen then, for stall detection.
         */
        long progressTick;
        int lastRails;

        Session(Player player, Minecart cart, RouteRecorder recorder, long tick) {
            this.player = player;
            this.cart = cart;
            this.recorder = recorder;
            progressTick = tick;
            lastRails = recorder.rails();
        }
    }
    private long tick;
    /**
     * Keeps growing across ticks so the next tick's updates start where this one stopped.
     */
    private int roundRobin;

    RouteRegistrar(RouteRegistry registry, Supplier<TravelSettings> settings, Function<UUID, Player> players) {
        this.registry = registry;
        this.settings = settings;
        this.players = players;
    }

    static RouteRecorder.Rails rails(World world) {
        return new RouteRecorder.Rails() {
            @Override
            public boolean loaded(TrackPos pos) {
                // Chunk coordinates are block coordinates shifted right by 4, which rounds toward
                // negative infinity: block -1 lies in chunk -1 and block 17 in chunk 1.
                return world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4);
            }

            @Override
            public RailShape rail(TrackPos pos) {
                // Positions outside the world's build height are neither rail nor lodestone and
                // are never looked up.
                if (pos.y() < world.getMinHeight() || pos.y() >= world.getMaxHeight()) return null;
                return world.getBlockAt(pos.x(), pos.y(), pos.z()).getBlockData()
                        instanceof Rail rail ? RailShape.of(rail) : null;
            }

            @Override
            public boolean lodestone(TrackPos pos) {
                return pos.y() >= world.getMinHeight() && pos.y() < world.getMaxHeight()
                        && world.getBlockAt(pos.x(), pos.y(), pos.z()).getType() == Material.LODESTONE;
            }
        };
    }

    void request(Player player) {
        // Any running recording is dropped first, so a new request always starts from scratch.
        sessions.remove(player.getUniqueId());
        if (player.getVehicle() instanceof Minecart cart) {
            start(player, cart);
            return;
        }
        // A repeated request resets the expiry.
        armed.put(player.getUniqueId(), tick + ARM_TICKS);
        player.sendMessage("Route registration ready. Within 60 seconds, get into a minecart on a rail line "
                + "that ends straight into a lodestone, then ride it to the lodestone at the other end.");
    }

    boolean cancel(Player player) {
        boolean wasArmed = armed.remove(player.getUniqueId()) != null;
        boolean wasRecording = sessions.remove(player.getUniqueId()) != null;
        return wasArmed || wasRecording;
    }

    /**
     * Linear scan, since sessions are keyed by player rather than cart.
     */
    boolean recording(Minecart cart) {
        for (Session session : sessions.values()) {
            if (session.cart.equals(cart)) return true;
        }
        return false;
    }

    /**
     * Returns null when the player has neither a session nor an armed request.
     */
    String status(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            return "Registering route: " + session.recorder.rails() + " rails, "
                    + session.recorder.turns() + "/" + settings.get().maxTurns() + " turns.";
        }
        return armed.containsKey(player.getUniqueId())
                ? "Route registration is waiting for you to enter a minecart."
                : null;
    }

    private void start(Player player, Minecart cart) {
        // Disarms first, so a failed start is not retried on every tick.
        armed.remove(player.getUniqueId());
        TrackPos pos = TrackSafety.railUnder(cart.getLocation());
        if (pos == null) {
            player.sendMessage("Route registration failed: your minecart must be on a rail.");
            return;
        }
        TravelSettings current = settings.get();
        RouteRecorder recorder = RouteRecorder.begin(rails(cart.getWorld()), pos,
                current.maxRails(), current.maxTurns(), START_SEARCH);
        if (recorder.state() == RouteRecorder.State.FAILED) {
            player.sendMessage("Route registration failed: " + recorder.failure());
            return;
        }
        sessions.put(player.getUniqueId(), new Session(player, cart, recorder, tick));
        TrackPos stop = recorder.first().lodestone();
        player.sendMessage("Registering a route from the lodestone at " + coordinates(stop)
                + ". Ride to the lodestone at the other end. Leaving the minecart cancels registration.");
    }

    void tick() {
        tick++;
        // Iterates a copy because start and expiry remove entries from armed during the loop.
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(armed.entrySet())) {
            Player player = players.apply(entry.getKey());
            if (player == null || !player.isOnline()) { armed.remove(entry.getKey()); continue; }
            if (player.getVehicle() instanceof Minecart cart) { start(player, cart); continue; }
            if (tick >= entry.getValue()) {
                armed.remove(entry.getKey());
                player.sendMessage("Route registration expired because you did not enter a minecart.");
            }
        }
        // Sessions are copied too, since update can end and remove one.
        ArrayList<Session> active = new ArrayList<>(sessions.values());
        if (active.isEmpty()) return;
        int remaining = settings.get().recordBudget();
        // Each update costs SESSION_STEPS: with a budget of 200 and five sessions, three are
        // updated (200, 136, 72, leaving 8) and the rest come next tick. A budget under 64 updates
        // none. floorMod keeps the index in range even after roundRobin overflows.
        for (int index = 0; index < active.size() && remaining >= SESSION_STEPS; index++) {
            Session session = active.get(Math.floorMod(roundRobin++, active.size()));
            remaining -= SESSION_STEPS;
            update(session);
        }
    }

    private void update(Session session) {
        Player player = session.player;
        Minecart cart = session.cart;
        RouteRecorder recorder = session.recorder;
        // The session ends if the player went offline, left or switched vehicles, the cart was
        // removed, or it is in a world other than the first end's.
        if (!player.isOnline() || player.getVehicle() != cart || !cart.isValid()
                || !cart.getWorld().getUID().equals(recorder.first().rail().world())) {
            end(session, "Route registration cancelled: you left the minecart.");
            return;
        }

        // A null rail under the cart counts as a miss inside follow.
        recorder.follow(TrackSafety.railUnder(cart.getLocation()), SESSION_STEPS);
        switch (recorder.state()) {
            case COMPLETE -> {
                RouteRegistry.Route route = recorder.route();
                // add removes every overlapping route before storing this one.
                List<RouteRegistry.Route> replaced = registry.add(route);
                end(session, "Route registered! " + route.rails() + " rails and "
                        + route.turns() + " turns between the lodestones at "
                        + coordinates(route.first().lodestone()) + " and "
                        + coordinates(route.second().lodestone()) + ". Ride it for "
                        + TravelSettings.seconds(settings.get().fastTicks()) + " seconds to fast travel."
                        + (replaced.isEmpty() ? "" : " Replaced " + replaced.size()
                        + " older overlapping route" + (replaced.size() == 1 ? "." : "s.")));
            }
            case FAILED -> end(session, recorder.failure() + " Run /minecarttravel register to try again.");
            case RECORDING -> {
                // Any change in rail count is progress; more than STALL_TICKS ticks without one
                // times the session out.
                if (recorder.rails() != session.lastRails) {
                    session.lastRails = recorder.rails();
                    session.progressTick = tick;
                } else if (tick - session.progressTick > STALL_TICKS) {
                    end(session, "Route registration timed out: your minecart stopped for 60 seconds.");
                    return;
                }
                // status cannot be null here because the session is still in the map; the action
                // bar refreshes every 20 ticks.
                if (tick % 20 == 0) player.sendActionBar(Component.text(status(player)));
            }
        }
    }

    private void end(Session session, String message) {
        // The recorder is discarded with the session, so a later request starts over.
        sessions.remove(session.player.getUniqueId());
        session.player.sendMessage(message);
    }


    static String coordinates(TrackPos pos) {
        return pos.x() + " " + pos.y() + " " + pos.z();
    }

    /**
     * Quitting drops both an armed request and a running session.
     */
    @EventHandler
    public void quit(PlayerQuitEvent event) {
        cancel(event.getPlayer());
    }

    void close() {
        armed.clear();
        sessions.clear();
    }
}
