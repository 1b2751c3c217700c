// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block what, List<Block> blocks) {
        super(what);
        this.blocks = blocks;
    }

    /** The blocks the explosion destroys; removing one spares it. */
    public List<Block> blockList() { return blocks; }
}
