// Stand-in for Minecraft 1.21.9's CommandBuildContext, handed to command registration.
package net.minecraft.commands;

public interface CommandBuildContext {
}
