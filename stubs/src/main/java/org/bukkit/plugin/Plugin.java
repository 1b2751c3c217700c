// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
