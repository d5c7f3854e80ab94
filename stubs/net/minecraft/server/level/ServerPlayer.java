// Stand-in for Minecraft 1.21.9's ServerPlayer: game mode, camera, system messages and teleports.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Keeps game mode, camera and position as plain fields with no client; the overlay flag of
 * sendSystemMessage is ignored, so action-bar messages print like chat.
 */
public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private Entity camera = this;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public boolean setGameMode(GameType gameType) {
        if (gameMode.gameType == gameType) {
            return false;
        }
        gameMode.gameType = gameType;
        return true;
    }

    public Entity getCamera() {
        return camera;
    }

    public void setCamera(Entity entity) {
        camera = entity == null ? this : entity;
    }

    /** The server prints each message the player receives. */
    public void sendSystemMessage(Component message) {
        level().output.add("[" + getName().getString() + "] " + message.getString());
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        sendSystemMessage(message);
    }

    /** Relative has no constants here, so the coordinates are always absolute. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        this.level = level;
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        return true;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
