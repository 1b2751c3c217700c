/*
 * Builds the string map that fills grave messages from a Grave's fields. It picks a cause label,
 * formats the date and remaining time through TextUtil, and writes the death and grave positions
 * as block coordinates. Missing data falls back to empty strings, UNKNOWN, or "world" at 0 0 0, so
 * every key is always present.
 */
package com.telnenor.gravechestno.grave;

import com.telnenor.gravechestno.GraveChestNO;
import com.telnenor.gravechestno.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;

public class GravePlaceholders {
    public static Map<String, String> placeholders(GraveChestNO plugin, Grave g) {
        Map<String, String> ph = new HashMap<>();
        ph.put("prefix", plugin.lang().prefix());
        ph.put("player", g.ownerName());

        // cause: killer exacto o nombre bonito de mob/entorno
        String causeDisplay;
        // Label priority is killer player name, then translated entity type, then translated death
        // cause; an empty string counts as missing.
        if (g.killerPlayer() != null && !g.killerPlayer().isEmpty()) {
            causeDisplay = g.killerPlayer();
        } else if (g.killerEntityType() != null && !g.killerEntityType().isEmpty()) {
            causeDisplay = plugin.lang().entityName(g.killerEntityType());
        } else {
            causeDisplay = plugin.lang().deathCauseName(g.cause());
        }
        ph.put("cause_raw", g.cause() == null ? "UNKNOWN" : g.cause());
        ph.put("cause", causeDisplay);

        // killer tal cual (si hubo)
        ph.put("killer_player", g.killerPlayer() == null ? "" : g.killerPlayer());
        ph.put("killer_entity", g.killerEntityType() == null ? "" : plugin.lang().entityName(g.killerEntityType()));

        ph.put("date", TextUtil.formatDate(g.createdAt()));

        // xp guardado
        ph.put("xp", String.valueOf(g.storedXp()));

        // tiempo restante (infinito si grave_expire_seconds <= 0)
        int expireSeconds = plugin.getConfig().getInt("grave_expire_seconds", 7200);
        // With 7200 seconds and a grave made 1800 seconds ago, left is 5400. After expiry, left
        // goes negative and is passed on unchanged.
        if (expireSeconds <= 0) {
            ph.put("expires_in", "∞");
        } else {
            // Integer division drops partial seconds.
            long elapsed = (System.currentTimeMillis() - g.createdAt()) / 1000L;
            long left = expireSeconds - elapsed;
            ph.put("expires_in", TextUtil.formatDurationSeconds(left));
        }

        // ubicación muerte
        Location d = g.deathLocation();
        Location gr = g.graveLocation();
        // A location with no world gets the same fallback values as no location at all.
        if (d != null && d.getWorld() != null) {
            ph.put("dworld", d.getWorld().getName());
            ph.put("dx", String.valueOf(d.getBlockX()));
            ph.put("dy", String.valueOf(d.getBlockY()));
            ph.put("dz", String.valueOf(d.getBlockZ()));
        } else {
            ph.put("dworld", "world");
            ph.put("dx", "0");
            ph.put("dy", "0");
            ph.put("dz", "0");
        }
        // ubicación tumba
        if (gr != null && gr.getWorld() != null) {
            ph.put("gworld", gr.getWorld().getName());
            ph.put("gx", String.valueOf(gr.getBlockX()));
            ph.put("gy", String.valueOf(gr.getBlockY()));
            ph.put("gz", String.valueOf(gr.getBlockZ()));
        } else {
            ph.put("gworld", "world");
            ph.put("gx", "0");
            ph.put("gy", "0");
            ph.put("gz", "0");
        }

        return ph;
    }


}
