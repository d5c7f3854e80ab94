// Stand-in for Minecraft 1.21.9's Entity: an id, a level, a position and a facing.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stores id, level, position and facing; setPos stores only the point and moves no bounding box as
 * the game does.
 */
public abstract class Entity {
    private final UUID uuid;
    protected Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    protected float yRot;
    protected float xRot;

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}
