// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private String text;

    public TextDisplay(Location location) { super(EntityType.TEXT_DISPLAY, location); }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void setAlignment(TextAlignment alignment) {}
}
