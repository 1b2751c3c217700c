// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPistonRetractEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    public BlockPistonRetractEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = blocks;
    }

    /** The blocks the piston moves. */
    public List<Block> getBlocks() { return blocks; }
}
