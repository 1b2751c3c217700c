/*
 * Keeps floating text holograms above graves, as either one TextDisplay or one invisible
 * ArmorStand per line, depending on config. Each spawned entity is tagged with the owner UUID and
 * grave id in persistent data, and the grave stores the entity UUIDs. update edits the existing
 * entities in place and falls back to spawnOrUpdate, which deletes and respawns, whenever the
 * tracked entities don't fit. Removal resolves tracked UUIDs first and then scans the grave's
 * chunk for tagged entities, while the cleanup methods sweep loaded chunks for tagged entities
 * with no live grave.
 */
package com.telnenor.gravechestno.grave;

import com.telnenor.gravechestno.GraveChestNO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

public class HologramManager {
    private final GraveChestNO plugin;
    /**
     * Stores the owner UUID as a string; the presence of this key alone is what isHologram treats
     * as a hologram.
     */
    private final NamespacedKey holoKey;
    /**
     * Stores the grave id; entities that lack it can only be matched to a grave by position.
     */
    private final NamespacedKey holoIdKey;

    public HologramManager(GraveChestNO plugin) {
        this.plugin = plugin;
        this.holoKey = new NamespacedKey(plugin, "grave_holo");
        this.holoIdKey = new NamespacedKey(plugin, "grave_holo_id");
    }

    /**
     * Does nothing while the grave's chunk is unloaded, so graves out of range keep their stored
     * UUIDs untouched. Any mismatch in count or entity type, any missing entity and any exception
     * delegates to a full respawn.
     */
    public void update(Grave grave) {
        if (!hasLoadedChunk(grave)) return;

        if (!plugin.getConfig().getBoolean("hologram.enabled", true)) {
            remove(grave);
            return;
        }

        World world = grave.graveLocation().getWorld();

        List<String> lines = plugin.lang().hologramLines(GravePlaceholders.placeholders(plugin, grave));

        List<String> uuids = grave.hologramEntityUuids();

        if (useTextDisplay()) {
            // TextDisplay mode tracks exactly one entity, so a list with several ids (for example
            // three left from armor stand mode) forces a respawn.
            if (uuids == null || uuids.size() != 1) {
                spawnOrUpdate(grave);
                return;
            }

            try {
                Entity ent = findEntityInLoadedChunk(world, grave.graveLocation(), UUID.fromString(uuids.get(0)));
                // Also covers a null result when the entity is not found, and an ArmorStand left
                // over after the mode was switched.
                if (!(ent instanceof TextDisplay td)) {
                    spawnOrUpdate(grave);
                    return;
                }
                // Re-tagging rewrites the owner and grave id, so a tracked entity missing the id
                // key becomes matchable by exact id in later cleanups.
                tag(td, grave);
                String desired = String.join("\n", lines);
                // Text is only set when it differs, so unchanged graves cause no entity writes.
                if (!desired.equals(td.getText())) td.setText(desired);
                td.setBillboard(Display.Billboard.CENTER);
                td.setAlignment(TextDisplay.TextAlignment.CENTER);
            } catch (Exception e) {
                spawnOrUpdate(grave);
            }
            return;
        }

        // One stand per line, so if the placeholders now yield four lines but three ids are
        // stored, the whole hologram is rebuilt.
        if (uuids == null || uuids.size() != lines.size()) {
            spawnOrUpdate(grave);
            return;
        }

        for (int i = 0; i < lines.size(); i++) {
            try {
                // UUID.fromString throws on a malformed stored id, which the catch below turns
                // into a respawn.
                Entity ent = findEntityInLoadedChunk(world, grave.graveLocation(), UUID.fromString(uuids.get(i)));
                if (!(ent instanceof ArmorStand as)) {
                    spawnOrUpdate(grave);
                    return;
                }
                tag(as, grave);
                String line = lines.get(i);
                if (!line.equals(as.getCustomName())) as.setCustomName(line);
                if (!as.isCustomNameVisible()) as.setCustomNameVisible(true);
            } catch (Exception e) {
                spawnOrUpdate(grave);
                return;
            }
        }
    }

    public void spawnOrUpdate(Grave grave) {
        if (!hasLoadedChunk(grave)) return;

        if (!plugin.getConfig().getBoolean("hologram.enabled", true)) {
            remove(grave);
            return;
        }

        // Old entities are cleared without marking dirty here because assigning the new UUID list
        // below marks the graves dirty anyway.
        removeLoaded(grave, false);

        Location base = grave.graveLocation().clone().add(
                0.0,
                plugin.getConfig().getDouble("hologram.base_height", 1.6),
                0.0
        );

        List<String> lines = plugin.lang().hologramLines(GravePlaceholders.placeholders(plugin, grave));

        List<String> newUuids = new ArrayList<>();
        List<Entity> spawned = new ArrayList<>();

        try {
            if (useTextDisplay()) {
                // The consumer configures and tags the entity before Bukkit adds it to the world,
                // so it never appears untagged or with default settings.
                TextDisplay td = base.getWorld().spawn(base, TextDisplay.class, e -> {
                    e.setText(String.join("\n", lines));
                    e.setBillboard(Display.Billboard.CENTER);
                    e.setAlignment(TextDisplay.TextAlignment.CENTER);
                    e.setGravity(false);
                    e.setInvulnerable(true);
                    // Persistent so the hologram survives chunk unloads and can be found again by
                    // its stored UUID or its tags.
                    e.setPersistent(true);
                    tag(e, grave);
                });
                spawned.add(td);
                newUuids.add(td.getUniqueId().toString());
            } else {
                // Spacing is floored at 0.05 so lines never sit on top of each other; a configured
                // 0 becomes 0.05.
                double spacing = Math.max(0.05, plugin.getConfig().getDouble("hologram.line_spacing", 0.25));
                for (int i = 0; i < lines.size(); i++) {
                    final String line = lines.get(i);
                    Location loc = base.clone().add(0.0, -spacing * i, 0.0);

                    ArmorStand as = base.getWorld().spawn(loc, ArmorStand.class, e -> {
                        e.setInvisible(true);
                        e.setMarker(true);
                        e.setSmall(true);
                        e.setGravity(false);
                        e.setCollidable(false);
                        e.setInvulnerable(true);
                        e.setPersistent(true);
                        e.setCustomName(line);
                        e.setCustomNameVisible(true);
                        tag(e, grave);
                    });

                    spawned.add(as);
                    newUuids.add(as.getUniqueId().toString());
                }
            }

            grave.hologramEntityUuids(newUuids);
            plugin.graves().markDirty();
        } catch (Throwable ex) {
            // On failure, entities already spawned are removed and the grave tracks none, so no
            // partial hologram stays behind and the next update sees the empty list and respawns.
            for (Entity entity : spawned) {
                try {
                    entity.remove();
                } catch (Throwable ignored) {}
            }
            grave.hologramEntityUuids(new ArrayList<>());
            plugin.getLogger().warning("Could not create hologram for grave " + grave.id() + ": " + ex.getMessage());
        }
    }

    public void remove(Grave g) {
        removeLoaded(g, true);
    }

    /**
     * markDirty is false when called from spawnOrUpdate, which persists the grave itself after
     * respawning.
     */
    private void removeLoaded(Grave g, boolean markDirty) {
        if (!hasLoadedChunk(g)) return;

        boolean changed = false;
        boolean needsFallbackScan = false;
        World world = g.graveLocation().getWorld();
        List<String> uuids = g.hologramEntityUuids();

        if (uuids != null && !uuids.isEmpty()) {
            // Each tracked id is removed if it resolves; any id that is unresolved or malformed
            // triggers the chunk scan below.
            for (String s : new ArrayList<>(uuids)) {
                try {
                    Entity ent = findEntityInLoadedChunk(world, g.graveLocation(), UUID.fromString(s));
                    if (ent != null) {
                        ent.remove();
                    } else {
                        needsFallbackScan = true;
                    }
                } catch (Exception ignored) {
                    needsFallbackScan = true;
                }
            }
            // The list is cleared even when some ids failed, since the fallback scan handles those
            // entities by tag.
            uuids.clear();
            changed = true;
        } else {
            needsFallbackScan = true;
        }

        // Tracked ids missing or unresolved: remove tagged holograms in the grave's chunk instead
        if (needsFallbackScan) {
            changed |= removeTaggedInGraveChunk(g) > 0;
        }

        if (markDirty && changed) plugin.graves().markDirty();
    }

    /**
     * Removes tagged holograms in one chunk whose owner and grave id no longer name a grave.
     * Unlike cleanupOrphaned, entities without a grave id are skipped and kept here.
     */
    public int cleanupOrphanedInChunk(Chunk chunk) {
        if (chunk == null) return 0;

        int removed = 0;
        for (Entity entity : chunk.getEntities()) {
            if (!isHologram(entity)) continue;

            String ownerIdStr = entity.getPersistentDataContainer().get(holoKey, PersistentDataType.STRING);
            String graveId = entity.getPersistentDataContainer().get(holoIdKey, PersistentDataType.STRING);
            if (ownerIdStr == null || graveId == null || graveId.isEmpty()) continue;

            try {
                UUID ownerId = UUID.fromString(ownerIdStr);
                Grave grave = plugin.graves().get(ownerId, graveId);
                if (grave == null) {
                    entity.remove();
                    removed++;
                }
            } catch (IllegalArgumentException ignored) {
                // An owner string that is not a valid UUID can never match a grave, so the entity
                // is treated as orphaned.
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Scans every loaded chunk in every world and removes tagged holograms not matching a given
     * grave; with a null or empty collection, every tagged hologram is removed.
     */
    public int cleanupOrphaned(Collection<Grave> graves) {
        Set<String> activeGraveKeys = new HashSet<>();
        Map<String, List<Grave>> gravesByOwner = new HashMap<>();
        if (graves != null) {
            for (Grave g : graves) {
                if (g == null) continue;
                String owner = g.owner().toString();
                // Keys join owner and id with a bar, such as the owner UUID followed by
                // "|grave-1", giving one lookup for both parts.
                activeGraveKeys.add(hologramKey(owner, g.id()));
                gravesByOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(g);
            }
        }

        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (Entity entity : chunk.getEntities()) {
                    if (!isHologram(entity)) continue;

                    String owner = entity.getPersistentDataContainer().get(holoKey, PersistentDataType.STRING);
                    String graveId = entity.getPersistentDataContainer().get(holoIdKey, PersistentDataType.STRING);

                    boolean keep = owner != null && graveId != null && activeGraveKeys.contains(hologramKey(owner, graveId));
                    // Holograms without a grave id are adopted by a nearby grave of the same owner
                    if (!keep && owner != null && (graveId == null || graveId.isEmpty())) {
                        for (Grave grave : gravesByOwner.getOrDefault(owner, List.of())) {
                            if (isNearExpectedPosition(entity, grave)) {
                                keep = true;
                                tag(entity, grave);
                                break;
                            }
                        }
                    }

                    // Entities with a non-empty grave id that is not in the active set are removed
                    // here, with no position check.
                    if (!keep) {
                        entity.remove();
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Only the chunk containing the grave block is scanned; the shift by 4 maps block x 37 to
     * chunk 2 and block x -1 to chunk -1.
     */
    private int removeTaggedInGraveChunk(Grave grave) {
        Location loc = grave.graveLocation();
        World world = loc.getWorld();
        if (world == null) return 0;

        int chunkX = loc.getBlockX() >> 4;
        int chunkZ = loc.getBlockZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) return 0;

        int removed = 0;
        for (Entity entity : world.getChunkAt(chunkX, chunkZ).getEntities()) {
            if (isHologram(entity) && belongsToGrave(entity, grave)) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Owner must match; an id, when present, must match exactly, otherwise the entity is accepted
     * only if it sits near where this grave's hologram would be.
     */
    private boolean belongsToGrave(Entity entity, Grave grave) {
        String owner = entity.getPersistentDataContainer().get(holoKey, PersistentDataType.STRING);
        if (owner == null || !owner.equals(grave.owner().toString())) return false;

        String graveId = entity.getPersistentDataContainer().get(holoIdKey, PersistentDataType.STRING);
        if (graveId != null && !graveId.isEmpty()) {
            return graveId.equals(grave.id());
        }

        return isNearExpectedPosition(entity, grave);
    }

    /**
     * Accepts a box around the hologram base: 1.25 blocks each way horizontally, 1.25 above, and
     * 0.75 + spacing × (lines + 3) below. With spacing 0.25, three lines and base y 65.6, y from
     * 63.35 to 66.85 passes.
     */
    private boolean isNearExpectedPosition(Entity entity, Grave grave) {
        if (entity == null || grave == null || grave.graveLocation() == null || grave.graveLocation().getWorld() == null) return false;
        if (!entity.getWorld().equals(grave.graveLocation().getWorld())) return false;

        Location expected = grave.graveLocation().clone().add(
                0.0,
                plugin.getConfig().getDouble("hologram.base_height", 1.6),
                0.0
        );
        Location actual = entity.getLocation();

        double spacing = Math.max(0.05, plugin.getConfig().getDouble("hologram.line_spacing", 0.25));
        // At least one line is assumed so an empty line list still leaves a margin below the base.
        int lineCount = Math.max(1, plugin.lang().hologramLines(GravePlaceholders.placeholders(plugin, grave)).size());
        double maxBelow = 0.75 + (spacing * (lineCount + 3));
        double maxAbove = 1.25;

        if (Math.abs(actual.getX() - expected.getX()) > 1.25) return false;
        if (Math.abs(actual.getZ() - expected.getZ()) > 1.25) return false;
        return actual.getY() >= expected.getY() - maxBelow && actual.getY() <= expected.getY() + maxAbove;
    }

    private void tag(Entity e, Grave grave) {
        e.getPersistentDataContainer().set(holoKey, PersistentDataType.STRING, grave.owner().toString());
        e.getPersistentDataContainer().set(holoIdKey, PersistentDataType.STRING, grave.id());
    }

    private String hologramKey(String owner, String graveId) {
        return owner + "|" + graveId;
    }

    private boolean hasLoadedChunk(Grave grave) {
        if (grave == null || grave.graveLocation() == null || grave.graveLocation().getWorld() == null) return false;
        Location loc = grave.graveLocation();
        return loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    /**
     * Tries the server-wide lookup first, treating any exception as not found, then scans the
     * chunk containing the given location; returns null if neither finds the UUID.
     */
    private Entity findEntityInLoadedChunk(World world, Location location, UUID uuid) {
        try {
            Entity direct = Bukkit.getEntity(uuid);
            if (direct != null) return direct;
        } catch (Throwable ignored) {}

        if (world == null || location == null) return null;
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) return null;

        for (Entity entity : world.getChunkAt(chunkX, chunkZ).getEntities()) {
            if (entity.getUniqueId().equals(uuid)) return entity;
        }
        return null;
    }

    /**
     * Defaults to TextDisplay mode when the option is absent.
     */
    private boolean useTextDisplay() {
        return plugin.getConfig().getBoolean("hologram.use_text_display", true);
    }

    public boolean isHologram(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(holoKey, PersistentDataType.STRING);
    }
}
