// Stand-in for Minecraft 1.21.9's ServerLevel: the server's world, as its Level stand-in holds it.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
