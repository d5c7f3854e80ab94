// Stand-in for Minecraft 1.21.9's InteractionResult: whether an interaction was used or passed on.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS
}
