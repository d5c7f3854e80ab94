// Stand-in for Minecraft 1.21.9's InteractionHand; the stand-in server's actions only use the main hand.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
