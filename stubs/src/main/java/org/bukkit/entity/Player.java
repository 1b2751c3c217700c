// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements HumanEntity, OfflinePlayer, CommandSender, ProjectileSource {
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private boolean online;
    private boolean op;
    private boolean sneaking;
    private int level;
    private float exp;
    private int totalExperience;
    private EntityDamageEvent lastDamageCause;
    private Player killer;
    private InventoryView openView;

    /** Offline-mode id, derived from the name. */
    public Player(String name) {
        // The player starts with no location, so getLocation and getWorld give null until a
        // teleport, unlike a Bukkit player, who is always in a world.
        super(EntityType.PLAYER, null, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    /** A node set on the player wins; else the plugin.yml default; an unknown node is for ops. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        return switch (String.valueOf(Bukkit.getServer().permissionDefault(node)).toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        // The text is kept for messages() and printed to standard output, whereas Bukkit sends it
        // to the player's client.
        messages.add(plain);
        System.out.println("[" + name + "] " + plain);
    }

    /** Every message this player was told, colour codes stripped. */
    public List<String> messages() { return messages; }

    /** Moves the player unless PlayerTeleportEvent is cancelled, and loads the chunks within two of it. */
    @Override
    public boolean teleport(Location to) {
        // This event carries neither origin nor destination, so a listener cannot read or change
        // where the player goes, as it can in Bukkit.
        PlayerTeleportEvent event = new PlayerTeleportEvent(this);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        super.teleport(to);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) to.getWorld().getChunkAt((to.getBlockX() >> 4) + dx, (to.getBlockZ() >> 4) + dz);
        }
        return true;
    }

    public PlayerInventory getInventory() { return inventory; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int total) { totalExperience = total; }

    /** Adds points to the bar, levelling up each time it fills. */
    public void giveExp(int amount) {
        totalExperience += amount;
        int points = Math.round(exp * pointsToNextLevel()) + amount;
        while (points >= pointsToNextLevel()) {
            points -= pointsToNextLevel();
            level++;
        }
        exp = (float) points / pointsToNextLevel();
    }

    private int pointsToNextLevel() {
        return level <= 15 ? 2 * level + 7 : level <= 30 ? 5 * level - 38 : 9 * level - 158;
    }

    public InventoryView getOpenInventory() { return openView; }

    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired, so no listener can veto the opening as one can in
        // Bukkit.
        closeInventory();
        openView = new InventoryView(top);
        top.getViewers().add(this);
        System.out.println(name + " opens \"" + ChatColor.stripColor(openView.getTitle()) + "\"");
        return openView;
    }

    /** Fires InventoryCloseEvent while the player still counts among the viewers. */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.getTopInventory().getViewers().remove(this);
    }
}
