// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
