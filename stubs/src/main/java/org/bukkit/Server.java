// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The plain server: one world, players, plug-ins loaded through plugin.yml, commands, permission
 * defaults and a tick scheduler.
 */
public class Server {
    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<JavaPlugin, ClassLoader> loaded = new LinkedHashMap<>();
    private final List<String> consoleMessages = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) {
            consoleMessages.add(ChatColor.stripColor(message));
            System.out.println("[console] " + ChatColor.stripColor(message));
        }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        worlds.add(new World("world"));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public List<World> getWorlds() { return worlds; }
    public CommandSender getConsoleSender() { return console; }
    public List<String> consoleMessages() { return consoleMessages; }
    /**
     * Finds commands by name only; unlike Bukkit, aliases listed in plugin.yml are never
     * registered.
     */
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    public String permissionDefault(String node) { return permissionDefaults.get(node); }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayerExact(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }

    /** A player who joined before, online or not, else a new offline one. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p : new Player(name);
    }

    public Entity getEntity(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public Player join(String name) {
        Player p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(name));
        p.setOnline(true);
        p.teleport(worlds.get(0).getSpawnLocation());
        return p;
    }

    public void quit(Player p) {
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            desc = new Yaml().load(in);
        }
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(name, String.valueOf(desc.get("version")), new File(folder, "plugins/" + name), loader);
        ((Map<String, Object>) desc.getOrDefault("commands", Map.of())).keySet()
                .forEach(c -> commands.put(c.toLowerCase(Locale.ROOT), new PluginCommand(c, plugin)));
        ((Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of()))
                .forEach((node, p) -> permissionDefaults.put(node, String.valueOf(p.get("default"))));
        loaded.put(plugin, loader);
        pluginManager.addPlugin(plugin);
        Logger log = plugin.getLogger();
        log.info("Enabling " + name + " v" + desc.get("version"));
        try {
            plugin.onEnable();
            log.info("Enabled " + name);
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error while enabling " + name, t);
            disable(plugin);
        }
        return plugin;
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.removePlugin(plugin);
        commands.values().removeIf(c -> c.getPlugin() == plugin);
        loaded.remove(plugin);
        plugin.getLogger().info("Disabled " + plugin.getName());
    }

    /** Disables every plug-in and loads it again from the same class loader; the world stays. */
    public void restart() throws Exception {
        List<ClassLoader> loaders = new ArrayList<>(loaded.values());
        shutdown();
        for (ClassLoader loader : loaders) loadPlugin(loader);
    }

    /**
     * Only disables plug-ins, unlike Bukkit's shutdown, which stops the server; worlds, players
     * and blocks remain for restart.
     */
    public void shutdown() {
        new ArrayList<>(loaded.keySet()).forEach(this::disable);
    }

    /**
     * Unlike Bukkit, the command's permission is never tested, and a false result sends no usage
     * text.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand cmd = getPluginCommand(parts[0]);
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = getPluginCommand(parts[0]);
        if (cmd == null || cmd.getTabCompleter() == null || parts.length < 2) return List.of();
        return cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
