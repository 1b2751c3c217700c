/*
 * Runs rule checks on a fresh server from ServerTest. Each test shapes blocks or a player through
 * console lines, then calls SafeLocationFinder, AccessMode.fromConfig or a death, and compares the
 * results with fixed expectations: locations as block coordinates, deaths as stored grave XP plus
 * the XP each PlayerDeathEvent drops.
 */
package com.telnenor.gravechestno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telnenor.gravechestno.util.AccessMode;
import com.telnenor.gravechestno.util.SafeLocationFinder;
import com.telnenor.gravechestno.util.SafeLocationFinder.SearchBudget;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;

class RulesTest extends ServerTest {

    private static List<Integer> block(Location l) { return List.of(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Test
    void safeSpotSearchesTheStartColumnUpThenDownBeforeTheNextRing() throws Exception {
        World w = world();
        // Unset terrain is stone below y 64, so stone at 64 and 65 leaves 66 as the first open
        // block of the start column.
        run("block 0 64 0 STONE", "block 0 65 0 STONE");
        assertEquals(List.of(0, 66, 0), block(SafeLocationFinder.findSafeNear(new Location(w, 0, 64, 0), 3)));

        run("block 10 63 10 LAVA");
        Location nearLava = SafeLocationFinder.findSafeNear(new Location(w, 10, 64, 10), 3);
        // The larger of the x and z offsets is the ring number; expecting 2 means ring 1, around
        // the lava column, is passed over too.
        assertEquals(2, Math.max(Math.abs(nearLava.getBlockX() - 10), Math.abs(nearLava.getBlockZ() - 10)));

        // A budget of 0 is expected to give null at the same start where the shorter call found a
        // spot.
        assertNull(SafeLocationFinder.findSafeNear(new Location(w, 0, 64, 0), 3, 8, false, new SearchBudget(0), false));
        assertNull(SafeLocationFinder.findSafeNear(new Location(w, 200, 64, 200), 0, 8, false, new SearchBudget(100), true));
    }

    @Test
    void lavaEdgeSearchKeepsTheNearestRingAndPrefersLavaWithinIt() throws Exception {
        World w = world();
        run("block 2 63 0 LAVA");
        // The start is kept although lava lies two blocks away, because the nearest ring with a
        // spot wins.
        assertEquals(List.of(0, 64, 0), block(SafeLocationFinder.findSafeNearLavaEdge(new Location(w, 0, 64, 0), 3, 2, 3)));

        run("block 30 64 30 STONE", "block 32 63 32 LAVA");
        // Ring 0 is filled with stone; the expected 31 64 31 is the ring-1 cell diagonal to the
        // lava at 32 63 32.
        Location edge = SafeLocationFinder.findSafeNearLavaEdge(new Location(w, 30, 64, 30), 1, 0, 3);
        assertEquals(List.of(31, 64, 31), block(edge));

        assertNull(SafeLocationFinder.findSafeNearLavaEdge(new Location(w, 40, 64, 40), 3, 2, 3));
    }

    @Test
    void accessModeParsesAnyCaseAndFallsBackToPrivate() {
        assertEquals(AccessMode.KILLER, AccessMode.fromConfig(" killer "));
        assertEquals(AccessMode.PUBLIC, AccessMode.fromConfig("Public"));
        assertEquals(AccessMode.PRIVATE, AccessMode.fromConfig("nobody"));
        assertEquals(AccessMode.PRIVATE, AccessMode.fromConfig(null));
    }

    @Test
    void storedXpFollowsTheLevelTableAndCapsTheDrop() throws Exception {
        List<Integer> dropped = new ArrayList<>();
        // The MONITOR listener logs each death's dropped XP in order, so dropped.get(i) belongs to
        // case i.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void seen(PlayerDeathEvent e) { dropped.add(e.getDroppedExp()); }
        }, plugin());
        run("join Steve");
        int[][] cases = {{25, 10}, {100, 20}, {150, 32}, {0, 10}};
        int[] stored = {44, 550, 1628, 0};
        int[] drop = {70, 0, 0, 70};
        for (int i = 0; i < cases.length; i++) {
            config("xp_save_percent", cases[i][0]);
            run("give Steve DIAMOND 1", "xp Steve " + cases[i][1] + (cases[i][1] == 10 ? " 0.5" : ""), "die Steve FALL");
            assertEquals(stored[i], grave("Steve").storedXp());
            assertEquals(drop[i], dropped.get(i));
        }

        config("xp_save_percent", 100);
        player("Steve").setTotalExperience(40);
        run("die Steve FALL");
        assertEquals(40, grave("Steve").storedXp());
    }
}
