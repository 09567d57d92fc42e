// Stand-in for the Paper server: starts the server in FOLDER and runs its console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

import io.papermc.paper.entity.TeleportFlag;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rail;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.util.Vector;

/**
 * Builds Server directly from a folder and an output stream, unlike Bukkit, where Server is an
 * interface handed out by the running game, and feeds it each standard-input line until stop or
 * end of input.
 */
public final class Console {
    private final Server server;
    private final World world;

    public Console(Server server) {
        this.server = server;
        this.world = server.getWorlds().getFirst();
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(Path.of(args.length > 0 ? args[0] : "."), System.out);
        server.loadPlugins();
        Console console = new Console(server);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && console.run(line); line = input.readLine()) {
            System.out.flush();
        }
        server.shutdown();
    }

    /** Runs one console line; false at stop. */
    public boolean run(String line) {
        // Trailing spaces stay: tab completes an empty last word after one.
        String trimmed = line.stripLeading();
        if (trimmed.isBlank() || trimmed.startsWith("#")) return true;
        if (trimmed.strip().equals("stop")) return false;
        try {
            if (!command(trimmed)) server.print("Unknown console line: " + trimmed);
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            server.print("Cannot run '" + trimmed + "': " + exception.getMessage());
        }
        return true;
    }

    private boolean command(String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return true;
        }
        String[] words = line.split(" +");
        switch (words[0]) {
            case "as" -> server.dispatchCommand(player(words[1]), slashed(line));
            case "tab" -> server.print("completions: " + String.join(", ", server.tabComplete(player(words[1]), slashed(line))));
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(player(words[1]));
            case "block" -> fill(words, 1, 1, 4);
            case "fill" -> fill(words, 1, 4, 7);
            case "cart" -> {
                Player player = player(words[1]);
                leave(player);
                // RideableMinecart is built here with a constructor, while in Bukkit it is an
                // interface and carts are spawned through the world.
                Minecart cart = new RideableMinecart(bottomCentre(words));
                world.addEntity(cart);
                cart.addPassenger(player);
            }
            case "push" -> cart(words[1]).setVelocity(new Vector(number(words[2]), number(words[3]), number(words[4])));
            case "leave" -> leave(player(words[1]));
            case "tp" -> cart(words[1]).teleport(bottomCentre(words), PlayerTeleportEvent.TeleportCause.PLUGIN,
                    TeleportFlag.EntityState.RETAIN_PASSENGERS);
            case "break" -> {
                Minecart cart = cart(words[1]);
                // callEvent returns a boolean here, read as not cancelled; Bukkit's
                // PluginManager.callEvent returns nothing and callers check isCancelled.
                if (server.getPluginManager().callEvent(new VehicleDestroyEvent(cart))) cart.remove();
            }
            case "board" -> {
                Player player = player(words[1]);
                Minecart cart = cart(words[2]);
                leave(player);
                cart.addPassenger(player);
            }
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) server.tick();
            }
            case "load" -> server.print("Chunk " + words[1] + " " + words[2]
                    + (world.loadChunk(Integer.parseInt(words[1]), Integer.parseInt(words[2])) ? " loaded" : " was already loaded"));
            case "unload" -> {
                // unloadChunk gives null on success or a reason here; Bukkit's returns a boolean.
                String refused = world.unloadChunk(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                server.print("Chunk " + words[1] + " " + words[2] + (refused == null ? " unloaded" : " not unloaded: " + refused));
            }
            case "where" -> {
                Player player = player(words[1]);
                Location at = player.getLocation();
                Entity vehicle = player.getVehicle();
                server.print(player.getName() + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ()
                        + (vehicle == null ? "" : " moving " + format(vehicle.getVelocity().getX()) + " "
                        + format(vehicle.getVelocity().getY()) + " " + format(vehicle.getVelocity().getZ())));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** block X Y Z MATERIAL [SHAPE] [powered] and fill X1 Y1 Z1 X2 Y2 Z2 MATERIAL [SHAPE] [powered]. */
    private void fill(String[] words, int from, int to, int material) {
        Material type = Material.valueOf(words[material].toUpperCase(Locale.ROOT));
        Rail.Shape shape = Rail.Shape.NORTH_SOUTH;
        boolean powered = false;
        for (int i = material + 1; i < words.length; i++) {
            if (words[i].equalsIgnoreCase("powered")) powered = true;
            else shape = Rail.Shape.valueOf(words[i].toUpperCase(Locale.ROOT));
        }
        BlockData data = type.createBlockData(shape, powered);
        int[] low = new int[3], high = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            int a = Integer.parseInt(words[from + axis]), b = Integer.parseInt(words[to + axis]);
            low[axis] = Math.min(a, b);
            high[axis] = Math.max(a, b);
        }
        for (int x = low[0]; x <= high[0]; x++)
            for (int y = low[1]; y <= high[1]; y++)
                for (int z = low[2]; z <= high[2]; z++) world.setBlock(x, y, z, data);
    }

    private void leave(Player player) {
        if (player.getVehicle() != null) player.getVehicle().removePassenger(player);
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Minecart cart(String name) {
        if (player(name).getVehicle() instanceof Minecart cart) return cart;
        throw new IllegalArgumentException(name + " is not in a minecart");
    }

    /** The command of an as or tab line, without its slash. */
    private static String slashed(String line) {
        String rest = line.split(" +", 3)[2];
        if (!rest.startsWith("/")) throw new IllegalArgumentException("a command starts with /");
        return rest.substring(1);
    }

    /** The bottom centre of the block whose X Y Z are words 2 to 4 (cart and tp lines). */
    private Location bottomCentre(String[] words) {
        return new Location(world, number(words[2]) + 0.5, number(words[3]), number(words[4]) + 0.5);
    }

    private static double number(String text) { return Double.parseDouble(text); }

    private static String format(double value) {
        String text = String.format(Locale.ROOT, "%.3f", value).replaceAll("\\.?0+$", "");
        return text.equals("-0") ? "0" : text;
    }
}
