// Stand-in for Minecraft 1.21.9's EntityHitResult: the entity a player clicked.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        this.entity = entity;
    }
}
