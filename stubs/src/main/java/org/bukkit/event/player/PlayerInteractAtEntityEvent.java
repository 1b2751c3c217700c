// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractAtEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity clicked;

    public PlayerInteractAtEntityEvent(Player who, Entity clickedEntity) {
        super(who);
        this.clicked = clickedEntity;
    }

    public Entity getRightClicked() { return clicked; }
}
