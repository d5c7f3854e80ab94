// Stand-in for Minecraft 1.21.9's Vec3: an exact position.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atBottomCenterOf(BlockPos pos) {
        return new Vec3(pos.x() + 0.5, pos.y(), pos.z() + 0.5);
    }

    /**
     * Minecraft gives (x, y, z); here x y z.
     */
    @Override
    public String toString() {
        return x + " " + y + " " + z;
    }
}
