/*
 * Tests TravelSettings against the shipped config.yml. read validates each key and builds the
 * settings record. adjust converts a value given to players, checks it against the other settings,
 * writes it into the config and returns new settings. Each refusal is matched by the start of its
 * message.
 */
package io.github.quadetec.minecarttravel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class TravelSettingsTest {
    /** The shipped config.yml with the given keys set over it. */
    private static FileConfiguration config(Object... pairs) throws IOException {
        FileConfiguration config = new FileConfiguration();
        config.setValues(FileConfiguration.parse(Files.readString(Path.of("src/main/resources/config.yml"))));
        for (int i = 0; i < pairs.length; i += 2) config.set((String) pairs[i], pairs[i + 1]);
        return config;
    }

    @Test
    void readRefusesValuesOutsideTheirRules() throws IOException {
        // 100 is one below the floor of 101, 2.5 is not whole, 3_000_000_000 does not fit in an
        // int, and 3 and 5.0 fall below their floors. The string "6" is refused although it is
        // numeric, and NaN and null also fail.
        Object[][] refused = {
                {"fast-travel-after-ticks", 100, "fast-travel-after-ticks must be an integer between 101 and 144000"},
                {"boost-after-ticks", 2.5, "boost-after-ticks must be an integer"},
                {"max-route-rails", 3_000_000_000L, "max-route-rails must be an integer"},
                {"safety-lookahead-blocks", 3, "safety-lookahead-blocks must be an integer between 4 and 64"},
                {"boost-blocks-per-second", 5.0, "boost-blocks-per-second must be between 6.0 and 120.0"},
                {"minimum-blocks-per-second", "6", "minimum-blocks-per-second must be between 0.1 and 8.0"},
                {"minimum-blocks-per-second", Double.NaN, "minimum-blocks-per-second must be between"},
                {"save-interval-ticks", null, "save-interval-ticks must be an integer between 20 and 72000"}};
        for (Object[] value : refused) {
            FileConfiguration config = config(value[0], value[1]);
            String message = assertThrows(IllegalArgumentException.class, () -> TravelSettings.read(config)).getMessage();
            assertTrue(message.startsWith((String) value[2]), message);
        }
        // The shipped defaults: 100 and 300 ticks, 6 and 40 blocks/second, then the remaining
        // limits in record order.
        assertEquals(new TravelSettings(100, 300, 6, 40, 8, 100000, 64, 256, 256, 1200), TravelSettings.read(config()));
    }

    @Test
    void adjustRefusesWithReasonsAndLeavesTheConfigAsItWas() throws IOException {
        FileConfiguration config = config();
        TravelSettings settings = TravelSettings.read(config);
        // Delays are given in seconds and speeds in blocks/second; each one is checked against the
        // current value of the other delay or speed.
        Object[][] refused = {
                {TravelSettings.Option.BOOST_DELAY, "15", "boost-delay must be shorter than fast-travel-delay (15 seconds)."},
                {TravelSettings.Option.FAST_TRAVEL_DELAY, "5", "fast-travel-delay must be longer than boost-delay (5 seconds)."},
                {TravelSettings.Option.BOOST_DELAY, "0.01", "Delays must be between 0.05 and 3600 seconds."},
                {TravelSettings.Option.FAST_TRAVEL_DELAY, "Infinity", "'Infinity' is not a number."},
                {TravelSettings.Option.MIN_SPEED, "8.5", "min-speed must be between 0.1 and 8 blocks/second"},
                {TravelSettings.Option.BOOST_SPEED, "5", "boost-speed must be between min-speed (6) and 120 blocks/second."},
                {TravelSettings.Option.BOOST_SPEED, "fast", "'fast' is not a number."}};
        for (Object[] value : refused) {
            TravelSettings.Option option = (TravelSettings.Option) value[0];
            String message = assertThrows(IllegalArgumentException.class, () -> settings.adjust(config, option, (String) value[1])).getMessage();
            assertTrue(message.startsWith((String) value[2]), message);
            // After a refused adjust, the config still reads back as before.
            assertEquals(settings, TravelSettings.read(config));
        }
        // With both speeds at 7, a min-speed of 7.5 is inside 0.1 to 8 but above boost-speed.
        FileConfiguration lowSpeed = config("boost-blocks-per-second", 7.0, "minimum-blocks-per-second", 7.0);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TravelSettings.read(lowSpeed)
                .adjust(lowSpeed, TravelSettings.Option.MIN_SPEED, "7.5")).getMessage().startsWith("min-speed cannot be above boost-speed (7 blocks/second)."));
        // 1.03 seconds is 20.6 ticks, which is stored rounded to 21.
        assertEquals(21, settings.adjust(config, TravelSettings.Option.BOOST_DELAY, "1.03").boostTicks());
        // adjust writes the tick count back under its config key.
        assertEquals(21, config.get("boost-after-ticks"));
    }

    @Test
    void raisingBoostSpeedRaisesTheStoredLookaheadToItsFloor() throws IOException {
        FileConfiguration config = config("safety-lookahead-blocks", 4);
        // At 120 blocks/second the stored lookahead of 4 is raised to 8.
        TravelSettings faster = TravelSettings.read(config).adjust(config, TravelSettings.Option.BOOST_SPEED, "120");
        assertEquals(8, faster.lookahead());
        assertEquals(8, config.get("safety-lookahead-blocks"));
        // Lowering the speed back to 40 keeps 8; the floor only ever raises the lookahead.
        assertEquals(8, faster.adjust(config, TravelSettings.Option.BOOST_SPEED, "40").lookahead());
        // describe prints a whole number without decimals and adds the unit.
        assertEquals("120 blocks/second", faster.describe(TravelSettings.Option.BOOST_SPEED));
    }
}
