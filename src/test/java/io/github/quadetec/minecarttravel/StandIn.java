package io.github.quadetec.minecarttravel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.bukkit.Server;

import standin.Console;

/** The built plugin jar in the stand-in server, driven by console lines; collects what it prints. */
final class StandIn implements AutoCloseable {
    /** A flat line of 40 rails on stone between lodestones at x 0 and 41, and a player. */
    static final String[] LINE = {"fill 0 63 0 41 63 0 STONE", "block 0 64 0 LODESTONE", "block 41 64 0 LODESTONE",
            "fill 1 64 0 40 64 0 RAIL EAST_WEST", "join Alice"};

    final Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;
    private Console console;
    private int read;

    StandIn(Path folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of("target/MinecartTravel.jar"), folder.resolve("plugins/MinecartTravel.jar"));
        start();
    }

    private void start() {
        server = new Server(folder, new PrintStream(out, true, UTF_8));
        server.loadPlugins();
        console = new Console(server);
    }

    /** Runs the lines; returns all that was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) console.run(line);
        String all = out.toString(UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** Stops and starts the server on the same folder; returns what both printed. */
    String restart() throws IOException { return restart(null, null); }

    /** The same, editing the data folder's file of that name while the server is stopped. */
    String restart(String name, UnaryOperator<String> edit) throws IOException {
        server.shutdown();
        if (name != null) Files.writeString(data(name), edit.apply(Files.exists(data(name)) ? Files.readString(data(name)) : ""));
        start();
        return run();
    }

    /** Builds LINE and registers it by riding from x 1 to x 40, where the cart stops. */
    String registerLine() {
        return run(LINE) + run("cart Alice 1 64 0", "as Alice /minecarttravel register", "push Alice 0.4 0 0", "tick 98",
                "push Alice 0 0 0");
    }

    /** Runs single ticks until the text is printed, at most limit; returns what was printed. */
    String tickUntil(String text, int limit) {
        StringBuilder printed = new StringBuilder();
        for (int i = 0; i < limit && !printed.toString().contains(text); i++) printed.append(run("tick"));
        return printed.toString();
    }

    Path data(String name) { return folder.resolve("plugins/MinecartTravel").resolve(name); }

    static void assertPrinted(String output, String... expected) {
        for (String text : expected) assertTrue(output.contains(text), "missing: " + text + "\nin:\n" + output);
    }

    @Override
    public void close() { server.shutdown(); }
}
