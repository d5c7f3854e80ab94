// Stand-in for Minecraft 1.21.9's Heightmap: the kind of surface a column's height is taken from.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
