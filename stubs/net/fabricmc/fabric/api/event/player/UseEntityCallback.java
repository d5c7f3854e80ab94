// Stand-in for Fabric API's UseEntityCallback: a player right-clicks an entity.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public interface UseEntityCallback {
    /**
     * Registering a listener mid-call, then passing, throws ConcurrentModificationException;
     * Fabric keeps iterating earlier listeners.
     */
    Event<UseEntityCallback> EVENT = new Event<>(listeners -> (player, world, hand, entity, hitResult) ->
            Event.firstResult(listeners, listener -> listener.interact(player, world, hand, entity, hitResult)));

    InteractionResult interact(Player player, Level world, InteractionHand hand, Entity entity, EntityHitResult hitResult);
}
