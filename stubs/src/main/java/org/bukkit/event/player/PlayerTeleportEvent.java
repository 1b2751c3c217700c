// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Fired by Player.teleport; another plug-in that cancels it keeps the player where they are. */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    public PlayerTeleportEvent(Player player) { super(player); }
}
