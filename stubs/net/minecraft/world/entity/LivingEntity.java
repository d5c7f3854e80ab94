// Stand-in for Minecraft 1.21.9's LivingEntity: an entity that can be damaged and die.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(UUID uuid, Level level) {
        super(uuid, level);
    }
}
