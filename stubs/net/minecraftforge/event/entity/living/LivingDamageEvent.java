// Stand-in for Forge's LivingDamageEvent: a living entity takes damage.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Carries no damage amount, unlike Forge's getAmount and setAmount.
 */
public class LivingDamageEvent {
    private final LivingEntity entity;
    private final DamageSource source;

    public LivingDamageEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }
}
