// Stand-in for Minecraft 1.21.9's Relative: the teleport coordinates taken as relative. The mod
// passes none, so the stand-in has none.
package net.minecraft.world.entity;

public enum Relative {
}
