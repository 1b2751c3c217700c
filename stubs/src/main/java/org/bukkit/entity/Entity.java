// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean dead;

    public Entity(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }

    protected Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location;
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public World getWorld() { return location == null ? null : location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    /** Gone from the world at once; the world drops dead entities from its list. */
    public void remove() { dead = true; }
    public boolean isDead() { return dead; }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    // Nothing moves, renders or takes damage in the stand-in world, so these flags have no effect.
    public void setGravity(boolean gravity) {}
    public void setInvulnerable(boolean invulnerable) {}
    public void setPersistent(boolean persistent) {}
}
