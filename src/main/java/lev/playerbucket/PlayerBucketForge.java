/*
 * Lets a player right-click another player while holding an empty bucket to "catch" them: the
 * target is switched to spectator with their camera locked on the catcher, and the catcher
 * receives a named pufferfish bucket whose custom data holds the target's UUID. The target gets
 * free when the holder right-clicks with that bucket after a cooldown, when they type the answer
 * to a generated arithmetic problem in chat, when a dropped bucket item expires, or when either
 * side dies or logs out, and each of these paths ends in releaseCaughtPlayer. All state lives in
 * UUID-keyed maps on the one mod instance; caughtToCatcher and catcherToCaught are kept as mirror
 * images, and a server tick handler re-applies spectator mode and the camera for every pair.
 * Dropped bucket items are tracked so that picking one up hands the caught player to the new
 * holder. Player-on-player damage records a timed block that stops the damaged player from
 * catching whoever hit them.
 */
package lev.playerbucket;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The constructor subscribes this instance to the event bus, so every handler below shares the
 * same maps.
 */
@Mod(PlayerBucketForge.MOD_ID)
public class PlayerBucketForge {
    public static final String MOD_ID = "playerbucket";

    /**
     * Key inside the bucket's CUSTOM_DATA tag; createBucketItem writes the caught UUID as a string
     * under it, and isBucketItem and getCaughtId read it back.
     */
    private static final String CAUGHT_UUID_TAG = "PlayerBucketCaughtUuid";
    private static final long DEFAULT_RELEASE_INPUT_COOLDOWN_MS = 500;

    /**
     * These config values are read through get() each time an event runs, so a changed server
     * config applies to the next catch or hit.
     */
    private static final ForgeConfigSpec CONFIG_SPEC;
    private static final ForgeConfigSpec.LongValue RELEASE_INPUT_COOLDOWN_MS;
    private static final ForgeConfigSpec.LongValue REVENGE_CATCH_BLOCK_SECONDS;
    private static final ForgeConfigSpec.BooleanValue ALLOW_CATCHING_OPS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // All three options sit in the "player_bucket" section; the pop below closes it before
        // build.
        builder.push("player_bucket");

        // Allowed range is 0 to 10000 ms. With 0 the stored deadline equals the catch time, and
        // the strict "greater than now" test in tryReleaseFromHand lets the very next click
        // release.
        RELEASE_INPUT_COOLDOWN_MS = builder
                .comment("Milliseconds after catching a player before the bucket can release them.")
                .defineInRange("release_input_cooldown_millis", DEFAULT_RELEASE_INPUT_COOLDOWN_MS, 0, 10000);

        // When this is false, onInteractEntity refuses any target that the server's player list
        // reports as an operator.
        ALLOW_CATCHING_OPS = builder
                .comment("Whether players with operator permissions can be caught.")
                .define("allow_catching_ops", true);

        // Allowed range is 0 to 3600 s; it is multiplied by 1000 to get the millisecond expiry
        // stored in catchBlocks.
        REVENGE_CATCH_BLOCK_SECONDS = builder
                .comment("Seconds after a player hits you where they cannot be caught by you.")
                .defineInRange("revenge_catch_block_seconds", 10L, 0L, 3600L);

        builder.pop();
        CONFIG_SPEC = builder.build();
    }

    /**
     * caughtToCatcher and catcherToCaught are inverse maps: a catch puts into both, and a pickup
     * or release updates both, so each catcher holds at most one player and each player is in at
     * most one bucket.
     */
    private final Map<UUID, UUID> caughtToCatcher = new HashMap<>();
    private final Map<UUID, UUID> catcherToCaught = new HashMap<>();
    /**
     * Position of the caught player at catch time; a release through the chat answer uses it as
     * the preferred release spot.
     */
    private final Map<UUID, Vec3> frozenAt = new HashMap<>();
    /**
     * Expected answer text for each caught player with an open puzzle; onChat compares the trimmed
     * chat message against it exactly.
     */
    private final Map<UUID, String> mathAnswers = new ConcurrentHashMap<>();
    /**
     * Maps the UUID of a bucket item entity lying in the world to the UUID of the caught player,
     * so pickup can transfer ownership and expiry can release.
     */
    private final Map<UUID, UUID> droppedBuckets = new HashMap<>();
    /**
     * Epoch milliseconds per holder until which release clicks are swallowed; without it, a
     * right-click right after catching or picking up would release the player at once.
     */
    private final Map<UUID, Long> releaseInputBlockedUntil = new HashMap<>();
    /**
     * Game mode from before the switch to spectator; releaseCaughtPlayer restores it, or SURVIVAL
     * if no entry exists.
     */
    private final Map<UUID, GameType> originalGameModes = new HashMap<>();
    /**
     * Expiry time in epoch ms per (blocked catcher, protected player) pair; expired entries are
     * purged lazily in getCatchBlockRemainingSeconds.
     */
    private final Map<CatchBlock, Long> catchBlocks = new HashMap<>();

    public PlayerBucketForge() {
        // Registered as a SERVER config, so the values come from the server's config for the
        // running world.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, CONFIG_SPEC);
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("escape")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    if (caughtToCatcher.containsKey(player.getUUID())) {
                        player.sendSystemMessage(message("Type only the full-number answer in chat. Do not use /.", ChatFormatting.GRAY));
                    } else {
                        player.sendSystemMessage(message("You are not caught in a bucket!", ChatFormatting.GRAY));
                    }
                    return 1;
                }));
    }

    @SubscribeEvent(priority = 127)
    public boolean onInteractEntity(PlayerInteractEvent.EntityInteractSpecific event) {
        // Both sides must be ServerPlayer instances, so client-side firings of this event do
        // nothing here.
        if (!(event.getTarget() instanceof ServerPlayer caught) || !(event.getEntity() instanceof ServerPlayer catcher)) return false;

        ItemStack held = catcher.getItemInHand(event.getHand());
        // Only a plain empty bucket starts a catch; a filled player bucket does not match
        // Items.BUCKET.
        if (!held.is(Items.BUCKET)) return false;

        // Set before any refusal check, so a refused catch still consumes the click instead of
        // falling through to other interaction handling.
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Non-zero only while the target has hit this catcher within the revenge window; the value
        // is rounded up to whole seconds.
        long remaining = getCatchBlockRemainingSeconds(catcher.getUUID(), caught.getUUID());
        if (remaining > 0L) {
            catcher.sendSystemMessage(message(
                    "You cannot catch the player who just hit you. Wait " + remaining + " second(s).",
                    ChatFormatting.RED
            ));
            return true;
        }

        // The op check is skipped when no server instance is available.
        if (!ALLOW_CATCHING_OPS.get() && ServerLifecycleHooks.getCurrentServer() != null &&
                ServerLifecycleHooks.getCurrentServer().getPlayerList().isOp(new NameAndId(caught.getGameProfile()))) {
            catcher.sendSystemMessage(message(caught.getName().getString() + " is immune to being caught!", ChatFormatting.RED));
            return true;
        }

        UUID catcherId = catcher.getUUID();
        UUID caughtId = caught.getUUID();

        if (caughtToCatcher.containsKey(caughtId)) {
            catcher.sendSystemMessage(message(caught.getName().getString() + " is already in a bucket!", ChatFormatting.RED));
            return true;
        }

        if (catcherToCaught.containsKey(catcherId)) {
            catcher.sendSystemMessage(message("You already have a player in your bucket!", ChatFormatting.RED));
            return true;
        }

        // All bookkeeping is written before the item and the game mode change. The release
        // cooldown starts now, and the old game mode is saved before the spectator switch below
        // replaces it.
        caughtToCatcher.put(caughtId, catcherId);
        catcherToCaught.put(catcherId, caughtId);
        frozenAt.put(caughtId, caught.position());
        releaseInputBlockedUntil.put(catcherId, System.currentTimeMillis() + RELEASE_INPUT_COOLDOWN_MS.get());
        originalGameModes.put(caughtId, caught.gameMode.getGameModeForPlayer());

        // Consumes a single empty bucket: a held stack of 3 becomes 2, plus the new player bucket.
        held.shrink(1);
        ItemStack playerBucket = createBucketItem(caught.getName().getString(), caughtId);

        // If the inventory has no room, the bucket is dropped and its entity recorded in
        // droppedBuckets, so expiry or pickup of that entity is handled.
        if (!catcher.getInventory().add(playerBucket)) {
            ItemEntity dropped = catcher.drop(playerBucket, false);
            if (dropped != null) droppedBuckets.put(dropped.getUUID(), caughtId);
        }

        catcher.level().playSound(null, catcher.blockPosition(), SoundEvents.BUCKET_FILL, SoundSource.PLAYERS, 1.0F, 1.0F);

        // onServerTick re-applies both of these every tick while the pair stays online.
        caught.setGameMode(GameType.SPECTATOR);
        caught.setCamera(catcher);

        catcher.sendSystemMessage(message("You caught " + caught.getName().getString() + " in a bucket!", ChatFormatting.AQUA));
        caught.sendSystemMessage(message("You were caught by " + catcher.getName().getString() + "! You are now seeing their POV.", ChatFormatting.RED));

        // Stores the answer for onChat and sends the question to the caught player.
        showMathProblem(caught, caughtId);
        return true;
    }

    @SubscribeEvent
    public boolean onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        return tryReleaseFromHand(event, event.getHand());
    }

    @SubscribeEvent
    public boolean onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        return tryReleaseFromHand(event, event.getHand());
    }

    @SubscribeEvent
    public boolean onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID playerId = player.getUUID();

        String expectedAnswer = mathAnswers.get(playerId);
        if (expectedAnswer == null) return false;

        String message = event.getMessage().getString().trim();
        if (!message.equals(expectedAnswer)) {
            player.sendSystemMessage(message("Wrong answer! Try again.", ChatFormatting.RED));
            return true;
        }

        mathAnswers.remove(playerId);
        // Read before releaseCaughtPlayer, because the release removes this mapping.
        UUID catcherId = caughtToCatcher.get(playerId);
        releaseCaughtPlayer(playerId, frozenAt.get(playerId), player.level());

        player.sendSystemMessage(message("You escaped from the bucket!", ChatFormatting.GREEN));
        ServerPlayer catcher = getPlayer(player, catcherId);
        if (catcher != null) {
            catcher.sendSystemMessage(message(player.getName().getString() + " escaped from your bucket!", ChatFormatting.YELLOW));
        }
        return true;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent.Post event) {
        // Iterates over a copy of the entries, so map changes made while handling a pair cannot
        // break the loop. Pairs where either side is offline are skipped.
        for (Map.Entry<UUID, UUID> entry : new HashSet<>(caughtToCatcher.entrySet())) {
            ServerPlayer caught = findPlayer(entry.getKey());
            ServerPlayer catcher = findPlayer(entry.getValue());
            if (caught == null || catcher == null) continue;

            if (caught.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
                caught.setGameMode(GameType.SPECTATOR);
            }
            caught.setCamera(catcher);
        }
    }

    @SubscribeEvent
    public void onPlayerDamagePlayer(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer damaged)) return;
        Entity sourceEntity = event.getSource().getEntity();
        if (!(sourceEntity instanceof ServerPlayer damager) || damager.equals(damaged)) return;

        catchBlocks.put(new CatchBlock(damaged.getUUID(), damager.getUUID()),
                System.currentTimeMillis() + REVENGE_CATCH_BLOCK_SECONDS.get() * 1000L);
    }

    @SubscribeEvent
    public void onDrop(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // The tracked caught player is the thrower's current one, not the UUID inside the item,
        // and the throw is tracked only while the thrower still holds someone.
        if (catcherToCaught.containsKey(player.getUUID()) && isBucketItem(event.getEntity().getItem())) {
            droppedBuckets.put(event.getEntity().getUUID(), catcherToCaught.get(player.getUUID()));
        }
    }

    @SubscribeEvent
    public boolean onPickup(EntityItemPickupEvent event) {
        // Removed first, so tracking ends on any pickup that goes ahead. A pickup by a non-player
        // also discards it.
        UUID caughtId = droppedBuckets.remove(event.getItem().getUUID());
        if (caughtId == null) return false;
        if (!(event.getEntity() instanceof ServerPlayer player)) return false;

        // A player who holds someone else, or has no free slot, cannot take the bucket, so it
        // stays where it lies and is still tracked.
        UUID held = catcherToCaught.get(player.getUUID());
        if ((held != null && !held.equals(caughtId)) || player.getInventory().getNonEquipmentItems().stream().noneMatch(ItemStack::isEmpty)) {
            droppedBuckets.put(event.getItem().getUUID(), caughtId);
            return true;
        }

        // Removes the previous holder's mirror entry so the one-to-one pairing holds. For example,
        // if A caught C and B picks up the bucket, the maps end as {B: C} and {C: B}, and the next
        // tick moves C's camera to B.
        catcherToCaught.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        catcherToCaught.put(player.getUUID(), caughtId);
        caughtToCatcher.put(caughtId, player.getUUID());
        // The new holder gets a fresh cooldown, so the pickup itself cannot trigger an immediate
        // release.
        releaseInputBlockedUntil.put(player.getUUID(), System.currentTimeMillis() + RELEASE_INPUT_COOLDOWN_MS.get());
        return false;
    }

    @SubscribeEvent
    public void onItemExpire(ItemExpireEvent event) {
        // Removed first, so this expiry is handled only once; items that are not tracked are
        // ignored.
        UUID caughtId = droppedBuckets.remove(event.getEntity().getUUID());
        if (caughtId == null) return;

        ItemEntity item = event.getEntity();
        // The player is released where the bucket item lay, in the item's own level.
        releaseCaughtPlayer(caughtId, item.position(), (ServerLevel) item.level());
        ServerPlayer caught = findPlayer(caughtId);
        if (caught != null) {
            caught.sendSystemMessage(message("The bucket despawned - you were released!", ChatFormatting.YELLOW));
        }
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Death and logout share one path that handles the player both as a caught player and as a
        // catcher.
        releaseForDisconnectOrDeath(player);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        releaseForDisconnectOrDeath(player);
    }

    /**
     * Reached only for a catcher who currently holds someone and is clicking with a player bucket;
     * any other click returns false and is left alone.
     */
    private boolean tryReleaseFromHand(PlayerInteractEvent event, InteractionHand hand) {
        if (!(event.getEntity() instanceof ServerPlayer catcher)) return false;

        UUID catcherId = catcher.getUUID();
        if (!catcherToCaught.containsKey(catcherId)) return false;

        ItemStack item = catcher.getItemInHand(hand);
        if (!isBucketItem(item)) return false;

        Long blockedUntil = releaseInputBlockedUntil.get(catcherId);
        // Inside the cooldown the click is consumed without releasing; once it has passed, the
        // entry is dropped and the release proceeds.
        if (blockedUntil != null && blockedUntil > System.currentTimeMillis()) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            return true;
        }
        releaseInputBlockedUntil.remove(catcherId);

        UUID caughtId = getCaughtId(item);
        // If the bucket's UUID is unreadable or names someone other than the current pairing, the
        // pairing wins, so any player bucket in hand releases the holder's current player.
        if (caughtId == null || !caughtId.equals(catcherToCaught.get(catcherId))) {
            caughtId = catcherToCaught.get(catcherId);
        }

        // On a block click the player goes to the bottom centre of the block next to the clicked
        // face. Clicking the top face of the block at (5, 64, 5) gives (5.5, 65, 5.5).
        Vec3 releasePosition = event instanceof PlayerInteractEvent.RightClickBlock blockEvent
                ? Vec3.atBottomCenterOf(blockEvent.getPos().relative(blockEvent.getFace()))
                : catcher.position();

        // The hand becomes one empty bucket before the release; cleanupBucketItems then converts
        // any other bucket copies tagged with the same UUID.
        catcher.setItemInHand(hand, new ItemStack(Items.BUCKET));
        releaseCaughtPlayer(caughtId, releasePosition, catcher.level());

        // Looked up after the release; the name falls back to "player" when the caught player is
        // offline.
        ServerPlayer caught = findPlayer(caughtId);
        String caughtName = caught == null ? "player" : caught.getName().getString();
        catcher.sendSystemMessage(message("You released " + caughtName + " from the bucket!", ChatFormatting.AQUA));
        catcher.level().playSound(null, catcher.blockPosition(), SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (caught != null) {
            caught.sendSystemMessage(message("You were released from the bucket!", ChatFormatting.GREEN));
        }

        event.setCancellationResult(InteractionResult.SUCCESS);
        return true;
    }

    private void releaseForDisconnectOrDeath(ServerPlayer player) {
        UUID playerId = player.getUUID();
        // Both roles are checked independently. A caught player is released where they stand; a
        // catcher's captive is released at the captive's position, or at the catcher's if the
        // captive is offline.
        if (caughtToCatcher.containsKey(playerId)) {
            releaseCaughtPlayer(playerId, player.position(), player.level());
        }
        if (catcherToCaught.containsKey(playerId)) {
            UUID caughtId = catcherToCaught.get(playerId);
            ServerPlayer caught = findPlayer(caughtId);
            releaseCaughtPlayer(caughtId, caught == null ? player.position() : caught.position(), player.level());
        }
    }

    /**
     * Clears every piece of state for the caught UUID even when that player is offline; the camera
     * reset, mode restore and teleport run only for an online player. The game mode entry is taken
     * out first because the map is cleared along with the rest.
     */
    private void releaseCaughtPlayer(UUID caughtId, Vec3 preferredPosition, ServerLevel fallbackLevel) {
        GameType originalGameMode = originalGameModes.remove(caughtId);
        cleanupBucketItems(caughtId);

        caughtToCatcher.remove(caughtId);
        frozenAt.remove(caughtId);
        mathAnswers.remove(caughtId);
        // Dropped items for this player stop being tracked, and mirror entries pointing at them go
        // away.
        droppedBuckets.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        catcherToCaught.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        // Keeps cooldown entries only for catchers who still hold someone.
        releaseInputBlockedUntil.entrySet().removeIf(entry -> !catcherToCaught.containsKey(entry.getKey()));

        ServerPlayer caught = findPlayer(caughtId);
        if (caught == null) return;

        // The search and the teleport both use fallbackLevel, not necessarily the level the caught
        // player is in now.
        Vec3 releasePosition = findSafeReleasePosition(fallbackLevel, preferredPosition == null ? caught.position() : preferredPosition);
        // The camera goes back to the player's own body before leaving spectator mode.
        caught.setCamera(caught);
        caught.setGameMode(originalGameMode == null ? GameType.SURVIVAL : originalGameMode);
        // An empty relative-movement set makes the coordinates absolute; the current yaw and pitch
        // are passed back so the view direction is kept.
        caught.teleportTo(fallbackLevel, releasePosition.x, releasePosition.y, releasePosition.z, Collections.emptySet(), caught.getYRot(), caught.getXRot(), false);
    }

    /**
     * Every online player's non-equipment slots, off hand and carried cursor stack are checked.
     * Matching buckets become plain empty buckets.
     */
    private void cleanupBucketItems(UUID caughtId) {
        for (ServerPlayer player : getPlayers()) {
            NonNullList<ItemStack> inventoryItems = player.getInventory().getNonEquipmentItems();
            for (int slot = 0; slot < inventoryItems.size(); slot++) {
                ItemStack stack = inventoryItems.get(slot);
                if (caughtId.equals(getCaughtId(stack))) {
                    inventoryItems.set(slot, new ItemStack(Items.BUCKET));
                }
            }
            if (caughtId.equals(getCaughtId(player.containerMenu.getCarried()))) {
                player.containerMenu.setCarried(new ItemStack(Items.BUCKET));
            }
            if (caughtId.equals(getCaughtId(player.getItemInHand(InteractionHand.OFF_HAND)))) {
                player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BUCKET));
            }
            // Flags the inventory as modified after the direct list edits above.
            player.getInventory().setChanged();
        }
    }

    /**
     * Tries the block containing the preferred point first, then square rings of radius 1 to 12
     * around it, looking only at cells on the ring's border. In each column it tries heights from
     * +3 down to -3, so higher spots win. Radius 1 covers 8 columns × 7 heights = 56 checks, and
     * the whole search covers up to 624 columns. If nothing is safe, the top of the
     * motion-blocking heightmap at the same x and z is used.
     */
    private Vec3 findSafeReleasePosition(ServerLevel level, Vec3 preferred) {
        BlockPos centered = BlockPos.containing(preferred.x, preferred.y, preferred.z);
        if (isSafeForPlayer(level, centered)) return Vec3.atBottomCenterOf(centered);

        // Search outward ring by ring, checking a few blocks above and below
        for (int radius = 1; radius <= 12; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Skips interior cells, which smaller radii have already covered.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) continue;
                    for (int y = 3; y >= -3; y--) {
                        BlockPos candidate = centered.offset(x, y, z);
                        if (isSafeForPlayer(level, candidate)) return Vec3.atBottomCenterOf(candidate);
                    }
                }
            }
        }

        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centered);
        return Vec3.atBottomCenterOf(surface);
    }

    /**
     * A spot is safe when feet and head are passable, the block below is solid enough to block
     * motion, and none of the three is in the danger list.
     */
    private boolean isSafeForPlayer(Level level, BlockPos feetPos) {
        BlockState feet = level.getBlockState(feetPos);
        BlockState head = level.getBlockState(feetPos.above());
        BlockState ground = level.getBlockState(feetPos.below());
        return !feet.blocksMotion()
                && !head.blocksMotion()
                && ground.blocksMotion()
                && !isDangerous(feet)
                && !isDangerous(head)
                && !isDangerous(ground);
    }

    /**
     * Only these five blocks count as hazards here.
     */
    private boolean isDangerous(BlockState state) {
        return state.is(Blocks.LAVA)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.MAGMA_BLOCK);
    }

    private void showMathProblem(ServerPlayer player, UUID playerId) {
        String[] problem = generateMathProblem();
        // The answer is stored before the question is sent, so an immediate reply can already
        // match.
        mathAnswers.put(playerId, problem[1]);
        player.sendSystemMessage(message("Solve to escape: " + problem[0], ChatFormatting.YELLOW));
        player.sendSystemMessage(message("Type only the full-number answer in chat. Do not use /.", ChatFormatting.GRAY));
    }

    // Returns {question, answer}
    private String[] generateMathProblem() {
        Random random = new Random();
        int template = random.nextInt(4);
        switch (template) {
            case 0 -> {
                int a = 7 + random.nextInt(18);
                int b = 8 + random.nextInt(13);
                int c = 20 + random.nextInt(40);
                int d = 5 + random.nextInt(16);
                return new String[]{"(" + a + " x " + b + ") - " + c + " + " + d, String.valueOf((a * b) - c + d)};
            }
            case 1 -> {
                int answer = random.nextInt(31) - 15;
                int multiplier = 3 + random.nextInt(7);
                int addend = random.nextInt(50) - 25;
                int left = answer * multiplier + addend;
                return new String[]{"(" + left + " - " + addend + ") / " + multiplier, String.valueOf(answer)};
            }
            case 2 -> {
                int coefficient = 2 + random.nextInt(5);
                int answer = random.nextInt(31) - 15;
                int addend = random.nextInt(41) - 20;
                return new String[]{coefficient + "x + " + addend + " = " + (coefficient * answer + addend), String.valueOf(answer)};
            }
            default -> {
                int root = 7 + random.nextInt(10);
                int offset = random.nextInt(31) - 15;
                int multiplier = 2 + random.nextInt(5);
                int answer = (root + offset) * multiplier;
                return new String[]{"(sqrt(" + (root * root) + ") + " + offset + ") x " + multiplier, String.valueOf(answer)};
            }
        }
    }

    private ItemStack createBucketItem(String playerName, UUID caughtId) {
        // The bucket is shown as "<name> Bucket" in aqua, and the caught UUID is stored under
        // CAUGHT_UUID_TAG.
        ItemStack bucket = new ItemStack(Items.PUFFERFISH_BUCKET);
        bucket.set(DataComponents.CUSTOM_NAME, Component.literal(playerName + " Bucket").withStyle(ChatFormatting.AQUA));
        CompoundTag tag = new CompoundTag();
        tag.putString(CAUGHT_UUID_TAG, caughtId.toString());
        bucket.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return bucket;
    }

    private boolean isBucketItem(ItemStack item) {
        // Ordinary pufferfish buckets without the tag are not player buckets.
        CustomData customData = item.get(DataComponents.CUSTOM_DATA);
        return !item.isEmpty()
                && item.is(Items.PUFFERFISH_BUCKET)
                && customData != null
                && customData.copyTag().contains(CAUGHT_UUID_TAG);
    }

    private UUID getCaughtId(ItemStack item) {
        // Returns null for anything that is not a player bucket, and also when the stored text is
        // not a valid UUID, because UUID.fromString then throws IllegalArgumentException.
        if (!isBucketItem(item)) return null;
        CustomData customData = item.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;
        try {
            return UUID.fromString(customData.copyTag().getStringOr(CAUGHT_UUID_TAG, ""));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private long getCatchBlockRemainingSeconds(UUID catcherId, UUID caughtId) {
        long now = System.currentTimeMillis();
        // Expired blocks are purged on every query, which keeps the map from growing. The rest is
        // rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2 s, and 1 ms left gives 1 s.
        catchBlocks.entrySet().removeIf(entry -> entry.getValue() <= now);
        long remainingMs = catchBlocks.getOrDefault(new CatchBlock(catcherId, caughtId), 0L) - now;
        return remainingMs <= 0L ? 0L : (remainingMs + 999L) / 1000L;
    }

    private Component message(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color);
    }

    private ServerPlayer getPlayer(ServerPlayer context, UUID playerId) {
        // Looks the id up in the server's player list; the result is null when the id is null or
        // no server is running.
        return playerId != null && ServerLifecycleHooks.getCurrentServer() != null
                ? ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(playerId)
                : null;
    }

    private ServerPlayer findPlayer(UUID playerId) {
        // Linear scan of online players; returns null when the player is offline or the id is
        // null.
        for (ServerPlayer player : getPlayers()) {
            if (player.getUUID().equals(playerId)) return player;
        }
        return null;
    }

    private Iterable<ServerPlayer> getPlayers() {
        // With no running server this yields an empty list, so the loops that use it do nothing.
        return ServerLifecycleHooks.getCurrentServer() == null
                ? List.of()
                : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers();
    }

    // The damaged player (blockedCatcher) may not catch the player who hit them (protectedPlayer)
    private record CatchBlock(UUID blockedCatcher, UUID protectedPlayer) {}
}
