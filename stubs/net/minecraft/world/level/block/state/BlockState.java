// Stand-in for Minecraft 1.21.9's BlockState: a block placed in the world.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final boolean solid;

    public BlockState(Block block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    /**
     * Only AIR counts here, while Minecraft also counts cave air and void air.
     */
    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean blocksMotion() {
        return solid;
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return new VoxelShape(!solid);
    }
}
