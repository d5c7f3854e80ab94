// Stand-in for Minecraft 1.21.9's Level: a flat world (stone below y = 64, air from 64 up) whose
// blocks can be set, the items lying in it, its heights, and what its players see and hear.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class Level {
    public final List<ItemEntity> items = new ArrayList<>();
    /** Messages and sounds in the order they happened, printed by the server after each tick. */
    public final List<String> output = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public boolean isClientSide() {
        return false;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, (pos.y() < 64 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
    }

    public void setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        output.add("sound " + sound.location());
    }

    /** The spot above the highest block that blocks motion in the column; no leaves exist here. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        for (int y = 319; y >= -64; y--) {
            if (getBlockState(new BlockPos(pos.x(), y, pos.z())).blocksMotion()) {
                return new BlockPos(pos.x(), y + 1, pos.z());
            }
        }
        return new BlockPos(pos.x(), -64, pos.z());
    }

    public void addFreshEntity(ItemEntity item) {
        items.add(item);
    }
}
