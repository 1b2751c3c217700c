// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit;

/**
 * Only the constants listed here exist, unlike Bukkit's full material list.
 */
public enum Material {
    AIR(false, 64), CAVE_AIR(false, 64), VOID_AIR(false, 64),
    STONE(true, 64), BEDROCK(true, 64), DIRT(true, 64), COBBLESTONE(true, 64), CHEST(true, 64),
    HOPPER(true, 64), PISTON(true, 64), TNT(true, 64),
    LAVA(false, 64), WATER(false, 64), FIRE(false, 64), SOUL_FIRE(false, 64), TORCH(false, 64),
    DIAMOND(false, 64), BREAD(false, 64), ENDER_PEARL(false, 16),
    DIAMOND_SWORD(false, 1), SHIELD(false, 1), DIAMOND_HELMET(false, 1), DIAMOND_CHESTPLATE(false, 1),
    DIAMOND_LEGGINGS(false, 1), DIAMOND_BOOTS(false, 1);

    private final boolean solid;
    private final int maxStackSize;

    Material(boolean solid, int maxStackSize) {
        this.solid = solid;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return maxStackSize; }
}
