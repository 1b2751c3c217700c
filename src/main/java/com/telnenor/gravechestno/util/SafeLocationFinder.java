/*
 * Searches the blocks around a start location for a spot a player can stand in, either a generally
 * safe spot or one close to lava without touching it. Both searches walk square rings outward from
 * the start column, check Y levels near the start Y in each column, and stop at the first ring
 * that yields a result. Each candidate check spends one unit from a SearchBudget that is shared
 * across the whole call, so callers can cap block reads and get null once it runs out. Results are
 * block-centred Locations (x+0.5, z+0.5) at feet height.
 */
package com.telnenor.gravechestno.util;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class SafeLocationFinder {

    /* =========================
     * Search budget
     * ========================= */

    public static final class SearchBudget {
        /**
         * Number of candidate checks still allowed. It never starts below 1, so a cap of zero or
         * less still permits one check.
         */
        private int remaining;

        public SearchBudget(int maxCandidates) {
            this.remaining = Math.max(1, maxCandidates);
        }

        /**
         * Spends one unit and returns true, or returns false with no change once nothing is left.
         * safeSpot and lavaEdgeSpotDistance call this once per candidate before they read any
         * blocks.
         */
        public boolean tryCandidate() {
            if (this.remaining <= 0) return false;
            this.remaining--;
            return true;
        }

        public boolean exhausted() {
            return this.remaining <= 0;
        }

        public int remaining() {
            return this.remaining;
        }
    }

    private SafeLocationFinder() {
    }

    /* =========================
     * Safe scan
     * ========================= */

    /**
     * Finds a nearby "safe" 1x2 standing spot:
     * - feet block is air-like
     * - head block is air-like
     * - block below is solid and not LAVA/FIRE/BEDROCK
     * - no lava in the 3x3x3 cube around the feet block
     *
     * Search order:
     * - rings expand by max(dx, dz) so the area opens up like a square (1x1, 3x3, 5x5, ...)
     * - inside each ring: vertical scan first (closest Y), only then next XZ
     * - fallback (only if useHighestFallback=true): highest block at column (safe.. but exposed)
     */
    public static Location findSafeNear(Location start, int horizontalRadius, int verticalRadius, boolean useHighestFallback) {
        // Uses an effectively unlimited budget and does not skip columns in unloaded chunks.
        return findSafeNear(
                start,
                horizontalRadius,
                verticalRadius,
                useHighestFallback,
                new SearchBudget(Integer.MAX_VALUE),
                false
        );
    }

    /**
     * Returns null when the start has no world, the budget is null, the budget runs out, or no
     * ring up to the radius yields a spot.
     */
    public static Location findSafeNear(Location start, int horizontalRadius, int verticalRadius, boolean useHighestFallback,
                                        SearchBudget budget, boolean preferLoadedChunks) {
        World world = start.getWorld();
        if (world == null) return null;
        if (budget == null) return null;

        int cx = start.getBlockX();
        int cy = start.getBlockY();
        int cz = start.getBlockZ();

        // minY leaves one block below the feet for ground, and maxY keeps the head inside the
        // world, matching the bounds check in safeSpot.
        int minY = world.getMinHeight() + 1;
        int maxY = world.getMaxHeight() - 2; // feet+head fit

        // Negative radii are clamped to 0, which checks only the start column at the start Y.
        int hr = Math.max(0, horizontalRadius);
        int vr = Math.max(0, verticalRadius);

        // Ring 0 is the start column alone. Ring r covers the perimeter of a (2r+1)-wide square,
        // so ring 1 has 8 columns and ring 2 has 16.
        for (int ring = 0; ring <= hr; ring++) {
            if (budget.exhausted()) return null;

            for (int dx = -ring; dx <= ring; dx++) {
                if (budget.exhausted()) return null;

                for (int dz = -ring; dz <= ring; dz++) {
                    if (budget.exhausted()) return null;
                    // Interior columns were already covered by earlier rings.
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue; // only perimeter of the square

                    int x = cx + dx;
                    int z = cz + dz;

                    // skip unloaded chunks when only loaded ones may be searched
                    if (preferLoadedChunks && !world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }

                    // 1) scan vertical near the start Y
                    Location best = scanVertical(world, x, z, cy, vr, minY, maxY, budget);
                    // The first hit wins, so within a ring the column reached first in dx-then-dz
                    // order beats the others, whatever their exact distance.
                    if (best != null) return best;

                    // Without the fallback, a column with no safe spot within vr of the start Y is
                    // passed over.
                    if (!useHighestFallback) continue;
                    if (budget.exhausted()) return null;

                    // 2) fallback: highest non-air (exposed but safe..) then do a tiny vertical check around it
                    int hy = world.getHighestBlockYAt(x, z);          // highest solid/non-air
                    // Clamps the standing Y into range. For example, a top block at 70 gives baseY
                    // 71, and a column that reaches the world ceiling is clamped to maxY.
                    int baseY = Math.min(maxY, Math.max(minY, hy + 1)); // stand on top

                    // Tries standing directly on the surface first, which costs one budget unit.
                    Location onTop = safeSpot(new Location(world, x + 0.5, baseY, z + 0.5), budget);
                    if (onTop != null) return onTop;

                    // The check around the surface covers at most 8 blocks up and down, or fewer
                    // if vr is smaller. It checks baseY again and spends another unit on it.
                    int smallVr = Math.min(8, vr);
                    best = scanVertical(world, x, z, baseY, smallVr, minY, maxY, budget);
                    if (best != null) return best;

                    if (budget.exhausted()) return null;
                }
            }
        }

        // Every ring up to hr was searched without finding a spot.
        return null;
    }

    /**
     * Never uses the highest-block fallback.
     */
    public static Location findSafeNear(Location start, int horizontalRadius) {
        // Fixed vertical radius of 8 with an unlimited budget.
        return findSafeNear(start, horizontalRadius, 8, false);
    }

    public static Location findSafeNearLavaEdge(Location start, int horizontalRadius, int verticalRadius, int maxLavaDistance) {
        // Unlimited budget, and columns in unloaded chunks are not skipped.
        return findSafeNearLavaEdge(
                start,
                horizontalRadius,
                verticalRadius,
                maxLavaDistance,
                new SearchBudget(Integer.MAX_VALUE),
                false
        );
    }

    /**
     * Finds a standing spot close to lava (within maxLavaDistance) without touching it.
     * Within the first ring that has candidates, the spot nearest to lava wins,
     * ties broken by horizontal and then vertical distance from the start.
     */
    public static Location findSafeNearLavaEdge(Location start, int horizontalRadius, int verticalRadius, int maxLavaDistance,
                                                SearchBudget budget, boolean preferLoadedChunks) {
        World world = start.getWorld();
        if (world == null) return null;
        if (budget == null) return null;

        int cx = start.getBlockX();
        int cy = start.getBlockY();
        int cz = start.getBlockZ();

        // Same Y bounds as findSafeNear, for the same reasons.
        int minY = world.getMinHeight() + 1;
        int maxY = world.getMaxHeight() - 2;

        int hr = Math.max(0, horizontalRadius);
        int vr = Math.max(0, verticalRadius);

        for (int ring = 0; ring <= hr; ring++) {
            if (budget.exhausted()) return null;

            // These reset for each ring, so a spot in a nearer ring always beats one farther out,
            // even if it lies farther from lava.
            Location best = null;
            int bestLavaDistance = Integer.MAX_VALUE;
            double bestScore = Double.MAX_VALUE;

            // Scanning stops once the budget runs out, but a best already found in this ring is
            // still returned.
            for (int dx = -ring; dx <= ring && !budget.exhausted(); dx++) {
                for (int dz = -ring; dz <= ring && !budget.exhausted(); dz++) {
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;

                    int x = cx + dx;
                    int z = cz + dz;

                    if (preferLoadedChunks && !world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }

                    for (int dy = 0; dy <= vr && !budget.exhausted(); dy++) {
                        // dy 0 checks the start Y once, and each later dy checks above and then
                        // below. For example, vr 2 visits cy, cy+1, cy-1, cy+2, cy-2.
                        int[] ys = dy == 0 ? new int[]{cy} : new int[]{cy + dy, cy - dy};
                        for (int y : ys) {
                            if (y < minY || y > maxY) continue;
                            if (budget.exhausted()) continue;

                            Location candidate = new Location(world, x + 0.5, y, z + 0.5);
                            int lavaDistance = lavaEdgeSpotDistance(candidate, maxLavaDistance, budget);
                            // A negative value means the spot cannot be stood in or has no lava
                            // within range.
                            if (lavaDistance < 0) continue;

                            double baseDistance = (dx * dx) + (dz * dz);
                            // Lava distance dominates because of the 1000 weight. For example,
                            // lava 1 block away with dx=1, dz=2 and y two above the start scores
                            // 1000 + 5 + 0.3 = 1005.3.
                            double score = (lavaDistance * 1000.0) + baseDistance + (Math.abs(y - cy) * 0.15);
                            // A strictly smaller lava distance replaces the best outright, while
                            // an equal one needs a lower score, so on a full tie the first
                            // candidate scanned is kept.
                            if (lavaDistance < bestLavaDistance || (lavaDistance == bestLavaDistance && score < bestScore)) {
                                best = candidate;
                                bestLavaDistance = lavaDistance;
                                bestScore = score;
                            }
                        }
                    }
                }
            }

            if (best != null) {
                return best;
            }
        }

        return null;
    }

    /* =========================
     * Internals
     * ========================= */

    private static int lavaEdgeSpotDistance(Location feet, int maxLavaDistance, SearchBudget budget) {
        // Spends budget before any block is read, so a rejected candidate still costs one unit.
        if (!budget.tryCandidate()) return -1;

        World world = feet.getWorld();
        if (world == null) return -1;

        int x = feet.getBlockX();
        int y = feet.getBlockY();
        int z = feet.getBlockZ();
        // Rejects feet Y values at which the ground or head block would fall outside the world.
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) return -1;

        Block occupied = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block ground = world.getBlockAt(x, y - 1, z);

        if (!isAirLike(occupied.getType()) || !isAirLike(head.getType())) return -1;

        Material g = ground.getType();
        // The ground must be solid, and bedrock and burning or lava blocks are refused.
        if (isAirLike(g) || g == Material.BEDROCK || !g.isSolid()
                || g == Material.LAVA || g == Material.FIRE || g == Material.SOUL_FIRE) {
            return -1;
        }

        // Lava is banned only at head level around the spot, because lava beside the feet or the
        // ground block is what this search looks for.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (world.getBlockAt(x + dx, y + 1, z + dz).getType() == Material.LAVA) return -1;
            }
        }

        int bestLavaRing = Integer.MAX_VALUE;
        // A maximum distance of zero or less is treated as 1.
        int scanDistance = Math.max(1, maxLavaDistance);
        for (int dx = -scanDistance; dx <= scanDistance; dx++) {
            for (int dz = -scanDistance; dz <= scanDistance; dz++) {
                // ring is the larger of |dx| and |dz|, and the feet column itself (ring 0) is
                // skipped.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                if (ring == 0 || ring > scanDistance) continue;

                // Lava counts when it sits at feet level or one block lower, beside the spot or
                // beside its ground.
                if (world.getBlockAt(x + dx, y, z + dz).getType() == Material.LAVA
                        || world.getBlockAt(x + dx, y - 1, z + dz).getType() == Material.LAVA) {
                    bestLavaRing = Math.min(bestLavaRing, ring);
                }
            }
        }

        // Returns the nearest ring that holds lava, for example 2 for lava two blocks east of the
        // feet, or -1 if there is none.
        return bestLavaRing == Integer.MAX_VALUE ? -1 : bestLavaRing;
    }

    /**
     * Returns the first safe spot in the order cy, cy+1, cy-1, cy+2 and so on up to vr. Y values
     * outside minY..maxY are skipped without spending budget.
     */
    private static Location scanVertical(World world, int x, int z, int cy, int vr, int minY, int maxY, SearchBudget budget) {
        // Same Y first, then above, then below
        for (int dy = 0; dy <= vr; dy++) {
            if (budget.exhausted()) return null;

            int ydHigh = cy + dy;
            if (ydHigh >= minY && ydHigh <= maxY) {
                Location loc = new Location(world, x + 0.5, ydHigh, z + 0.5);
                Location safe = safeSpot(loc, budget);
                if (safe != null) return safe;
            }

            if (dy == 0) continue; // same Y is checked only once

            if (budget.exhausted()) return null;

            int ydLow = cy - dy;
            if (ydLow >= minY && ydLow <= maxY) {
                Location loc = new Location(world, x + 0.5, ydLow, z + 0.5);
                Location safe = safeSpot(loc, budget);
                if (safe != null) return safe;
            }
        }

        return null;
    }

    /**
     * Returns a centred standing Location or null. It spends one budget unit up front even when
     * the check fails.
     */
    private static Location safeSpot(Location feet, SearchBudget budget) {
        if (!budget.tryCandidate()) return null;

        World world = feet.getWorld();
        if (world == null) return null;

        int x = feet.getBlockX();
        int y = feet.getBlockY();
        int z = feet.getBlockZ();

        // Make sure head does not go out of world
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) return null;

        Block occupied = world.getBlockAt(x, y, z); // feet
        Block head = world.getBlockAt(x, y + 1, z);
        Block ground = world.getBlockAt(x, y - 1, z);

        if (!isAirLike(occupied.getType()) || !isAirLike(head.getType())) return null;

        Material g = ground.getType();
        // Non-solid ground such as water fails isSolid, and bedrock is refused explicitly.
        if (isAirLike(g) || g == Material.BEDROCK || !g.isSolid()) return null;
        if (g == Material.LAVA || g == Material.FIRE || g == Material.SOUL_FIRE) return null;

        // Avoid standing near lava sources/flows.
        for (int dx = -1; dx <= 1; dx++) {
            // This 3x3x3 check covers the ground, feet and head layers, which is stricter than the
            // lava-edge search that only bans lava at head level.
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block near = world.getBlockAt(x + dx, y + dy, z + dz);
                    if (near.getType() == Material.LAVA) return null;
                }
            }
        }

        // Builds a new block-centred Location instead of returning the input, so any yaw and pitch
        // are not carried over.
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    private static boolean isAirLike(Material m) {
        return m.isAir() || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }
}
