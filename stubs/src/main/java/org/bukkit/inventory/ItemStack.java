// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    /**
     * Only the material is compared, whereas Bukkit also compares durability and item meta.
     */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type; }

    @Override
    public ItemStack clone() { return new ItemStack(type, amount); }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        return new ItemStack(Material.valueOf(String.valueOf(args.get("type"))), ((Number) args.getOrDefault("amount", 1)).intValue());
    }

    @Override
    public String toString() { return amount + "x" + type; }
}
