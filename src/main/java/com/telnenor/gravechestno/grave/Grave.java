/*
 * Holds one death record: owner, creation time, death and grave locations, cause and killer
 * details, stored items and XP, and the ids of its hologram entities. Owner, owner name, id and
 * creation time are fixed by the constructor. The other fields are set afterwards through
 * same-named setter overloads, and the locations, cause, killer fields and contents stay null
 * until set.
 */
package com.telnenor.gravechestno.grave;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Grave {

    private final UUID owner;
    private final String ownerName;
    private final String id;
    /**
     * Compared with System.currentTimeMillis in GravePlaceholders, so it is in milliseconds.
     */
    private final long createdAt;

    private Location deathLocation;
    private Location graveLocation;

    private String cause;             // enum name
    private String killerPlayer;      // name if PvP exact
    private UUID killerUuid;          // uuid if present
    private String killerEntityType;  // entity type name if mob
    private boolean killerForfeited = false;

    private int storedXp; // XP almacenado

    private ItemStack[] contents;

    // IDs de las entidades del holograma
    private List<String> hologramEntityUuids = new ArrayList<>();

    public Grave(UUID owner, String ownerName, String id, long createdAt) {
        this.owner = owner;
        this.ownerName = ownerName;
        this.id = id;
        this.createdAt = createdAt;
    }

    public UUID owner() { return owner; }
    public String ownerName() { return ownerName; }
    public String id() { return id; }
    public long createdAt() { return createdAt; }

    public Location deathLocation() { return deathLocation; }
    public void deathLocation(Location l) { this.deathLocation = l; }
    public Location graveLocation() { return graveLocation; }
    public void graveLocation(Location l) { this.graveLocation = l; }

    public String cause() { return cause; }
    public void cause(String cause) { this.cause = cause; }

    public String killerPlayer() { return killerPlayer; }
    public void killerPlayer(String name) { this.killerPlayer = name; }

    public UUID killerUuid() { return killerUuid; }
    public void killerUuid(UUID uuid) { this.killerUuid = uuid; }

    public String killerEntityType() { return killerEntityType; }
    public void killerEntityType(String type) { this.killerEntityType = type; }

    public boolean killerForfeited() { return killerForfeited; }
    public void killerForfeited(boolean v) { this.killerForfeited = v; }

    public ItemStack[] contents() { return contents; }
    /**
     * The array is kept as given, with no copy.
     */
    public void contents(ItemStack[] contents) { this.contents = contents; }

    public int storedXp() { return storedXp; }
    /**
     * Negative input is clamped, e.g. storedXp(-5) stores 0, so the value never drops below zero.
     */
    public void storedXp(int xp) { this.storedXp = Math.max(0, xp); }

    /**
     * Returns the live list, so callers that add or remove ids change this grave; the setter also
     * keeps the list it is given.
     */
    public List<String> hologramEntityUuids() { return hologramEntityUuids; }
    public void hologramEntityUuids(List<String> ids) { this.hologramEntityUuids = ids; }

}
