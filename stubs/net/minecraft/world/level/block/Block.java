// Stand-in for Minecraft 1.21.9's Block: a kind of block, solid or not.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    /** A solid block has a collision shape and blocks motion. */
    public Block(boolean solid) {
        this.defaultState = new BlockState(this, solid);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
