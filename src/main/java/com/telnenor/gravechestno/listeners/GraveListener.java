/*
 * Handles Bukkit events that turn player deaths into grave chests and then guard them.
 * Player-versus-player hits are recorded per victim in lastHits, and onDeath takes that record to
 * name a killer when the death itself names none. onDeath then saves part of the player's XP, asks
 * the grave manager to build a grave and clears the normal drops. onInteract applies access mode,
 * admin permission, protection bypass and sneaking rules before it claims XP, quick-claims or
 * opens a grave. The other handlers stop grave chests and holograms being broken, burned, blown
 * up, pushed, flooded or drained by hoppers, and they clear per-player state on quit or cancel
 * pending teleports.
 */
package com.telnenor.gravechestno.listeners;

import com.telnenor.gravechestno.GraveChestNO;
import com.telnenor.gravechestno.grave.Grave;
import com.telnenor.gravechestno.grave.GravePlaceholders;
import com.telnenor.gravechestno.util.AccessMode;
import com.telnenor.gravechestno.util.PendingTeleport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class GraveListener implements Listener {

    private final GraveChestNO plugin;

    /**
     * A fixed snapshot of one hit; the attacker's name is kept so the killer can still be named
     * even if that attacker has gone offline.
     */
    private static class LastHit {
        final UUID attacker;
        final String attackerName;
        final long timeMs;

        LastHit(UUID attacker, String attackerName, long timeMs) {
            this.attacker = attacker;
            this.attackerName = attackerName;
            this.timeMs = timeMs;
        }
    }

    // Last player hit per victim, used to credit a killer for indirect deaths
    private final Map<UUID, LastHit> lastHits = new HashMap<>();

    public GraveListener(GraveChestNO plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled records only hits that actually went through; a newer hit on
     * the same victim replaces the older one.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onCombatTag(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;

        Entity damager = e.getDamager();
        // A projectile is credited to the entity that shot it, so arrows count as player hits.
        if (damager instanceof Projectile proj) {
            Object shooter = proj.getShooter();
            if (shooter instanceof Entity shooterEnt) damager = shooterEnt;
        }
        if (!(damager instanceof Player attacker)) return;

        int window = plugin.getConfig().getInt("combat_killer_window_seconds", 15);
        // A window of zero or less turns tagging off, so no record is stored at all.
        if (window <= 0) return;

        lastHits.put(victim.getUniqueId(),
                new LastHit(attacker.getUniqueId(), attacker.getName(), System.currentTimeMillis()));
    }

    /**
     * HIGHEST without ignoreCancelled, so the handler runs after most other plugins have adjusted
     * the death.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();

        // Without the permission no grave is made and drops stay normal; the tag is still cleared
        // so a stale hit can't credit a later death.
        if (plugin.getConfig().getBoolean("require_use_permission", true) &&
                !p.hasPermission("gravechestno.use")) {
            lastHits.remove(p.getUniqueId());
            return;
        }

        // With keepInventory there is nothing to store, so only the tag is cleared.
        if (e.getKeepInventory()) {
            lastHits.remove(p.getUniqueId());
            return;
        }

        // Removed before it is used, so a single hit can credit at most one death.
        LastHit recentHit = lastHits.remove(p.getUniqueId());

        // Contents are read here, before the drops are cleared further down.
        ItemStack[] storage = p.getInventory().getStorageContents();
        ItemStack[] armor = p.getInventory().getArmorContents();
        ItemStack offhand = p.getInventory().getItemInOffHand();

        DamageCause cause = null;
        if (p.getLastDamageCause() != null) cause = p.getLastDamageCause().getCause();

        String killer = null;
        UUID killerUuid = null;
        String killerEntityType = null;
        // The direct damager is tried first, with projectiles resolved to their shooter; a
        // non-player damager records only its entity type, and getKiller is used only when the
        // last damage was not from an entity.
        if (p.getLastDamageCause() instanceof EntityDamageByEntityEvent by) {
            var damager = by.getDamager();
            if (damager instanceof Projectile proj) {
                Object shooter = proj.getShooter();
                if (shooter instanceof Entity shooterEnt) damager = shooterEnt;
            }
            if (damager instanceof Player kp) {
                killer = kp.getName();
                killerUuid = kp.getUniqueId();
            }
            else if (damager != null) killerEntityType = damager.getType().name();
        } else if (p.getKiller() != null) {
            killer = p.getKiller().getName();
            killerUuid = p.getKiller().getUniqueId();
        }

        // Fall back to the last player hit within the combat window
        if (killer == null) {
            int window = plugin.getConfig().getInt("combat_killer_window_seconds", 15);
            if (window > 0) {
                // Used only when no player killer was found, including after a mob kill. With the
                // default 15 seconds the limit is 15000 ms: a hit 10 s ago is credited, one 16 s
                // ago is not. Both killer and killerEntityType can then be set.
                if (recentHit != null && System.currentTimeMillis() - recentHit.timeMs <= window * 1000L) {
                    killer = recentHit.attackerName;
                    killerUuid = recentHit.attacker;
                }
            }
        }

        // Kept so it can be restored if no grave is made, because the next call may lower the
        // dropped XP.
        int originalDroppedXp = e.getDroppedExp();

        // Compute XP to save and cap the dropped XP accordingly
        int storedXp = computeStoredXpAndAdjustEvent(p, e);

        Grave g = plugin.graves().createFromDeath(
                p, cause, p.getLocation(), storedXp,
                storage, armor, offhand, killer, killerUuid, killerEntityType
        );
        // A null grave means the manager declined, so the drops stay untouched and the full XP
        // drop is put back.
        if (g == null) {
            e.setDroppedExp(originalDroppedXp);
            return;
        }

        // The items are now held in the grave, so clearing the drops stops them from also landing
        // on the ground.
        e.getDrops().clear();

        Map<String, String> ph = GravePlaceholders.placeholders(plugin, g);
        boolean lava = (cause == DamageCause.LAVA || cause == DamageCause.FIRE || cause == DamageCause.FIRE_TICK);
        // Counts as a void death when the cause is VOID or the death point is within one block of
        // the world floor; with a minimum height of -64 that is Y at or below -63.
        boolean voidDeath = (cause == DamageCause.VOID) || (g.deathLocation().getY() <= g.deathLocation().getWorld().getMinHeight() + 1);

        // Notify the player about the grave
        p.sendMessage(plugin.lang().msg("grave-created-with-death", ph));

        // The lava message takes priority, so a fire death near the floor gets only the lava
        // notice.
        if (lava) {
            p.sendMessage(plugin.lang().msg("grave-relocated-lava", ph));
        } else if (voidDeath) {
            p.sendMessage(plugin.lang().msg("grave-relocated-void", ph));
        }
    }

    /**
     * Cancelled events are still received so that interactions blocked by another protection
     * plugin can be taken over when a bypass applies.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent e) {
        // The event fires once per hand; only the main hand is handled, so one click is never
        // processed twice.
        if (e.getHand() != EquipmentSlot.HAND) return;

        Block b = e.getClickedBlock();
        if (b == null) return;

        if (!plugin.graves().isGraveChest(b)) return;

        boolean cancelledByProtection = e.isCancelled();

        Action action = e.getAction();
        Player p = e.getPlayer();

        // allow normal open/attack unless sneak
        if (!p.isSneaking() && action != Action.RIGHT_CLICK_BLOCK) return;
        if (p.isSneaking() && action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) return;

        UUID owner = plugin.graves().chestOwner(b);
        String id = plugin.graves().chestId(b);
        // A grave chest block that lacks owner or id data is left to normal handling.
        if (owner == null || id == null) return;

        Grave g = plugin.graves().get(owner, id);
        if (g == null) return;

        // ---- Access logic (owner / public / killer) ----
        boolean isOwner = owner.equals(p.getUniqueId());
        boolean isAdmin = p.hasPermission("gravechestno.admin");

        AccessMode mode = plugin.accessMode();
        boolean isKiller = false;
        if (mode == AccessMode.KILLER) {
            // Killer access exists only in KILLER mode, and only until it is forfeited, which
            // onQuit triggers when the killer leaves.
            if (g.killerUuid() != null && g.killerUuid().equals(p.getUniqueId()) && !g.killerForfeited()) {
                isKiller = true;
            }
        }

        boolean canOpen;
        // The admin permission opens any grave in every mode.
        if (isAdmin) {
            canOpen = true;
        } else {
            switch (mode) {
                case PRIVATE -> canOpen = isOwner;
                case PUBLIC -> canOpen = true;
                case KILLER -> canOpen = isOwner || isKiller;
                default -> canOpen = isOwner;
            }
        }

        if (!canOpen) {
            if (mode == AccessMode.KILLER) {
                p.sendMessage(plugin.lang().msg("grave-only-owner-or-killer", Map.of("prefix", plugin.lang().prefix())));
            } else {
                p.sendMessage(plugin.lang().msg("grave-only-owner", Map.of("prefix", plugin.lang().prefix())));
            }
            return;
        }

        // --- PROTECTION BYPASS LOGIC (config-driven) ---
        boolean bypassOwner = plugin.getConfig().getBoolean("protection_bypass.owner", true);
        boolean bypassKiller = plugin.getConfig().getBoolean("protection_bypass.killer", true);
        boolean bypassPublic = plugin.getConfig().getBoolean("protection_bypass.public", false);
        boolean bypassAdmin = plugin.getConfig().getBoolean("protection_bypass.admin", true);

        // Decides whether this player may override a cancellation by another plugin; public access
        // alone bypasses only when protection_bypass.public is on.
        boolean bypassAllowed =
                (isAdmin && bypassAdmin) ||
                        (isOwner && bypassOwner) ||
                        (isKiller && bypassKiller) ||
                        (mode == AccessMode.PUBLIC && bypassPublic);

        // The event stays cancelled as the protection plugin set it, so nothing opens.
        if (cancelledByProtection && !bypassAllowed) {
            return; // honor third-party protection
        }

        // We now "own" the interaction; cancel default handling
        e.setCancelled(true);

        // ---- ENFORCE SNEAK-ONLY OPEN FOR NON-OWNERS/NON-ADMINS ----
        if (!isOwner && !isAdmin && p.isSneaking()) {
            // Sneak clicks by anyone who is neither owner nor admin stop here, so killers and
            // public visitors can open a grave only with a plain right-click.
            p.sendMessage(plugin.lang().msg("grave-no-sneak-open", Map.of("prefix", plugin.lang().prefix())));
            return;
        }

        // Claim any stored XP first (when allowed)
        if (owner.equals(p.getUniqueId())) {
            // Stored XP goes only to the owner, even when an admin opens the grave, and it is
            // granted before any item handling.
            int xp = plugin.graves().claimXp(p, owner, id);
            if (xp > 0) {
                p.sendMessage(plugin.lang().msg("grave-xp-claimed",
                        Map.of("prefix", plugin.lang().prefix(), "xp", String.valueOf(xp))));
            }
        }

        // A sneaking owner or admin, with either click, quick-claims first and then sees the grave
        // with the count of what is left.
        if (p.isSneaking()) {
            // only owner can quick-claim (admins bypass)
            if (!isOwner && !p.hasPermission("gravechestno.admin")) {
                p.sendMessage(plugin.lang().msg("grave-shift-owner-only", Map.of("prefix", plugin.lang().prefix())));
                return;
            }
            int left = plugin.graves().quickClaim(p, owner, id);
            p.sendMessage(plugin.lang().msg("grave-claimed", Map.of("prefix", plugin.lang().prefix(), "left", String.valueOf(left))));
            plugin.graves().openGrave(p, owner, id);
            return;
        }

        // A plain right-click with access only opens the grave inventory.
        plugin.graves().openGrave(p, owner, id);
    }

    // Cancel pending teleport if the player moves
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onTpMoveCancel(PlayerMoveEvent e) {
        // Acts only while the player has a pending teleport that is set to cancel on movement.
        PendingTeleport pt = plugin.pendingTeleport(e.getPlayer().getUniqueId());
        if (pt == null) return;
        if (!pt.cancelOnMove()) return;

        // Only consider block-level movement
        if (e.getFrom().getBlockX() != e.getTo().getBlockX()
                || e.getFrom().getBlockY() != e.getTo().getBlockY()
                || e.getFrom().getBlockZ() != e.getTo().getBlockZ()) {
            // Reached only when the block coordinates change, so turning the head or moving from x
            // 10.2 to 10.8 inside one block does not cancel.
            plugin.cancelPendingTeleport(e.getPlayer().getUniqueId());
            e.getPlayer().sendMessage(plugin.lang().msg("grave-tp-cancel-move", Map.of()));
        }
    }

    // Cancel pending teleport if the player takes damage
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onTpDamageCancel(EntityDamageEvent e) {
        // Any damage that goes through cancels a pending teleport whose cancelOnDamage is set.
        if (!(e.getEntity() instanceof Player p)) return;
        PendingTeleport pt = plugin.pendingTeleport(p.getUniqueId());
        if (pt == null) return;
        if (!pt.cancelOnDamage()) return;

        plugin.cancelPendingTeleport(p.getUniqueId());
        p.sendMessage(plugin.lang().msg("grave-tp-cancel-damage", Map.of()));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBreak(BlockBreakEvent e) {
        // The break is cancelled for everyone, so the chest never drops its contents the vanilla
        // way; for admins the grave is also removed through the manager.
        if (!plugin.graves().isGraveChest(e.getBlock())) return;

        // Admins can remove a grave by breaking the chest
        if (e.getPlayer() != null && e.getPlayer().hasPermission("gravechestno.admin")) {
            e.setCancelled(true);
            plugin.graves().removeGraveAtBlock(e.getBlock());
            return;
        }
        // Normal players cannot break grave chest blocks
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBurn(BlockBurnEvent e) {
        if (plugin.graves().isGraveChest(e.getBlock())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onExplode(EntityExplodeEvent e) {
        // Only grave chests are taken out of the blast list, so the rest of the explosion still
        // happens.
        e.blockList().removeIf(plugin.graves()::isGraveChest);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBlockExplode(BlockExplodeEvent e) {
        e.blockList().removeIf(plugin.graves()::isGraveChest);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onEntityChangeBlock(EntityChangeBlockEvent e) {
        if (plugin.graves().isGraveChest(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onPistonExtend(BlockPistonExtendEvent e) {
        // One grave chest anywhere among the moved blocks cancels the whole piston action.
        if (e.getBlocks().stream().anyMatch(plugin.graves()::isGraveChest)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onPistonRetract(BlockPistonRetractEvent e) {
        if (e.getBlocks().stream().anyMatch(plugin.graves()::isGraveChest)) e.setCancelled(true);
    }

    /**
     * Cancels any flow whose target block is a grave chest, so water or lava can't wash it away.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onFluidTo(BlockFromToEvent e) {
        // Only block if it's a grave chest being replaced by fluid (e.g., water/lava)
        if (plugin.graves().isGraveChest(e.getToBlock())) e.setCancelled(true);
    }

    // Protect grave chests from hoppers/droppers using inventory move/pickup events
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onHopperMove(InventoryMoveItemEvent e) {
        // A quick exit while no grave blocks are cached skips the inventory checks, which matters
        // because hopper events fire very often.
        if (!plugin.graves().hasCachedGraveBlocks()) return;

        // If either source or destination is a grave chest inventory, block it.
        if (plugin.graves().isGraveInventory(e.getSource()) ||
                plugin.graves().isGraveInventory(e.getDestination())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onHopperPickup(InventoryPickupItemEvent e) {
        if (!plugin.graves().hasCachedGraveBlocks()) return;

        // Hopper minecart/hopper pulling items out of a grave inventory
        if (plugin.graves().isGraveInventory(e.getInventory())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInvClose(InventoryCloseEvent e) {
        // Uses the top inventory of the closed view; a null key means it was not a grave
        // inventory.
        String key = plugin.graves().graveKeyFromInventory(e.getView().getTopInventory());
        if (key == null) return;
        plugin.graves().onInventoryClosed(key);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID u = e.getPlayer().getUniqueId();

        // Drops the leaving player's combat tag and pending teleport, and in KILLER mode removes
        // their killer access to graves.
        lastHits.remove(u);

        // Clear any pending teleports for this player
        plugin.cancelPendingTeleport(u);

        if (plugin.accessMode() == AccessMode.KILLER) {
            plugin.graves().forfeitKiller(u);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent e) {
        // Passes every loaded chunk to the grave manager.
        plugin.graves().onChunkLoaded(e.getChunk());
    }

    // ---- Hologram protection (block interactions & damage) ----

    @EventHandler(ignoreCancelled = true)
    public void onHoloInteract(PlayerInteractAtEntityEvent e) {
        // Right-clicks on grave holograms are cancelled.
        Entity ent = e.getRightClicked();
        if (plugin.graves().holograms().isHologram(ent)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHoloDamage(EntityDamageByEntityEvent e) {
        if (plugin.graves().holograms().isHologram(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHoloAnyDamage(EntityDamageEvent e) {
        // Covers damage with no entity source, such as fire or falling; entity hits are cancelled
        // both here and in onHoloDamage.
        if (plugin.graves().holograms().isHologram(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    // ---- XP percentage handling ----

    private int computeStoredXpAndAdjustEvent(Player p, PlayerDeathEvent e) {
        int percent = plugin.getConfig().getInt("xp_save_percent", 0);
        // A percent of zero or less stores nothing and leaves the dropped XP as it is; values
        // above 100 are capped at 100.
        if (percent <= 0) return 0;
        if (percent > 100) percent = 100;

        int total = getTotalExpPoints(p);
        if (total <= 0) {
            // When the level math gives zero, the server's own experience total is used instead,
            // floored at zero.
            total = Math.max(0, p.getTotalExperience());
        }

        // Example: level 16 with no progress gives a total of 352; at 50 percent, stored is 176
        // and the drop cap is 176, so a planned drop of 100 stays 100.
        int stored = Math.round(total * (percent / 100.0f));

        int dropped = e.getDroppedExp();
        int maxDrop = Math.max(0, total - stored);
        e.setDroppedExp(Math.min(dropped, maxDrop));

        return stored;
    }

    private int getTotalExpPoints(Player p) {
        int level = Math.max(0, p.getLevel());
        float progress = p.getExp();
        int base = expAtLevel(level);
        int toNext = expToNext(level);
        // Adds the part of the current level already earned: level 5 at progress 0.5 gives 55 +
        // round(0.5 × 17) = 55 + 9 = 64.
        int inLevel = Math.round(progress * toNext);
        return Math.max(0, base + inLevel);
    }

    private int expAtLevel(int level) {
        // Total points needed to reach a level, in three ranges: level 10 needs 160, level 20
        // needs 550 and level 32 needs 1628.
        if (level <= 16) return level * level + 6 * level;           // 0..16
        else if (level <= 31) return (int) Math.round(2.5 * level * level - 40.5 * level + 360.0); // 17..31
        else return (int) Math.round(4.5 * level * level - 162.5 * level + 2220.0);                 // 32+
    }

    private int expToNext(int level) {
        // Points needed to go from this level to the next: 27 at level 10, 62 at level 20 and 121
        // at level 31.
        if (level <= 15) return 2 * level + 7;     // 0..15
        else if (level <= 30) return 5 * level - 38; // 16..30
        else return 9 * level - 158;               // 31+
    }
}
