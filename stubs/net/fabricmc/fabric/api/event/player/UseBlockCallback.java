// Stand-in for Fabric API's UseBlockCallback: a player right-clicks a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public interface UseBlockCallback {
    /**
     * Registering mid-call, then passing, throws ConcurrentModificationException; Fabric keeps
     * iterating its earlier listeners.
     */
    Event<UseBlockCallback> EVENT = new Event<>(listeners -> (player, world, hand, hitResult) ->
            Event.firstResult(listeners, listener -> listener.interact(player, world, hand, hitResult)));

    InteractionResult interact(Player player, Level world, InteractionHand hand, BlockHitResult hitResult);
}
