// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
