/*
 * Base for the plug-in tests: before each test it builds a Console over a per-test temporary
 * folder and loads the plug-in from plugin.yml on the test class loader, and after each test it
 * shuts the server down. Helpers reach the plug-in by name, run console lines in order, save
 * config changes and look up worlds, players, graves and entities.
 */
package com.telnenor.gravechestno;

import com.telnenor.gravechestno.grave.Grave;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Loads the plug-in through plugin.yml into the stand-in server and drives it by console lines. */
abstract class ServerTest {

    @TempDir
    Path dir;
    Console console;
    Server server;

    @BeforeEach
    void start() throws Exception {
        startServer(true);
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    void startServer(boolean vault) throws Exception {
        console = new Console(dir.toFile(), vault, 0);
        server = console.server();
        server.loadPlugin(getClass().getClassLoader());
    }

    GraveChestNO plugin() { return (GraveChestNO) server.getPluginManager().getPlugin("GraveChestNO"); }

    File dataFile(String name) { return new File(plugin().getDataFolder(), name); }

    void run(String... lines) throws Exception {
        for (String line : lines) console.exec(line);
    }

    void config(String key, Object value) {
        plugin().getConfig().set(key, value);
        // Saving right after set makes the change reach the config file as well as memory.
        plugin().saveConfig();
    }

    void call(Event event) { server.getPluginManager().callEvent(event); }

    World world() { return server.getWorlds().get(0); }

    Player player(String name) { return server.getPlayerExact(name); }

    String last(String name) {
        List<String> told = player(name).messages();
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }

    /**
     * Needs the player online, since player() gives null otherwise; graves are looked up by that
     * player's UUID.
     */
    Grave grave(String name) { return plugin().graves().get(player(name).getUniqueId()); }

    long count(EntityType type) { return world().getEntities().stream().filter(e -> e.getType() == type).count(); }
}
