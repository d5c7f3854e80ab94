// Stand-in for Minecraft 1.21.9's SoundSource: the volume slider a sound belongs to.
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
