// Stand-in for Minecraft 1.21.9's SoundEvent: a sound by its id.
package net.minecraft.sounds;

public record SoundEvent(String location) {
}
