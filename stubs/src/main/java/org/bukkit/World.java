// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world: bedrock at the minimum height, stone up to y 63, air above. Blocks can be set,
 * chunks load when touched and fire ChunkLoadEvent, entities live here by position.
 */
public class World {
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Material getType(int x, int y, int z) {
        Material set = blocks.get(x + "," + y + "," + z);
        if (set != null) return set;
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        return y == getMinHeight() ? Material.BEDROCK : y < 64 ? Material.STONE : Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) {
        getChunkAt(x >> 4, z >> 4);
        blocks.put(x + "," + y + "," + z, type);
    }

    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public int getHighestBlockYAt(int x, int z) {
        getChunkAt(x >> 4, z >> 4);
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getType(x, y, z).isAir()) return y;
        }
        return getMinHeight();
    }

    private static long key(int cx, int cz) { return ((long) cx << 32) | (cz & 0xffffffffL); }

    public boolean isChunkLoaded(int cx, int cz) { return loadedChunks.contains(key(cx, cz)); }

    /** Loads the chunk when it is not loaded yet, firing ChunkLoadEvent. */
    public Chunk getChunkAt(int cx, int cz) {
        Chunk chunk = new Chunk(this, cx, cz);
        if (loadedChunks.add(key(cx, cz)) && Bukkit.getServer() != null) {
            Bukkit.getServer().getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    /**
     * Only forgets that the chunk is loaded: no ChunkUnloadEvent fires as in Bukkit, and its
     * entities stay stored and are listed again once the chunk loads.
     */
    public boolean unloadChunk(int cx, int cz) { return loadedChunks.remove(key(cx, cz)); }

    public Chunk[] getLoadedChunks() {
        return loadedChunks.stream().map(k -> new Chunk(this, (int) (k >> 32), (int) (long) k)).toArray(Chunk[]::new);
    }

    /** Living entities in loaded chunks. */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return entities.stream()
                .filter(e -> isChunkLoaded(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4))
                .toList();
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        try {
            T entity = clazz.getConstructor(Location.class).newInstance(location.clone());
            function.accept(entity);
            return addEntity(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Drops exactly at a copy of the location, without the random offset Bukkit adds.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return addEntity(new Item(location.clone(), item.clone()));
    }

    private <T extends Entity> T addEntity(T entity) {
        getChunkAt(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4);
        entities.add(entity);
        return entity;
    }
}
