// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {
    private final List<Block> blocks;

    public EntityExplodeEvent(List<Block> blocks) { this.blocks = blocks; }

    /** The blocks the explosion destroys; removing one spares it. */
    public List<Block> blockList() { return blocks; }
}
