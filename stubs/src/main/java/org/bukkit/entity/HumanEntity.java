// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.entity;

public interface HumanEntity {
    void closeInventory();
}
