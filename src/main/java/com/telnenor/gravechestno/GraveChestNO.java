/*
 * Wires the shared services together at startup and owns each player's pending grave teleport.
 * onEnable writes the default config and language files, then builds Lang, EconomyHook and
 * GraveManager before it registers the listener and the grave command, so those can reach the
 * services through the accessors. startGraveTeleport either teleports at once or schedules a
 * delayed task, and the task's entry in pendingTeleports marks the player as waiting.
 * cancelPendingTeleport drops that entry and its task. onDisable stops the grave manager's tasks
 * and writes graves synchronously.
 */
package com.telnenor.gravechestno;

import com.telnenor.gravechestno.commands.GraveCommand;
import com.telnenor.gravechestno.grave.GraveManager;
import com.telnenor.gravechestno.i18n.Lang;
import com.telnenor.gravechestno.listeners.GraveListener;
import com.telnenor.gravechestno.util.AccessMode;
import com.telnenor.gravechestno.util.EconomyHook;
import com.telnenor.gravechestno.util.PendingTeleport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class GraveChestNO extends JavaPlugin {

    private Lang lang;
    private GraveManager graveManager;
    private EconomyHook economy;

    /**
     * Keyed by player UUID, so a player has at most one waiting teleport; an entry lives from
     * scheduling until the task runs or is cancelled.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new HashMap<>();

    @Override
    public void onEnable() {

        // Base config
        saveDefaultConfig();

        // Idiomas: guarda lang/es.yml y lang/en.yml incluidos en el JAR
        saveResource("lang/es.yml", false);
        // The false flag keeps language files already on disk, so edits made on the server survive
        // restarts.
        saveResource("lang/en.yml", false);

        // Merges the bundled defaults into the loaded config and writes it back, so new keys
        // appear in an existing config file.
        getConfig().options().copyDefaults(true);
        saveConfig();

        lang = new Lang(this);
        lang.reload();

        economy = new EconomyHook(this);
        economy.setup();

        graveManager = new GraveManager(this);
        graveManager.loadAll();
        graveManager.startExpiryTask();  // borra por expiración

        getServer().getPluginManager().registerEvents(new GraveListener(this), this);

        GraveCommand cmd = new GraveCommand(this);
        getCommand("grave").setExecutor(cmd);
        getCommand("grave").setTabCompleter(cmd);
    }

    @Override
    public void onDisable() {
        // Guards against an onEnable that stopped before the manager was created.
        if (graveManager != null) {
            graveManager.stopExpiryTask();
            graveManager.stopHologramRestoreTask();
            // guarda a fichero
            graveManager.flushSaveSync();
        }
    }

    public Lang lang() { return lang; }
    public GraveManager graves() { return graveManager; }
    public EconomyHook economy() { return economy; }

    public AccessMode accessMode() {
        // A missing key falls back to PRIVATE; AccessMode.fromConfig parses the string.
        return AccessMode.fromConfig(getConfig().getString("access_mode", "PRIVATE"));
    }

    public PendingTeleport pendingTeleport(UUID player) {
        return pendingTeleports.get(player);
    }

    /**
     * Removing the entry first means the scheduled task, if it still fires, finds nothing and
     * returns without charging or teleporting; a task id of -1 means there is no task to cancel.
     */
    public void cancelPendingTeleport(UUID player) {
        PendingTeleport pt = pendingTeleports.remove(player);
        if (pt != null && pt.taskId() != -1) {
            Bukkit.getScheduler().cancelTask(pt.taskId());
        }
    }

    /**
     * Returns false for null input, for an already pending teleport, or, on the immediate path,
     * for no economy, low funds, a failed withdrawal or a blocked teleport. On the delayed path
     * true means only that the teleport was scheduled, and later failures are reported by message.
     */
    public boolean startGraveTeleport(Player p, Location target, double price) {
        if (p == null || target == null) return false;

        UUID u = p.getUniqueId();
        if (pendingTeleports.containsKey(u)) return false;

        int delaySec = getConfig().getInt("teleport_delay_seconds", 3);
        boolean cancelOnMove = getConfig().getBoolean("teleport_cancel_on_move", true);
        boolean cancelOnDamage = getConfig().getBoolean("teleport_cancel_on_damage", true);

        // A zero or negative delay charges and teleports right away and sends no messages.
        if (delaySec <= 0) {
            if (price > 0) {
                if (!economy.available()) return false;
                double bal = economy.get().getBalance(p);
                if (bal < price) return false;
                EconomyResponse r = economy.get().withdrawPlayer(p, price);
                if (r == null || !r.transactionSuccess()) return false;
            }
            // A teleport that does not go through (cancelled by another plugin) gives the money back.
            if (!p.teleport(target)) {
                if (price > 0) economy.get().depositPlayer(p, price);
                return false;
            }
            return true;
        }

        // Snapped to whole block coordinates, e.g. x -3.2 becomes -4.0, and stored with the two
        // cancel flags.
        Location startBlock = p.getLocation().clone();
        startBlock.setX(startBlock.getBlockX());
        startBlock.setY(startBlock.getBlockY());
        startBlock.setZ(startBlock.getBlockZ());

        PendingTeleport pt = new PendingTeleport(startBlock, target, price, cancelOnMove, cancelOnDamage);

        // The delay is in ticks at 20 per second, so 3 seconds runs the task after 60 ticks.
        int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(this, () -> {
            // A null entry means the teleport was cancelled first; an offline player is dropped
            // without any charge.
            PendingTeleport cur = pendingTeleports.remove(u);
            if (cur == null) return;
            if (!p.isOnline()) return;

            if (cur.price() > 0) {
                if (!economy.available()) {
                    p.sendMessage(lang.msg("grave-tp-no-economy", Map.of()));
                    return;
                }
                double bal = economy.get().getBalance(p);
                if (bal < cur.price()) {
                    p.sendMessage(lang.msg("grave-tp-no-money", Map.of("price", String.valueOf(cur.price()))));
                    return;
                }
                EconomyResponse r = economy.get().withdrawPlayer(p, cur.price());
                if (r == null || !r.transactionSuccess()) {
                    p.sendMessage(lang.msg("grave-tp-no-money", Map.of("price", String.valueOf(cur.price()))));
                    return;
                }
                // Money is withdrawn before the teleport. A failed withdrawal means no teleport, and a
                // teleport that does not go through gives the money back.
                if (!p.teleport(cur.target())) {
                    economy.get().depositPlayer(p, cur.price());
                    p.sendMessage(lang.msg("grave-tp-failed", Map.of()));
                    return;
                }
                p.sendMessage(lang.msg("grave-tp-paid", Map.of("price", String.valueOf(cur.price()))));
                return;
            }

            if (!p.teleport(cur.target())) {
                p.sendMessage(lang.msg("grave-tp-failed", Map.of()));
                return;
            }
            p.sendMessage(lang.msg("grave-tp-free", Map.of()));

        }, delaySec * 20L);

        // The entry is added after scheduling, which is fine because a sync delayed task cannot
        // run before the current tick ends.
        pt.taskId(taskId);
        pendingTeleports.put(u, pt);
        p.sendMessage(lang.msg("grave-tp-start", Map.of("seconds", String.valueOf(delaySec))));
        return true;
    }
}
