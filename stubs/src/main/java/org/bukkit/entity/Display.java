// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    protected Display(EntityType type, Location location) { super(type, location); }

    // How a display faces the viewer only matters to a renderer, which the stand-in has not.
    public void setBillboard(Billboard billboard) {}
}
