// Stand-in for Minecraft 1.21.9's Blocks: the seven blocks the mod and the stand-in server use.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block(false);
    public static final Block STONE = new Block(true);
    public static final Block LAVA = new Block(false);
    public static final Block FIRE = new Block(false);
    public static final Block SOUL_FIRE = new Block(false);
    public static final Block CACTUS = new Block(true);
    public static final Block MAGMA_BLOCK = new Block(true);
}
