/*
 * Drives the packaged plugin end to end through StandIn console lines. Each test types commands,
 * joins players, places blocks and advances ticks, then checks the printed text or reads the cart
 * entity. Every test gets a new temporary folder and server, so config.yml, routes.txt and
 * registered routes never carry over between tests. A restart keeps the folder and reloads the
 * plugin from it. Most travel tests first run SHORT_DELAYS so that boosts and fast travel start
 * within a few dozen ticks.
 */
package io.github.quadetec.minecarttravel;

import static io.github.quadetec.minecarttravel.StandIn.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Minecart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plugin, as a user drives it from the stand-in server's console. */
class PluginJobsTest {
    /**
     * At 20 ticks a second these start a boost after 10 ticks and fast travel after 20, instead of
     * the shipped 100 and 300 ticks (5 and 15 seconds).
     */
    private static final String[] SHORT_DELAYS = {"/minecarttravel set boost-delay 0.5", "/minecarttravel set fast-travel-delay 1"};
    /**
     * JUnit supplies a fresh empty directory for each test, and StandIn uses it as the server
     * root.
     */
    @TempDir
    Path folder;
    StandIn server;

    /**
     * Copies the built jar into the folder and loads it, so target/MinecartTravel.jar must exist
     * before these tests run.
     */
    @BeforeEach
    void start() throws IOException { server = new StandIn(folder); }

    /**
     * Shuts the server down after each test, whether it passed or failed.
     */
    @AfterEach
    void stop() { server.close(); }

    @Test
    void enableWritesTheDefaultConfigAndRefusesABadOne() throws IOException {
        // On first enable, the data folder's config.yml must match the shipped resource exactly.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(server.data("config.yml")));
        assertPrinted(server.run("/minecarttravel"), "Registered fast-travel routes: 0.");
        // An empty rail-graph.txt written while the server is stopped produces an informational
        // notice on the next start.
        assertPrinted(server.restart("rail-graph.txt", old -> ""), "[INFO] [MinecartTravel] rail-graph.txt from MinecartTravel 0.1.x is no longer used");
        // Zero lies outside the allowed 1 to 72000 ticks, so enabling fails and the plugin
        // disables itself with the reason appended.
        assertPrinted(server.restart("config.yml", old -> old.replace("boost-after-ticks: 100", "boost-after-ticks: 0")), "[SEVERE] [MinecartTravel] MinecartTravel could not load its configuration or routes; "
                + "disabling.: boost-after-ticks must be an integer between 1 and 72000");
        // Once the plugin is disabled, its command reports that it is disabled.
        assertPrinted(server.run("/minecarttravel settings"), "plugin is disabled");
    }

    @Test
    void settingsListsTheFourSettingsWithUnits() {
        // Stored ticks are shown as seconds: the shipped 100 and 300 ticks appear as 5 and 15
        // seconds at 20 ticks a second.
        assertPrinted(server.run("join Alice", "as Alice /minecarttravel settings"), "[Alice] MinecartTravel settings:",
                "boost-delay: 5 seconds", "fast-travel-delay: 15 seconds", "min-speed: 6 blocks/second", "boost-speed: 40 blocks/second");
    }

    @Test
    void setChangesASettingKeptAfterARestartAndRefusesWithReasons() throws IOException {
        // The display name boost-speed is saved under the key boost-blocks-per-second, and the
        // decimal value is kept as given.
        assertPrinted(server.run("/minecarttravel set boost-speed 60.5"), "boost-speed is now 60.5 blocks/second.");
        assertTrue(Files.readString(server.data("config.yml")).contains("boost-blocks-per-second: 60.5"));
        // Restarting rereads config.yml, which proves the change was written to the file.
        server.restart();
        assertPrinted(server.run("/minecarttravel settings"), "boost-speed: 60.5 blocks/second");
        // Four refusals in order: 9 is above the 8 blocks/second cap, 'speed' is not a setting, a
        // missing value prints usage, and a player without permission is turned away.
        assertPrinted(server.run("/minecarttravel set min-speed 9", "/minecarttravel set speed 9", "/minecarttravel set min-speed",
                        "join Alice", "as Alice /minecarttravel set min-speed 1"),
                "Setting not changed: min-speed must be between 0.1 and 8 blocks/second",
                "Setting not changed: Unknown setting 'speed'.",
                "Usage: /minecarttravel set <boost-delay|fast-travel-delay|min-speed|boost-speed> <value>",
                "[Alice] You do not have permission to change MinecartTravel settings.");
        // None of the refused attempts touched the value, so min-speed stays at its default of 6.
        assertPrinted(server.run("/minecarttravel settings"), "min-speed: 6 blocks/second");
    }

    @Test
    void rescanQueuesTheRoutesInLoadedChunksForAdminsOnly() {
        server.registerLine();
        // 42 is the 40 rails plus the two lodestones, all in loaded chunks; a player without
        // permission gets a refusal instead.
        assertPrinted(server.run("/minecarttravel rescan", "as Alice /minecarttravel rescan"),
                "Rechecking registered routes in loaded chunks: 42 blocks queued.",
                "[Alice] You do not have permission to recheck registered routes.");
    }

    @Test
    void statusShowsPreferencesTravelRouteAndRegistration() {
        server.registerLine();
        // After registerLine the player's cart sits stopped on the registered line, so status
        // reports the route's 40 rails.
        assertPrinted(server.run("as Alice /minecarttravel", "/minecarttravel status"),
                "[Alice] Speed boost: on. Fast travel: on. Qualifying travel: 4s. This rail is on a registered route (40 rails).",
                "Registered fast-travel routes: 1.");
        // Without a cart, register waits, and status then mentions the pending registration.
        assertPrinted(server.run("leave Alice", "as Alice /minecarttravel register", "as Alice /minecarttravel status"),
                "[Alice] Route registration is waiting for you to enter a minecart.");
    }

    @Test
    void normalTurnsBothOffAndFastBothOn() {
        server.run("join Alice");
        // normal switches boost and fast travel off in one step; fast turns both back on and names
        // the 6 blocks/second qualifying speed.
        assertPrinted(server.run("as Alice /minecarttravel normal", "as Alice /minecarttravel"),
                "[Alice] Normal minecart mode enabled. No boosts or fast travel.", "Speed boost: off. Fast travel: off.");
        assertPrinted(server.run("as Alice /minecarttravel fast", "as Alice /minecarttravel"),
                "[Alice] Accelerated minecart mode enabled. Travel continuously above 6 blocks/second to qualify.",
                "Speed boost: on. Fast travel: on.");
    }

    @Test
    void boostAndFastTravelToggleOrSetAndOtherWordsShowUsage() {
        // boost with no argument toggles it (here from on to off), fasttravel off and boost on set
        // the value directly, and an unknown word such as maybe prints the usage line.
        assertPrinted(server.run("join Alice", "as Alice /minecarttravel boost", "as Alice /minecarttravel fasttravel off",
                        "as Alice /minecarttravel boost on", "as Alice /minecarttravel fasttravel maybe"),
                "[Alice] Minecart speed boost turned off. Speed boost: off. Fast travel: on.",
                "[Alice] Minecart fast travel turned off. Speed boost: off. Fast travel: off.",
                "[Alice] Minecart speed boost turned on. Speed boost: on. Fast travel: off.",
                "[Alice] /minecarttravel [status|normal|fast|");
    }

    @Test
    void registerRecordsARideBetweenLodestonesAndSaysWhyItFails() {
        // The ride pushes the cart at 0.4 blocks a tick from x 1, so the 39 blocks take about 98
        // ticks. The cart stops on x 40 beside the far lodestone, having covered 40 rails with no
        // turns.
        assertPrinted(server.registerLine(), "[Alice] Registering a route from the lodestone at 0 64 0.",
                "[Alice action bar] Registering route: 9 rails, 0/64 turns.",
                "[Alice] Route registered! 40 rails and 0 turns between the lodestones at 0 64 0 and 41 64 0.");
        // This second line at y 70 has no lodestones, and a cart at x 20 is 19 rails from either
        // end, so recording cannot start.
        assertPrinted(server.run("fill 1 70 0 40 70 0 RAIL EAST_WEST", "cart Alice 20 70 0", "as Alice /minecarttravel register"),
                "[Alice] Route registration failed: This minecart is not within 16 rails of a line end that runs straight into a lodestone.");
        // Registering outside a cart arms a 60-second wait; entering a cart starts recording on
        // the next tick, and leaving the cart cancels it.
        assertPrinted(server.run("leave Alice", "as Alice /minecarttravel register", "cart Alice 1 64 0", "tick", "leave Alice", "tick"),
                "[Alice] Route registration ready. Within 60 seconds", "[Alice] Registering a route from the lodestone at 0 64 0.",
                "[Alice] Route registration cancelled: you left the minecart.");
        // 1300 ticks is longer than 60 seconds (1200 ticks) with the cart standing still, so
        // recording times out.
        assertPrinted(server.run("cart Alice 1 64 0", "as Alice /minecarttravel register", "tick 1300"),
                "[Alice] Route registration timed out: your minecart stopped for 60 seconds.");
        // The first cancel ends the pending registration; the second finds none to cancel.
        assertPrinted(server.run("as Alice /minecarttravel register", "as Alice /minecarttravel register cancel",
                        "as Alice /minecarttravel register cancel"),
                "[Alice] Route registration cancelled.", "[Alice] You are not registering a route.");
        // Quitting drops a pending registration, so after the player rejoins, status no longer
        // mentions it.
        assertFalse(server.run("as Alice /minecarttravel register", "quit Alice", "join Alice", "as Alice /minecarttravel")
                .contains("Route registration is waiting"));
    }

    @Test
    void tabCompletesSubcommandsWordsAndOptions() {
        // Completions depend on permission. The player joined with op sees rescan next to
        // register, and the setting names. A prefix matches regardless of case, so B completes to
        // boost-delay and boost-speed. A plain player gets an empty list after set.
        assertPrinted(server.run("join Alice", "join Op op", "tab Alice /minecarttravel ", "tab Op /minecarttravel r",
                        "tab Alice /minecarttravel boost o", "tab Alice /minecarttravel register ", "tab Op /minecarttravel set B",
                        "tab Alice /minecarttravel set "),
                "completions: normal, fast, boost, fasttravel, status, register, settings\n",
                "completions: register, rescan\n", "completions: on, off\n", "completions: cancel\n",
                "completions: boost-delay, boost-speed\n", "completions: \n");
    }

    @Test
    void boostRaisesTheSpeedOnAClearLineOnly() {
        // Builds the line without registering it, so this test boosts with no route.
        server.run(StandIn.LINE);
        server.run(SHORT_DELAYS);
        // At 0.4 blocks a tick (8 blocks/second, above the 6 minimum), the ride qualifies after 10
        // ticks. From then on it runs at 2 blocks a tick (40 blocks/second) and reaches x 11 after
        // 14 ticks.
        assertPrinted(server.run("cart Alice 1 64 0", "push Alice 0.4 0 0", "tick 14", "where Alice"),
                "[Alice] Minecart speed boost active!", "Alice at 11 64 0 moving 2 0 0");
        server.run("as Alice /minecarttravel normal");
        // In normal mode the cart keeps 0.4 blocks a tick and only reaches x 7 in the same 14
        // ticks.
        String normal = server.run("cart Alice 1 64 0", "push Alice 0.4 0 0", "tick 14", "where Alice");
        assertFalse(normal.contains("boost active"), normal);
        assertPrinted(normal, "Alice at 7 64 0 moving 0.4 0 0");
        // A second player's cart parked at x 12 sits on the line ahead, and the boost must not
        // start toward it.
        server.run("as Alice /minecarttravel fast", "join Bob", "cart Bob 12 64 0");
        String blocked = server.run("cart Alice 1 64 0", "push Alice 0.4 0 0", "tick 14", "where Alice");
        assertFalse(blocked.contains("boost active"), blocked);
    }

    @Test
    void fastTravelSetsTheCartDownAtTheFarEnd() {
        server.registerLine();
        server.run(SHORT_DELAYS);
        // From x 40 the cart heads west; after the 20-tick fast-travel delay it is set down,
        // stopped, at x 1 beside the lodestone at x 0. tickUntil gives up after 40 ticks, so a
        // failing test cannot loop forever.
        assertPrinted(server.run("push Alice -0.4 0 0") + server.tickUntil("Fast travel complete!", 40) + server.run("where Alice"),
                "[Alice] Preparing fast-travel arrival...", "[Alice] Fast travel complete! Your cart has arrived at the lodestone.",
                "Alice at 1 64 0 moving 0 0 0");
    }

    @Test
    void fastTravelHintsOnceOnALineThatIsNotRegistered() {
        server.run(StandIn.LINE);
        server.run(SHORT_DELAYS);
        // 30 ticks cover the 20-tick fast-travel delay with room to spare; the hint must appear
        // exactly once, not once per tick.
        String hint = server.run("cart Alice 1 64 0", "push Alice 0.4 0 0", "tick 30");
        // Splitting on the hint yields one more piece than there are occurrences.
        assertEquals(1, hint.split("This rail line is not registered for fast travel").length - 1, hint);
    }

    @Test
    void fastTravelIsCancelledWhenTurnedOffOrTheArrivalIsUnsafe() {
        server.registerLine();
        server.run(SHORT_DELAYS);
        server.run("push Alice -0.4 0 0");
        // Waits until the arrival is being prepared, so the next command interrupts a fast travel
        // that is under way.
        server.tickUntil("Preparing fast-travel arrival", 40);
        // Cancelling leaves the boost in place, so the cart still runs at -2 blocks a tick; the
        // zero push then stops it before the next ride.
        assertPrinted(server.run("as Alice /minecarttravel fasttravel off", "tick", "tick 2", "where Alice", "push Alice 0 0 0"),
                "[Alice] Fast travel cancelled because you turned it off.", "moving -2 0 0");
        // Stone above the arrival rail at x 1 blocks its headroom, so the second trip is cancelled
        // as unsafe.
        server.run("as Alice /minecarttravel fasttravel on", "block 1 65 0 STONE", "cart Alice 40 64 0", "push Alice -0.4 0 0");
        assertPrinted(server.tickUntil("Fast travel cancelled", 40), "[Alice] Fast travel cancelled: the route or arrival area is no longer safe.");
    }

    @Test
    void verificationUnregistersARouteWhoseRailOrLodestoneChanged() {
        server.registerLine();
        // Replacing the far lodestone is caught on the next tick, and the route is unregistered
        // with that reason.
        assertPrinted(server.run("block 41 64 0 STONE", "tick"), "[INFO] [MinecartTravel] Unregistered fast-travel route between "
                + "lodestones at 0 64 0 and 41 64 0: lodestone at 41 64 0 was removed.");
        // Puts the lodestone back and registers again with the same 98-tick ride from x 1 to x 40.
        server.run("block 41 64 0 LODESTONE", "cart Alice 1 64 0", "as Alice /minecarttravel register", "push Alice 0.4 0 0", "tick 98");
        // Turning one rail of the line north-south is also caught and reported.
        assertPrinted(server.run("block 20 64 0 RAIL NORTH_SOUTH", "tick"), ": rail at 20 64 0 changed.");
    }

    @Test
    void routesAreSavedAndReadBackAndAMalformedFileDisables() throws IOException {
        server.registerLine();
        server.restart();
        // routes.txt starts with its version header, followed by a route record line.
        assertTrue(Files.readString(server.data("routes.txt")).startsWith("minecarttravel-routes-1\nR "));
        assertPrinted(server.run("/minecarttravel"), "Registered fast-travel routes: 1.");
        // Loading chunk 0 0 queues the route's blocks there for checking; the next tick reports a
        // changed rail and unregisters the route.
        assertPrinted(server.run("load 0 0", "tick"), "Unregistered fast-travel route", "rail at ");
        // A route record with a bad body makes loading fail, and the plugin disables itself as it
        // does for a bad config.
        assertPrinted(server.restart("routes.txt", old -> "minecarttravel-routes-1\nR broken\n"), "[SEVERE] [MinecartTravel] MinecartTravel could not load its configuration or routes; "
                + "disabling.: Invalid route record near line 2");
    }

    @Test
    void helpShowsTheGuideWithTheAdminBlockForAdminsOnly() {
        // The console sees the admin block, with its rescan line, and the guide link.
        String console = server.run("/help MinecartTravel");
        assertPrinted(console, "MinecartTravel: faster minecarts", "/minecarttravel rescan - recheck",
                "Full guide: https://code.example/minecraft-plugins/tree/main/minecarttravel");
        // No raw & colour codes may reach the plain console text.
        assertFalse(console.contains("&"), console);
        String player = server.run("join Alice", "as Alice /help minecarttravel");
        // A plain player's help leaves out the admin lines and the guide link.
        assertFalse(player.contains("rescan") || player.contains("Full guide"), player);
        // The link labels arrive instead on the next tick, as a separate line.
        assertPrinted(server.run("tick"), "[Alice] MinecartTravel: [Full guide on GitHub] [Report an issue]");
        // A player joined with op does see the admin rescan line.
        assertPrinted(server.run("join Op op", "as Op /help MinecartTravel"), "[Op] /minecarttravel rescan - recheck");
    }

    @Test
    void enteringLeavingTeleportingDestroyingOrUnloadingAMinecartEndsItsRideAndRestoresItsSpeed() {
        server.run(StandIn.LINE);
        server.run(SHORT_DELAYS);
        // Extends the stone and rails to x 120 so that a boosted cart, moving 2 blocks a tick,
        // does not run off the end during these checks.
        server.run("fill 41 63 0 120 63 0 STONE", "fill 41 64 0 120 64 0 RAIL EAST_WEST", "join Bob", "cart Alice 1 64 0", "push Alice 0.4 0 0");
        // Keeps the cart entity itself, so its max speed and velocity can still be read after the
        // player leaves it.
        Minecart cart = (Minecart) server.server.getPlayerExact("Alice").getVehicle();
        assertBoostEndsWith(cart, "tp Alice 1 64 0");
        assertBoostEndsWith(cart, "board Bob Alice");
        // Breaking the cart ends its ride; a new cart at x 30 is then pushed for the next check.
        assertBoostEndsWith(cart, "break Alice", "cart Alice 30 64 0", "push Alice 0.4 0 0");
        // After the break the player rides a different cart, so the cart must be fetched again.
        assertBoostEndsWith(cart = (Minecart) server.server.getPlayerExact("Alice").getVehicle(), "leave Alice", "quit Alice");
        // 0.4 squared is 0.16, so a cart left moving must fall back to 0.4 blocks a tick rather
        // than keep 2.
        assertEquals(0.16, cart.getVelocity().lengthSquared(), 1e-9, "the velocity is brought back to 0.4 too");
        // Unloading chunk 3 0, which holds x 48 to 63, also ends the ride.
        assertBoostEndsWith(cart, "unload 3 0");
    }

    /** After 14 ticks the cart runs boosted; after the lines at its normal 0.4 blocks a tick again. */
    private void assertBoostEndsWith(Minecart cart, String... lines) {
        // 14 ticks pass the 10-tick boost delay, so the max speed reads 2.0 blocks a tick (40
        // blocks/second).
        server.run("tick 14");
        assertEquals(2.0, cart.getMaxSpeed(), 1e-9);
        server.run(lines);
        // 0.4 blocks a tick is the vanilla minecart max speed, which the ride must restore.
        assertEquals(0.4, cart.getMaxSpeed(), 1e-9);
    }
}
