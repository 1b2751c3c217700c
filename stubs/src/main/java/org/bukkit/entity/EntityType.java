// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, ARROW, ITEM, ARMOR_STAND, TEXT_DISPLAY, UNKNOWN
}
