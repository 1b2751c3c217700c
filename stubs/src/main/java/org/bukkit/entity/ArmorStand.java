// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    public ArmorStand(Location location) { super(EntityType.ARMOR_STAND, location); }

    // Looks and collisions only matter to a renderer, which the stand-in has not.
    public void setInvisible(boolean invisible) {}
    public void setMarker(boolean marker) {}
    public void setSmall(boolean small) {}
    public void setCollidable(boolean collidable) {}
}
