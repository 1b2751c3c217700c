// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
