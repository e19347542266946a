// Stand-in for a Minecraft server: loads plug-ins from plugins/, plays clients and ticks from console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface; here it is a class that also runs the console, the clients and
 * the ticks.
 */
public class Server {
    final PrintStream out;
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, JavaPlugin> executors = new HashMap<>();
    private final Map<Long, List<Runnable>> tasks = new HashMap<>();
    private final Location spawn = new Location(0, 64, 0, 0, 0);
    private long tick;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    @SuppressWarnings("unchecked")
    public void loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        for (String name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(name.toLowerCase(), new Command(name));
            executors.put(name.toLowerCase(), plugin);
        }
        plugin.enable(this, new File(folder, "plugins/" + description.get("name")));
    }

    public void run(BufferedReader console) throws Exception {
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                dispatch(Bukkit.getConsoleSender(), line.trim());
            } catch (Exception e) {
                out.println("Error in '" + line + "': " + e);
            }
        }
    }

    private void dispatch(CommandSender sender, String line) throws Exception {
        String[] words = line.split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "" -> { }
            case "ping" -> pluginManager.callEvent(new ServerListPingEvent(InetAddress.getByName(args[0])));
            case "login", "bot" -> login(args[0], InetAddress.getByName(args[1]), words[0].equals("login"));
            case "as" -> dispatch(Objects.requireNonNull(getPlayer(args[0]), args[0] + " is not online"), line.split("\\s+", 3)[2]);
            case "tick" -> tick(Long.parseLong(args[0]));
            default -> {
                Command command = commands.get(words[0].toLowerCase());
                if (command == null) {
                    out.println("Unknown command: " + words[0]);
                } else {
                    executors.get(words[0].toLowerCase()).onCommand(sender, command, words[0], args);
                }
            }
        }
    }

    private void login(String name, InetAddress address, boolean followsVelocity) throws Exception {
        UUID offlineId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, offlineId);
        // Handlers run here on the calling thread, unlike Bukkit, which fires this event on a
        // separate login thread.
        pluginManager.callEvent(event);
        if (event.getLoginResult() != null) {
            out.println(name + " refused: " + event.getKickMessage());
            return;
        }
        Player player = new Player(name, new InetSocketAddress(address, 0), spawn.clone(), followsVelocity, players);
        // A second login under an online name adds another Player here, whereas a real server
        // disconnects the older one.
        players.add(player);
        out.println(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void tick(long count) {
        for (long i = 0; i < count; i++) {
            tick++;
            players.forEach(Player::move);
            List<Runnable> due = tasks.remove(tick);
            if (due != null) {
                due.forEach(Runnable::run);
            }
        }
    }

    public void runTaskLater(Runnable task, long delay) {
        tasks.computeIfAbsent(tick + Math.max(1, delay), key -> new ArrayList<>()).add(task);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    /**
     * Only a whole name matches, ignoring case; Bukkit's getPlayer(String) also accepts a unique
     * name prefix.
     */
    public Player getPlayer(String name) {
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }
}
