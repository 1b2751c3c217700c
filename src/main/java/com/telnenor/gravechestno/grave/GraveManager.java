package com.telnenor.gravechestno.grave;

import com.telnenor.gravechestno.GraveChestNO;
import com.telnenor.gravechestno.util.SafeLocationFinder;
import com.telnenor.gravechestno.util.SafeLocationFinder.SearchBudget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Holds every grave by owner and id, a cache of grave chest blocks, the open grave views and the
 * save file graves.yml. Everything runs on the server thread.
 */
public class GraveManager {

    /** Block reads one placement search may spend before it gives up. */
    private static final int SEARCH_BUDGET = 4000;

    private final GraveChestNO plugin;
    private final HologramManager holograms;
    private final File file;

    private final Map<UUID, Map<String, Grave>> graves = new HashMap<>();
    // "world/x/y/z" of a grave chest -> its grave
    private final Map<String, Grave> blockCache = new HashMap<>();
    // grave key "owner|id" -> the one view inventory shared by everyone looking into that grave
    private final Map<String, Inventory> views = new HashMap<>();

    private int expiryTaskId = -1;
    private int hologramTaskId = -1;
    private int saveTaskId = -1;

    public GraveManager(GraveChestNO plugin) {
        this.plugin = plugin;
        this.holograms = new HologramManager(plugin);
        this.file = new File(plugin.getDataFolder(), "graves.yml");
    }

    /**
     * Marks a view inventory as a grave's and carries the grave key.
     */
    private final class GraveHolder implements InventoryHolder {
        private final String key;

        GraveHolder(String key) { this.key = key; }

        @Override
        public Inventory getInventory() { return views.get(key); }
    }

    public HologramManager holograms() { return holograms; }

    /**
     * Returns null, leaving the normal drops, when there is nothing to keep or no place is found.
     * Contents are storage, then armor, then the offhand item, with empty slots as null.
     */
    public Grave createFromDeath(Player p, DamageCause cause, Location death, int storedXp, ItemStack[] storage,
                                 ItemStack[] armor, ItemStack offhand, String killer, UUID killerUuid,
                                 String killerEntityType) {
        List<ItemStack> all = new ArrayList<>(Arrays.asList(storage));
        all.addAll(Arrays.asList(armor));
        all.add(offhand);
        ItemStack[] contents = all.stream().map(i -> i == null || i.getType().isAir() ? null : i).toArray(ItemStack[]::new);
        if (isEmpty(contents) && storedXp <= 0) return null;

        Location place = findPlace(cause, death);
        if (place == null) return null;
        Block chest = place.getBlock();
        chest.setType(Material.CHEST);

        Grave g = new Grave(p.getUniqueId(), p.getName(), UUID.randomUUID().toString().substring(0, 8),
                System.currentTimeMillis());
        g.deathLocation(death.clone());
        g.graveLocation(chest.getLocation().add(0.5, 0.0, 0.5));
        g.cause(cause == null ? null : cause.name());
        g.killerPlayer(killer);
        g.killerUuid(killerUuid);
        g.killerEntityType(killerEntityType);
        g.storedXp(storedXp);
        g.contents(contents);
        track(g);
        holograms.spawnOrUpdate(g);
        markDirty();
        return g;
    }

    /**
     * Lava and fire deaths look for a spot beside the lava first. Void deaths fall back to the
     * surface. Otherwise the death block itself is used while it is free.
     */
    private Location findPlace(DamageCause cause, Location death) {
        if (cause == DamageCause.LAVA || cause == DamageCause.FIRE || cause == DamageCause.FIRE_TICK) {
            Location edge = SafeLocationFinder.findSafeNearLavaEdge(death, 6, 4, 3, new SearchBudget(SEARCH_BUDGET), true);
            if (edge != null) return edge;
        }
        if (cause == DamageCause.VOID || death.getY() <= death.getWorld().getMinHeight() + 1) {
            return SafeLocationFinder.findSafeNear(death, 4, 8, true, new SearchBudget(SEARCH_BUDGET), true);
        }
        Block block = death.getBlock();
        if (block.getType().isAir()) return block.getLocation();
        return SafeLocationFinder.findSafeNear(death, 8, 8, false, new SearchBudget(SEARCH_BUDGET), true);
    }

    private void track(Grave g) {
        graves.computeIfAbsent(g.owner(), k -> new LinkedHashMap<>()).put(g.id(), g);
        Location l = g.graveLocation();
        if (l != null && l.getWorld() != null) blockCache.put(blockKey(l), g);
    }

    /** The owner's newest grave, or null. Of graves made in the same millisecond, the later one. */
    public Grave get(UUID owner) {
        Map<String, Grave> owned = graves.get(owner);
        if (owned == null) return null;
        return owned.values().stream().reduce((a, b) -> b.createdAt() >= a.createdAt() ? b : a).orElse(null);
    }

    public Grave get(UUID owner, String id) {
        Map<String, Grave> owned = graves.get(owner);
        return owned == null ? null : owned.get(id);
    }

    public boolean hasGraves(UUID owner) { return graves.containsKey(owner); }

    public boolean isGraveChest(Block b) { return b != null && blockCache.containsKey(blockKey(b.getLocation())); }

    public UUID chestOwner(Block b) {
        Grave g = blockCache.get(blockKey(b.getLocation()));
        return g == null ? null : g.owner();
    }

    public String chestId(Block b) {
        Grave g = blockCache.get(blockKey(b.getLocation()));
        return g == null ? null : g.id();
    }

    public boolean hasCachedGraveBlocks() { return !blockCache.isEmpty(); }

    public void openGrave(Player p, UUID owner, String id) {
        Grave g = get(owner, id);
        if (g == null) return;
        String key = key(g);
        Inventory view = views.get(key);
        if (view == null) {
            view = Bukkit.createInventory(new GraveHolder(key), 54,
                    plugin.lang().msg("grave-inventory-title", GravePlaceholders.placeholders(plugin, g)));
            view.setContents(g.contents());
            views.put(key, view);
        }
        p.openInventory(view);
    }

    public String graveKeyFromInventory(Inventory inv) {
        return inv != null && inv.getHolder() instanceof GraveHolder holder ? holder.key : null;
    }

    /** A grave view, or the inventory of a grave chest block. */
    public boolean isGraveInventory(Inventory inv) {
        if (graveKeyFromInventory(inv) != null) return true;
        Location l = inv == null ? null : inv.getLocation();
        return l != null && l.getWorld() != null && blockCache.containsKey(blockKey(l));
    }

    /**
     * Copies the view back into the grave. The closing player still counts as a viewer, so the view
     * is dropped once nobody else has it open. A grave left with nothing in it is removed.
     */
    public void onInventoryClosed(String key) {
        Inventory view = views.get(key);
        Grave g = byKey(key);
        if (view == null || g == null) return;
        g.contents(view.getContents());
        if (view.getViewers().size() <= 1) views.remove(key);
        if (isEmpty(g.contents()) && g.storedXp() <= 0) {
            remove(g, false);
            return;
        }
        holograms.update(g);
        markDirty();
    }

    public int claimXp(Player p, UUID owner, String id) {
        Grave g = get(owner, id);
        if (g == null || g.storedXp() <= 0) return 0;
        int xp = g.storedXp();
        p.giveExp(xp);
        g.storedXp(0);
        holograms.update(g);
        markDirty();
        return xp;
    }

    /**
     * Moves the grave's items, or those of its open view, into the player's inventory and returns
     * how many items did not fit.
     */
    public int quickClaim(Player p, UUID owner, String id) {
        Grave g = get(owner, id);
        if (g == null) return 0;
        Inventory view = views.get(key(g));
        ItemStack[] items = view != null ? view.getContents() : g.contents();
        int left = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            items[i] = p.getInventory().addItem(items[i]).get(0);
            if (items[i] != null) left += items[i].getAmount();
        }
        g.contents(items);
        if (view != null) view.setContents(items);
        holograms.update(g);
        markDirty();
        return left;
    }

    public void removeAllGraves(UUID owner, boolean dropItems) {
        Map<String, Grave> owned = graves.get(owner);
        if (owned == null) return;
        for (Grave g : new ArrayList<>(owned.values())) remove(g, dropItems);
    }

    /** An admin broke the chest: the grave goes and its items drop. */
    public void removeGraveAtBlock(Block b) {
        Grave g = blockCache.get(blockKey(b.getLocation()));
        if (g != null) remove(g, true);
    }

    /**
     * The one path every removal takes. The grave leaves the maps first, so the close events fired
     * for its viewers find nothing to copy back.
     */
    private void remove(Grave g, boolean dropItems) {
        Map<String, Grave> owned = graves.get(g.owner());
        if (owned != null) {
            owned.remove(g.id());
            if (owned.isEmpty()) graves.remove(g.owner());
        }
        ItemStack[] items = g.contents();
        Inventory view = views.remove(key(g));
        if (view != null) {
            items = view.getContents();
            for (HumanEntity viewer : new ArrayList<>(view.getViewers())) viewer.closeInventory();
        }
        Location l = g.graveLocation();
        if (l != null && l.getWorld() != null) {
            blockCache.remove(blockKey(l));
            // A block that is no longer the chest belongs to someone else and stays.
            Block chest = l.getBlock();
            if (chest.getType() == Material.CHEST) chest.setType(Material.AIR);
            if (dropItems && items != null) {
                for (ItemStack item : items) {
                    if (item != null && !item.getType().isAir()) l.getWorld().dropItemNaturally(l, item);
                }
            }
        }
        holograms.remove(g);
        markDirty();
    }

    /**
     * Removes graves whose world is gone or whose chest is no longer there, without dropping
     * anything, then orphaned holograms. Returns {graves, holograms} removed.
     */
    public int[] cleanupInvalidGravesAndHolograms() {
        int removed = 0;
        for (Grave g : allGraves()) {
            Location l = g.graveLocation();
            if (l == null || l.getWorld() == null || l.getBlock().getType() != Material.CHEST) {
                remove(g, false);
                removed++;
            }
        }
        return new int[]{removed, holograms.cleanupOrphaned(allGraves())};
    }

    public void refreshLoadedHolograms() {
        for (Grave g : allGraves()) holograms.update(g);
    }

    public void onChunkLoaded(Chunk chunk) {
        holograms.cleanupOrphanedInChunk(chunk);
        for (Grave g : allGraves()) {
            Location l = g.graveLocation();
            if (l != null && chunk.getWorld().equals(l.getWorld())
                    && l.getBlockX() >> 4 == chunk.getX() && l.getBlockZ() >> 4 == chunk.getZ()) {
                holograms.update(g);
            }
        }
    }

    /** In KILLER mode a killer who left loses access to the graves crediting them. */
    public void forfeitKiller(UUID killer) {
        for (Grave g : allGraves()) {
            if (killer.equals(g.killerUuid()) && !g.killerForfeited()) {
                g.killerForfeited(true);
                markDirty();
            }
        }
    }

    /** Restarts the check that removes expired graves once a second, dropping their items. */
    public void startExpiryTask() {
        stopExpiryTask();
        int seconds = plugin.getConfig().getInt("grave_expire_seconds", 7200);
        if (seconds <= 0) return;
        expiryTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            long now = System.currentTimeMillis();
            for (Grave g : allGraves()) {
                if (now - g.createdAt() >= seconds * 1000L) remove(g, true);
            }
        }, 20L, 20L);
    }

    public void stopExpiryTask() { expiryTaskId = cancel(expiryTaskId); }

    public void stopHologramRestoreTask() { hologramTaskId = cancel(hologramTaskId); }

    /**
     * Reads graves.yml into the caches, then starts refreshing the holograms of loaded graves once a
     * second, which respawns missing ones and keeps {expires_in} current.
     */
    public void loadAll() {
        ConfigurationSection root = YamlConfiguration.loadConfiguration(file).getConfigurationSection("graves");
        if (root != null) {
            for (String owner : root.getKeys(false)) {
                ConfigurationSection owned = root.getConfigurationSection(owner);
                for (String id : owned.getKeys(false)) {
                    ConfigurationSection s = owned.getConfigurationSection(id);
                    Grave g = new Grave(UUID.fromString(owner), s.getString("owner_name"), id,
                            s.getLong("created_at", System.currentTimeMillis()));
                    g.deathLocation(readLocation(s.getConfigurationSection("death")));
                    g.graveLocation(readLocation(s.getConfigurationSection("grave")));
                    g.cause(s.getString("cause"));
                    g.killerPlayer(s.getString("killer_player"));
                    String killerUuid = s.getString("killer_uuid");
                    g.killerUuid(killerUuid == null ? null : UUID.fromString(killerUuid));
                    g.killerEntityType(s.getString("killer_entity"));
                    g.killerForfeited(s.getBoolean("killer_forfeited", false));
                    g.storedXp(s.getInt("xp", 0));
                    List<?> items = s.getList("items");
                    g.contents(items == null ? new ItemStack[0]
                            : items.stream().map(o -> o instanceof ItemStack i ? i : null).toArray(ItemStack[]::new));
                    g.hologramEntityUuids(new ArrayList<>(s.getStringList("holograms")));
                    track(g);
                }
            }
        }
        stopHologramRestoreTask();
        hologramTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::refreshLoadedHolograms, 20L, 20L);
    }

    /** Saves once, a second from now, however many changes come before then. */
    public void markDirty() {
        if (saveTaskId != -1) return;
        saveTaskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this::flushSaveSync, 20L);
    }

    public void flushSaveSync() {
        saveTaskId = cancel(saveTaskId);
        YamlConfiguration yml = new YamlConfiguration();
        for (Grave g : allGraves()) {
            String path = "graves." + g.owner() + "." + g.id() + ".";
            yml.set(path + "owner_name", g.ownerName());
            yml.set(path + "created_at", g.createdAt());
            writeLocation(yml, path + "death", g.deathLocation());
            writeLocation(yml, path + "grave", g.graveLocation());
            yml.set(path + "cause", g.cause());
            yml.set(path + "killer_player", g.killerPlayer());
            yml.set(path + "killer_uuid", g.killerUuid() == null ? null : g.killerUuid().toString());
            yml.set(path + "killer_entity", g.killerEntityType());
            yml.set(path + "killer_forfeited", g.killerForfeited());
            yml.set(path + "xp", g.storedXp());
            yml.set(path + "items", Arrays.asList(g.contents()));
            yml.set(path + "holograms", new ArrayList<>(g.hologramEntityUuids()));
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save graves.yml: " + e.getMessage());
        }
    }

    private static void writeLocation(YamlConfiguration yml, String path, Location l) {
        if (l == null || l.getWorld() == null) return;
        yml.set(path + ".world", l.getWorld().getName());
        yml.set(path + ".x", l.getX());
        yml.set(path + ".y", l.getY());
        yml.set(path + ".z", l.getZ());
    }

    /** A world that is not loaded gives a location without a world, which cleanup removes. */
    private static Location readLocation(ConfigurationSection s) {
        if (s == null) return null;
        World world = Bukkit.getWorld(s.getString("world", ""));
        return new Location(world, s.getDouble("x", 0), s.getDouble("y", 0), s.getDouble("z", 0));
    }

    private List<Grave> allGraves() {
        List<Grave> all = new ArrayList<>();
        for (Map<String, Grave> owned : graves.values()) all.addAll(owned.values());
        return all;
    }

    private Grave byKey(String key) {
        String[] parts = key.split("\\|", 2);
        return get(UUID.fromString(parts[0]), parts[1]);
    }

    private static String key(Grave g) { return g.owner() + "|" + g.id(); }

    private static String blockKey(Location l) {
        return l.getWorld().getName() + "/" + l.getBlockX() + "/" + l.getBlockY() + "/" + l.getBlockZ();
    }

    private static boolean isEmpty(ItemStack[] items) {
        return items == null || Arrays.stream(items).allMatch(i -> i == null || i.getType().isAir());
    }

    private static int cancel(int taskId) {
        if (taskId != -1) Bukkit.getScheduler().cancelTask(taskId);
        return -1;
    }
}
