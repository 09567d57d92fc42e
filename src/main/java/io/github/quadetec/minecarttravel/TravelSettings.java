/*
 * Loads and checks the travel settings from a Bukkit FileConfiguration into an immutable record,
 * and lets four of them be changed by name while the server runs. read fetches each key through
 * integer or decimal, which throw IllegalArgumentException when a value is missing, not numeric or
 * out of range. Several bounds depend on values read earlier, so the keys are read in a fixed
 * order. adjust parses user input, checks it against the current record, writes it into the config
 * and then re-reads the whole config, putting the old entries back if that fails. describe and
 * seconds format values for display at 20 ticks per second.
 */
package io.github.quadetec.minecarttravel;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

record TravelSettings(int boostTicks, int fastTicks, double minimumSpeed, double boostSpeed,
                      int lookahead, int maxRails, int maxTurns, int verifyBudget, int recordBudget, int saveTicks) {
    /**
     * Links each user-facing command name to its config key and display unit; named matches the
     * command name ignoring case and lists every command name in its error message.
     */
    enum Option {
        BOOST_DELAY("boost-delay", "boost-after-ticks", "seconds"), FAST_TRAVEL_DELAY("fast-travel-delay", "fast-travel-after-ticks", "seconds"), MIN_SPEED("min-speed", "minimum-blocks-per-second", "blocks/second"), BOOST_SPEED("boost-speed", "boost-blocks-per-second", "blocks/second");

        final String command;
        final String key;
        final String unit;

        Option(String command, String key, String unit) {
            this.command = command;
            this.key = key;
            this.unit = unit;
        }

        static Option named(String name) {
            return Arrays.stream(values()).filter(option -> option.command.equalsIgnoreCase(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown setting '" + name + "'. Choose one of: "
                            + String.join(", ", Arrays.stream(values()).map(option -> option.command).toList()) + "."));
        }
    }

    /**
     * Bounds chain on earlier values: fast travel must start at least one tick after boost, boost
     * speed may not fall below minimum speed, and lookahead must cover minimumLookahead of the
     * boost speed.
     */
    static TravelSettings read(FileConfiguration config) {
        int boost = integer(config, "boost-after-ticks", 1, 72_000);
        int fast = integer(config, "fast-travel-after-ticks", boost + 1, 144_000);
        double minimum = decimal(config, "minimum-blocks-per-second", 0.1, 8.0);
        double speed = decimal(config, "boost-blocks-per-second", minimum, 120.0);
        int lookahead = integer(config, "safety-lookahead-blocks", minimumLookahead(speed), 64);
        return new TravelSettings(boost, fast, minimum, speed, lookahead,
                integer(config, "max-route-rails", 2, 1_000_000),
                integer(config, "max-route-turns", 0, 1_024),
                integer(config, "verify-blocks-per-tick", 16, 65_536),
                integer(config, "record-steps-per-tick", 64, 4_096),
                integer(config, "save-interval-ticks", 20, 72_000));
    }

    /**
     * Blocks covered in one tick at 20 ticks per second, rounded up, plus two; for example 120
     * blocks/second gives 6 + 2 = 8, and 8 blocks/second gives 1 + 2 = 3.
     */
    static int minimumLookahead(double boostSpeed) {
        return (int) Math.ceil(boostSpeed / 20.0) + 2;
    }

    String describe(Option option) {
        String value = switch (option) {
            case BOOST_DELAY -> seconds(boostTicks);
            case FAST_TRAVEL_DELAY -> seconds(fastTicks);
            case MIN_SPEED -> number(minimumSpeed);
            case BOOST_SPEED -> number(boostSpeed);
        };
        return value + " " + option.unit;
    }

    TravelSettings adjust(FileConfiguration config, Option option, String raw) {
        double value;
        try {
            value = Double.parseDouble(raw);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("'" + raw + "' is not a number.");
        }
        // parseDouble accepts "NaN" and "Infinity", and NaN fails every range comparison below, so
        // non-finite input is rejected here.
        if (!Double.isFinite(value)) throw new IllegalArgumentException("'" + raw + "' is not a number.");

        Object stored = switch (option) {
            case BOOST_DELAY -> {
                int ticks = ticks(value, 3600);
                // Only the current fast delay is compared here; read then checks every
                // cross-setting bound again on the written values.
                if (ticks >= fastTicks) throw new IllegalArgumentException(
                        "boost-delay must be shorter than fast-travel-delay (" + seconds(fastTicks) + " seconds).");
                yield ticks;
            }
            case FAST_TRAVEL_DELAY -> {
                int ticks = ticks(value, 7200);
                if (ticks <= boostTicks) throw new IllegalArgumentException(
                        "fast-travel-delay must be longer than boost-delay (" + seconds(boostTicks) + " seconds).");
                yield ticks;
            }
            case MIN_SPEED -> {
                if (value < 0.1 || value > 8.0) throw new IllegalArgumentException(
                        "min-speed must be between 0.1 and 8 blocks/second (8 is the vanilla minecart top speed).");
                if (value > boostSpeed) throw new IllegalArgumentException(
                        "min-speed cannot be above boost-speed (" + number(boostSpeed) + " blocks/second).");
                yield value;
            }
            case BOOST_SPEED -> {
                if (value < minimumSpeed || value > 120.0) throw new IllegalArgumentException(
                        "boost-speed must be between min-speed (" + number(minimumSpeed) + ") and 120 blocks/second.");
                yield value;
            }
        };

        // Both old entries are kept before anything is written so the catch below can put the
        // config back as it was when read rejects the result.
        Object old = config.get(option.key);
        Object oldLookahead = config.get("safety-lookahead-blocks");
        config.set(option.key, stored);
        // A faster boost may need a longer lookahead: with lookahead 5 and a new speed of 120, the
        // lookahead is raised to 8 so read does not reject it.
        if (option == Option.BOOST_SPEED && lookahead < minimumLookahead(value))
            config.set("safety-lookahead-blocks", minimumLookahead(value));
        try {
            return read(config);
        } catch (IllegalArgumentException exception) {
            config.set(option.key, old);
            config.set("safety-lookahead-blocks", oldLookahead);
            throw exception;
        }
    }

    private static int ticks(double seconds, int maxSeconds) {
        if (seconds < 0.05 || seconds > maxSeconds)
            throw new IllegalArgumentException("Delays must be between 0.05 and " + maxSeconds + " seconds.");
        // Rounds to whole ticks: 0.05 seconds gives 1 tick and 1.23 seconds gives 24.6, stored as
        // 25.
        return (int) Math.round(seconds * 20.0);
    }

    static String seconds(int ticks) {
        return number(ticks / 20.0);
    }

    private static String number(double value) {
        // Whole values print with no decimal point; others use two decimals with trailing zeros
        // trimmed, so 1.5 prints "1.5" and 0.05 prints "0.05".
        return value == Math.rint(value) ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
    }

    private static int integer(FileConfiguration config, String key, int min, int max) {
        Object raw = config.get(key);
        // Comparing doubleValue with intValue rejects fractions such as 2.5 and values beyond the
        // int range, where intValue no longer matches.
        if (raw instanceof Number number && number.doubleValue() == number.intValue()
                && number.intValue() >= min && number.intValue() <= max) return number.intValue();
        throw new IllegalArgumentException(key + " must be an integer between " + min + " and " + max);
    }

    private static double decimal(FileConfiguration config, String key, double min, double max) {
        Object raw = config.get(key);
        if (raw instanceof Number number && Double.isFinite(number.doubleValue())
                && !(number.doubleValue() < min) && !(number.doubleValue() > max)) return number.doubleValue();
        throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
    }
}
