// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

/** 36 storage slots, then boots, leggings, chestplate and helmet, then the offhand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(null, 41, "Inventory", null); }

    @Override
    protected int storageSize() { return 36; }

    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(contents, 0, 36); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(contents, 36, 40); }
    public void setArmorContents(ItemStack[] items) { System.arraycopy(items, 0, contents, 36, 4); }
    public void setItemInOffHand(ItemStack item) { contents[40] = item; }

    public ItemStack getItemInOffHand() {
        return contents[40] == null ? new ItemStack(Material.AIR) : contents[40];
    }
}
