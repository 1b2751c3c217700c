// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

public class Inventory {
    protected final ItemStack[] contents;
    final String title;
    private final InventoryHolder holder;
    private final Location location;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title, Location location) {
        this.contents = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.location = location;
    }

    public InventoryHolder getHolder() { return holder; }
    public Location getLocation() { return location; }
    public List<HumanEntity> getViewers() { return viewers; }
    public void setItem(int index, ItemStack item) { contents[index] = item; }
    public ItemStack[] getContents() { return contents.clone(); }
    public void clear() { Arrays.fill(contents, null); }

    public void setContents(ItemStack[] items) {
        if (items.length > contents.length) throw new IllegalArgumentException("Invalid inventory size; expected " + contents.length + " or less");
        clear();
        System.arraycopy(items, 0, contents, 0, items.length);
    }

    /** Slots that addItem fills. */
    protected int storageSize() { return contents.length; }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item is skipped silently here, whereas Bukkit rejects it with an exception.
            if (item == null || item.getType().isAir()) continue;
            int n = item.getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < storageSize() && n > 0; slot++) {
                    ItemStack have = contents[slot];
                    if (pass == 0 ? !item.isSimilar(have) : have != null) continue;
                    if (have == null) contents[slot] = have = new ItemStack(item.getType(), 0);
                    // Only the item's own stack limit caps a slot, whereas Bukkit also caps it by
                    // the inventory's maximum stack size.
                    int moved = Math.min(n, item.getMaxStackSize() - have.getAmount());
                    have.setAmount(have.getAmount() + moved);
                    n -= moved;
                }
            }
            if (n > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(n);
                left.put(i, rest);
            }
        }
        return left;
    }
}
