// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryPickupItemEvent extends Event implements Cancellable {
    private final Inventory inventory;

    public InventoryPickupItemEvent(Inventory inventory) { this.inventory = inventory; }

    public Inventory getInventory() { return inventory; }
}
