// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.event;

/** Base of every event; the cancelled flag is what Cancellable events expose. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
