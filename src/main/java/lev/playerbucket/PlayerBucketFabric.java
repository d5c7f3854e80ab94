/*
 * Lets a player holding an empty bucket right-click another player to catch them. The caught
 * player is switched to spectator and locked to the catcher's camera, and the catcher receives a
 * named pufferfish bucket that stores the caught player's UUID in custom data. Four UUID-keyed
 * maps hold the shared state: the two-way caught/catcher link, the catch position, and the game
 * mode to restore. Using that bucket, running /escape, or either player dying or disconnecting all
 * lead to releaseCaughtPlayer, which clears the state, reverts matching items and teleports the
 * player to a safe spot. A tick handler caches the server and re-applies spectator mode and
 * camera.
 */
package lev.playerbucket;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class PlayerBucketFabric implements ModInitializer {
    public static final String MOD_ID = "playerbucket";

    /**
     * createBucketItem writes the caught UUID under this key and getCaughtId reads it back, so
     * changing it makes existing bucket items unrecognised.
     */
    private static final String CAUGHT_UUID_TAG = "PlayerBucketCaughtUuid";

    /**
     * Maps each caught player to their catcher. Together with catcherToCaught it forms a
     * one-to-one link, because tryCatchPlayer refuses a second catch on either side, so both maps
     * must change together.
     */
    private final Map<UUID, UUID> caughtToCatcher = new HashMap<>();
    private final Map<UUID, UUID> catcherToCaught = new HashMap<>();
    /**
     * Holds the caught player's position at the moment of capture, so /escape drops them back
     * where they were caught rather than where they drifted while spectating.
     */
    private final Map<UUID, Vec3> frozenAt = new HashMap<>();
    /**
     * Holds the game mode from before the catch, restored on release; a missing entry falls back
     * to survival.
     */
    private final Map<UUID, GameType> originalGameModes = new HashMap<>();

    /**
     * Set only by the end-of-tick callback, so it is null until the first tick finishes. Until
     * then getPlayer returns null, cleanupBucketItems does nothing and the op-immunity check is
     * skipped.
     */
    private MinecraftServer server;

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register(this::registerCommands);

        // Only server-side clicks by one player on another player are handled; every other entity
        // interaction passes through to normal behaviour.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!level.isClientSide() && player instanceof ServerPlayer catcher && entity instanceof ServerPlayer caught) {
                return tryCatchPlayer(catcher, caught, hand);
            }

            return InteractionResult.PASS;
        });

        // Right-clicking in the air releases the captive at the catcher's own position. PASS when
        // the item isn't a live player bucket lets normal item use continue.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (!level.isClientSide() && player instanceof ServerPlayer catcher) {
                return tryReleaseFromHand(catcher, hand, catcher.position()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }

            return InteractionResult.PASS;
        });

        // Right-clicking a block releases the captive into the space next to the clicked face.
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            if (!level.isClientSide() && player instanceof ServerPlayer catcher) {
                return tryReleaseFromHand(catcher, hand, releasePosition(hitResult)) ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }

            return InteractionResult.PASS;
        });

        // The server is cached before enforcement runs, so the first enforcement pass can already
        // look players up.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            this.server = server;
            keepCaughtPlayersSpectating();
        });

        // Death of either party ends the catch, because releaseForDisconnectOrDeath checks both
        // roles.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (entity instanceof ServerPlayer player) {
                releaseForDisconnectOrDeath(player);
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> releaseForDisconnectOrDeath(handler.getPlayer()));
    }

    private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess, Commands.CommandSelection environment) {
        // getPlayerOrException throws for a non-player source such as the console; both player
        // branches return 1.
        dispatcher.register(Commands.literal("escape")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    UUID playerId = player.getUUID();

                    if (!caughtToCatcher.containsKey(playerId)) {
                        player.sendSystemMessage(message("You are not caught in a bucket!", ChatFormatting.GRAY), false);
                        return 1;
                    }

                    // Read before releasing, because releaseCaughtPlayer deletes this mapping.
                    UUID catcherId = caughtToCatcher.get(playerId);
                    releaseCaughtPlayer(playerId, frozenAt.get(playerId), player.level());

                    player.sendSystemMessage(message("You escaped from the bucket!", ChatFormatting.GREEN), false);
                    ServerPlayer catcher = getPlayer(catcherId);
                    if (catcher != null) {
                        catcher.sendSystemMessage(message(player.getName().getString() + " escaped from your bucket!", ChatFormatting.YELLOW), false);
                    }

                    return 1;
                }));
    }

    /**
     * Returns PASS unless the catcher holds a plain bucket, so other items behave normally. Once a
     * bucket is involved, every outcome returns SUCCESS, including refusals, so the click is
     * consumed. Refusals are checked in order: target already caught, catcher already holding
     * someone, then target is an operator.
     */
    private InteractionResult tryCatchPlayer(ServerPlayer catcher, ServerPlayer caught, InteractionHand hand) {
        ItemStack held = catcher.getItemInHand(hand);
        if (!held.is(Items.BUCKET)) {
            return InteractionResult.PASS;
        }

        UUID catcherId = catcher.getUUID();
        UUID caughtId = caught.getUUID();

        if (caughtToCatcher.containsKey(caughtId)) {
            catcher.sendSystemMessage(message(caught.getName().getString() + " is already in a bucket!", ChatFormatting.RED), false);
            return InteractionResult.SUCCESS;
        }

        if (catcherToCaught.containsKey(catcherId)) {
            catcher.sendSystemMessage(message("You already have a player in your bucket!", ChatFormatting.RED), false);
            return InteractionResult.SUCCESS;
        }

        // This check depends on the cached server, so it is skipped before the first tick
        // completes.
        if (server != null && server.getPlayerList().isOp(new NameAndId(caught.getGameProfile()))) {
            catcher.sendSystemMessage(message(caught.getName().getString() + " is immune to being caught!", ChatFormatting.RED), false);
            return InteractionResult.SUCCESS;
        }

        // State is stored before the game mode changes, so the recorded mode is the one from
        // before spectator.
        caughtToCatcher.put(caughtId, catcherId);
        catcherToCaught.put(catcherId, caughtId);
        frozenAt.put(caughtId, caught.position());
        originalGameModes.put(caughtId, caught.gameMode.getGameModeForPlayer());

        // Takes one bucket from the stack. If the inventory is full, the player bucket is dropped
        // at the catcher with no pickup delay so it can be picked up at once.
        held.shrink(1);
        ItemStack playerBucket = createBucketItem(caught.getName().getString(), caughtId);
        if (!catcher.getInventory().add(playerBucket)) {
            ItemEntity dropped = catcher.drop(playerBucket, false, false);
            if (dropped != null) {
                dropped.setPickUpDelay(0);
            }
        }

        // The tick handler re-applies both of these every tick, in case something else changes the
        // mode or camera.
        caught.setGameMode(GameType.SPECTATOR);
        caught.setCamera(catcher);

        catcher.sendSystemMessage(message("You caught " + caught.getName().getString() + " in a bucket!", ChatFormatting.AQUA), false);
        caught.sendSystemMessage(message("You were caught by " + catcher.getName().getString() + "! Use /escape to get out.", ChatFormatting.RED), false);
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns true only when a release actually happens. The UUID on the item is used first to
     * confirm the item is a player bucket.
     */
    private boolean tryReleaseFromHand(ServerPlayer catcher, InteractionHand hand, Vec3 preferredPosition) {
        ItemStack item = catcher.getItemInHand(hand);
        UUID caughtId = getCaughtId(item);
        if (caughtId == null) {
            return false;
        }

        // The catcher's tracked player takes precedence over the id stored on the item.
        UUID catcherId = catcher.getUUID();
        if (catcherToCaught.containsKey(catcherId) && !caughtId.equals(catcherToCaught.get(catcherId))) {
            caughtId = catcherToCaught.get(catcherId);
        }

        // A leftover bucket whose player is no longer caught releases no one.
        if (!caughtToCatcher.containsKey(caughtId)) {
            return false;
        }

        // The hand gets a single empty bucket before release; cleanupBucketItems would otherwise
        // convert this slot as well.
        catcher.setItemInHand(hand, new ItemStack(Items.BUCKET));
        releaseCaughtPlayer(caughtId, preferredPosition, catcher.level());

        // Looked up after release. If the caught player is offline, the message says "player" and
        // only the catcher is notified.
        ServerPlayer caught = getPlayer(caughtId);
        String caughtName = caught == null ? "player" : caught.getName().getString();
        catcher.sendSystemMessage(message("You released " + caughtName + " from the bucket!", ChatFormatting.AQUA), false);
        if (caught != null) {
            caught.sendSystemMessage(message("You were released from the bucket!", ChatFormatting.GREEN), false);
        }
        return true;
    }

    /**
     * Iterates over a snapshot of the pairs. Pairs where either player is offline are skipped but
     * kept, so enforcement resumes when both are online again.
     */
    private void keepCaughtPlayersSpectating() {
        for (Map.Entry<UUID, UUID> entry : new HashSet<>(caughtToCatcher.entrySet())) {
            ServerPlayer caught = getPlayer(entry.getKey());
            ServerPlayer catcher = getPlayer(entry.getValue());

            if (caught == null || catcher == null) {
                continue;
            }

            if (caught.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
                caught.setGameMode(GameType.SPECTATOR);
            }

            caught.setCamera(catcher);
        }
    }

    /**
     * Handles each role on its own. A caught player is released at their own position. A catcher's
     * captive is released at the captive's position, or at the catcher's position if the captive
     * is offline. Both cases use the departing player's level.
     */
    private void releaseForDisconnectOrDeath(ServerPlayer player) {
        UUID playerId = player.getUUID();

        if (caughtToCatcher.containsKey(playerId)) {
            releaseCaughtPlayer(playerId, player.position(), player.level());
        }

        if (catcherToCaught.containsKey(playerId)) {
            UUID caughtId = catcherToCaught.get(playerId);
            ServerPlayer caught = getPlayer(caughtId);
            releaseCaughtPlayer(caughtId, caught == null ? player.position() : caught.position(), player.level());
        }
    }

    /**
     * Game mode, bucket items and all map entries are cleared whether or not the caught player is
     * online. Camera, mode and position are restored only if they are found. The teleport goes to
     * fallbackWorld, which can be a different dimension from the one the caught player is in.
     */
    private void releaseCaughtPlayer(UUID caughtId, Vec3 preferredPosition, ServerLevel fallbackWorld) {
        GameType originalGameMode = originalGameModes.remove(caughtId);
        cleanupBucketItems(caughtId);

        caughtToCatcher.remove(caughtId);
        catcherToCaught.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        frozenAt.remove(caughtId);

        ServerPlayer caught = getPlayer(caughtId);
        if (caught == null) {
            return;
        }

        // A null preferred position happens when frozenAt has no entry; the player's current
        // position is used instead.
        Vec3 releasePosition = findSafeReleasePosition(fallbackWorld, preferredPosition == null ? caught.position() : preferredPosition);
        // The camera is reset to the player before leaving spectator mode.
        caught.setCamera(caught);
        caught.setGameMode(originalGameMode == null ? GameType.SURVIVAL : originalGameMode);
        caught.teleportTo(
                fallbackWorld,
                releasePosition.x,
                releasePosition.y,
                releasePosition.z,
                Collections.emptySet(),
                caught.getYRot(),
                caught.getXRot(),
                false
        );
    }

    /**
     * Turns every slot in each online player's inventory that holds a bucket for this UUID into a
     * single empty bucket. Copies elsewhere keep their tag, but tryReleaseFromHand ignores them
     * once the UUID is gone from caughtToCatcher.
     */
    private void cleanupBucketItems(UUID caughtId) {
        if (server == null) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                if (caughtId.equals(getCaughtId(player.getInventory().getItem(slot)))) {
                    player.getInventory().setItem(slot, new ItemStack(Items.BUCKET));
                }
            }

            player.getInventory().setChanged();
        }
    }

    /**
     * Tries the block containing the preferred point first, then square rings of radius 1 to 12,
     * checking each column from 3 blocks above to 3 below. Ring r has 8r columns, so radius 1
     * checks 8 and radius 2 checks 16. A hit returns the block's bottom centre, for example
     * (x+0.5, y, z+0.5). If nothing is found, preferred is returned unchanged and not centred.
     */
    private Vec3 findSafeReleasePosition(ServerLevel level, Vec3 preferred) {
        BlockPos centered = BlockPos.containing(preferred.x, preferred.y, preferred.z);
        if (isSafeForPlayer(level, centered)) {
            return Vec3.atBottomCenterOf(centered);
        }

        // Search outward ring by ring, checking a few blocks above and below each column.
        for (int radius = 1; radius <= 12; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Skips interior cells that smaller radii already covered; for example, at
                    // radius 2 only cells where |x| or |z| equals 2 remain.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }

                    // Higher candidates are preferred within each column.
                    for (int y = 3; y >= -3; y--) {
                        BlockPos candidate = centered.offset(x, y, z);
                        if (isSafeForPlayer(level, candidate)) {
                            return Vec3.atBottomCenterOf(candidate);
                        }
                    }
                }
            }
        }

        return preferred;
    }

    /**
     * Needs air at feet and head, so water or plants fail. The ground below must be non-air, have
     * a collision shape, and not be a dangerous block.
     */
    private boolean isSafeForPlayer(Level level, BlockPos feetPos) {
        BlockState feet = level.getBlockState(feetPos);
        BlockState head = level.getBlockState(feetPos.above());
        BlockState ground = level.getBlockState(feetPos.below());

        return feet.isAir()
                && head.isAir()
                && !ground.isAir()
                && !ground.getCollisionShape(level, feetPos.below()).isEmpty()
                && !isDangerous(ground);
    }

    /**
     * These blocks are rejected as ground even though they are solid.
     */
    private boolean isDangerous(BlockState state) {
        return state.is(Blocks.LAVA)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.MAGMA_BLOCK);
    }

    /**
     * Takes the block next to the one clicked, in the direction of the hit face. Clicking the top
     * of (0,64,0) gives (0.5,65,0.5).
     */
    private Vec3 releasePosition(BlockHitResult hitResult) {
        return Vec3.atBottomCenterOf(hitResult.getBlockPos().relative(hitResult.getDirection()));
    }

    /**
     * The item's name shows the caught player, and the UUID stored as a string is what links the
     * item back to the tracked state.
     */
    private ItemStack createBucketItem(String playerName, UUID caughtId) {
        ItemStack bucket = new ItemStack(Items.PUFFERFISH_BUCKET);
        bucket.set(DataComponents.CUSTOM_NAME, Component.literal(playerName + " Bucket").withStyle(ChatFormatting.AQUA));

        CompoundTag tag = new CompoundTag();
        tag.putString(CAUGHT_UUID_TAG, caughtId.toString());
        bucket.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return bucket;
    }

    /**
     * Ordinary pufferfish buckets lack the tag, so they are never treated as player buckets.
     */
    private boolean isBucketItem(ItemStack item) {
        CustomData customData = item.get(DataComponents.CUSTOM_DATA);
        return !item.isEmpty() && item.is(Items.PUFFERFISH_BUCKET) && customData != null && customData.copyTag().contains(CAUGHT_UUID_TAG);
    }

    /**
     * Returns null for items that aren't player buckets, or whose stored string UUID.fromString
     * rejects.
     */
    private UUID getCaughtId(ItemStack item) {
        if (!isBucketItem(item)) {
            return null;
        }

        CustomData customData = item.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return null;
        }

        try {
            return UUID.fromString(customData.copyTag().getStringOr(CAUGHT_UUID_TAG, ""));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private Component message(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color);
    }

    /**
     * Null when the server isn't cached yet, the id is null, or the player is offline.
     */
    private ServerPlayer getPlayer(UUID playerId) {
        return server == null || playerId == null ? null : server.getPlayerList().getPlayer(playerId);
    }
}
