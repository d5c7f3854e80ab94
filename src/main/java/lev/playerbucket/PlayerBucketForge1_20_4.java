/*
 * Lets one player capture another by interacting with them while holding an f_42446_ stack. The
 * pair goes into two mirrored maps, and the catcher gets an f_42456_ stack tagged with the caught
 * player's UUID. The caught player is put into SPECTATOR, passed to m_9213_ with the catcher, and
 * given an arithmetic problem. Every release goes through releaseCaughtPlayer: a correct chat
 * answer, using the tagged item, the dropped item expiring, or either player dying or logging out.
 * A tick loop reapplies the spectator state, damage between players records a timed block on
 * catching back, and a server config supplies the limits.
 */
package lev.playerbucket;

import com.mojang.brigadier.CommandDispatcher;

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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod(PlayerBucketForge1_20_4.MOD_ID)
public class PlayerBucketForge1_20_4 {
    public static final String MOD_ID = "playerbucket";

    /**
     * NBT key under which createBucketItem stores the caught UUID; isBucketItem and getCaughtId
     * recognise a bucket only by this key, so changing it leaves buckets already in inventories
     * unrecognised.
     */
    private static final String CAUGHT_UUID_TAG = "PlayerBucketCaughtUuid";
    /**
     * Default for release_input_cooldown_millis, used only where the static block defines that
     * value.
     */
    private static final long DEFAULT_RELEASE_INPUT_COOLDOWN_MS = 500L;

    /**
     * Built once in the static block at the end of the class and registered as a SERVER config in
     * the constructor; the three values below are read through get() each time they are needed.
     */
    private static final ForgeConfigSpec CONFIG_SPEC;
    private static final ForgeConfigSpec.LongValue RELEASE_INPUT_COOLDOWN_MS;
    private static final ForgeConfigSpec.LongValue REVENGE_CATCH_BLOCK_SECONDS;
    private static final ForgeConfigSpec.BooleanValue ALLOW_CATCHING_OPS;

    /**
     * Caught UUID to catcher UUID, kept as the mirror of catcherToCaught: every place that adds or
     * moves a pairing updates both maps, and releaseCaughtPlayer clears both by the caught UUID.
     */
    private final Map<UUID, UUID> caughtToCatcher = new HashMap<>();
    /**
     * Catcher UUID to caught UUID; onInteractEntity refuses a second catch, so one catcher holds
     * at most one player.
     */
    private final Map<UUID, UUID> catcherToCaught = new HashMap<>();
    /**
     * Position of the caught player at capture time; onChat returns them there when they solve the
     * problem.
     */
    private final Map<UUID, Vec3> frozenAt = new HashMap<>();
    /**
     * Expected answer per caught player, stored as the exact string a chat message must equal
     * after trim.
     */
    private final Map<UUID, String> mathAnswers = new ConcurrentHashMap<>();
    /**
     * Item entity UUID of a dropped bucket to the caught player it stands for, so expiry can
     * release them and pickup can move ownership.
     */
    private final Map<UUID, UUID> droppedBuckets = new HashMap<>();
    /**
     * Catcher UUID to the epoch millisecond before which right-clicks with the bucket are consumed
     * instead of releasing.
     */
    private final Map<UUID, Long> releaseInputBlockedUntil = new HashMap<>();
    /**
     * Game mode the caught player had before capture, restored on release.
     */
    private final Map<UUID, GameType> originalGameModes = new HashMap<>();
    /**
     * Timed bans on catching: the key says who may not catch whom, the value is the expiry in
     * epoch milliseconds; expired entries are pruned only when getCatchBlockRemainingSeconds runs.
     */
    private final Map<CatchBlock, Long> catchBlocks = new HashMap<>();

    public PlayerBucketForge1_20_4() {
        // Subscribes this instance, so every handler below works on the same maps.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, CONFIG_SPEC);
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // /escape performs no escape; it only tells a caught player to answer in chat, or tells
        // anyone else they are not caught.
        dispatcher.register(Commands.m_82127_("escape")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    player.m_213846_(message(
                            caughtToCatcher.containsKey(player.m_20148_())
                                    ? "Type only the full-number answer in chat. Do not use /."
                                    : "You are not caught in a bucket!",
                            ChatFormatting.GRAY));
                    return 1;
                }));
    }

    /**
     * HIGHEST priority so the catch runs and cancels the interaction before lower-priority
     * listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onInteractEntity(PlayerInteractEvent.EntityInteractSpecific event) {
        // Both sides must be server players; clicks on any other entity fall through untouched.
        if (!(event.getTarget() instanceof ServerPlayer caught) || !(event.getEntity() instanceof ServerPlayer catcher)) {
            return;
        }

        ItemStack held = catcher.m_21120_(event.getHand());
        // Only an f_42446_ stack starts a catch; any other held item leaves the event alone.
        if (!held.m_150930_(Items.f_42446_)) {
            return;
        }

        // Cancelled before the checks below, so even a refused catch does not let the normal
        // interaction run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Keyed (catcher, caught), while onPlayerDamagePlayer stores (damaged, damager). Example:
        // B hits A with a 10 second setting, so A cannot catch B for 10 seconds, while B can still
        // catch A.
        long remaining = getCatchBlockRemainingSeconds(catcher.m_20148_(), caught.m_20148_());
        if (remaining > 0L) {
            catcher.m_213846_(message("You cannot catch the player who just hit you. Wait " + remaining + " second(s).",
                    ChatFormatting.RED));
            return;
        }

        // Only when allow_catching_ops is false: the catch is refused if m_11303_ returns true for
        // the target's profile, and the check is skipped when there is no server reference.
        if (!ALLOW_CATCHING_OPS.get()
                && catcher.m_20194_() != null
                && catcher.m_20194_().m_6846_().m_11303_(caught.m_36316_())) {
            catcher.m_213846_(message(caught.m_7755_().getString() + " is immune to being caught!", ChatFormatting.RED));
            return;
        }

        UUID catcherId = catcher.m_20148_();
        UUID caughtId = caught.m_20148_();
        // A player already caught cannot be caught again, and a catcher who already holds someone
        // cannot take a second.
        if (caughtToCatcher.containsKey(caughtId)) {
            catcher.m_213846_(message(caught.m_7755_().getString() + " is already in a bucket!", ChatFormatting.RED));
            return;
        }
        if (catcherToCaught.containsKey(catcherId)) {
            catcher.m_213846_(message("You already have a player in your bucket!", ChatFormatting.RED));
            return;
        }

        // The catch is committed here; the prior game mode is saved before m_143403_ switches to
        // SPECTATOR below, so m_9290_ still reads the mode the player had.
        caughtToCatcher.put(caughtId, catcherId);
        catcherToCaught.put(catcherId, caughtId);
        frozenAt.put(caughtId, caught.m_20182_());
        // Example: with the default 500, a catch at time T makes bucket clicks before T + 500 ms
        // do nothing.
        releaseInputBlockedUntil.put(catcherId, System.currentTimeMillis() + RELEASE_INPUT_COOLDOWN_MS.get());
        originalGameModes.put(caughtId, caught.f_8941_.m_9290_());

        held.m_41774_(1);
        ItemStack playerBucket = createBucketItem(caught.m_7755_().getString(), caughtId);
        // If m_36054_ returns false, the tagged item goes to m_36176_ and the resulting item
        // entity is tracked, so it can still be picked up or release its captive when it expires.
        if (!catcher.m_150109_().m_36054_(playerBucket)) {
            ItemEntity dropped = catcher.m_36176_(playerBucket, false);
            if (dropped != null) {
                droppedBuckets.put(dropped.m_20148_(), caughtId);
            }
        }

        catcher.m_9236_().m_5594_(null, catcher.m_20183_(), SoundEvents.f_11781_, SoundSource.PLAYERS, 1.0F, 1.0F);
        // onServerTick reapplies SPECTATOR and m_9213_ each tick, so these calls only cover the
        // time until the next tick.
        caught.m_143403_(GameType.SPECTATOR);
        caught.m_9213_(catcher);
        catcher.m_213846_(message("You caught " + caught.m_7755_().getString() + " in a bucket!", ChatFormatting.AQUA));
        caught.m_213846_(message("You were caught by " + catcher.m_7755_().getString() + "! You are now seeing their POV.",
                ChatFormatting.RED));
        // Stores the answer in mathAnswers; from then on onChat consumes every chat message from
        // this player.
        showMathProblem(caught, caughtId);
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Both right-click kinds share one release path; only the block variant changes the
        // release position.
        tryReleaseFromHand(event, event.getHand());
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        tryReleaseFromHand(event, event.getHand());
    }

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID playerId = player.m_20148_();
        // Only caught players have an entry; everyone else chats normally.
        String expectedAnswer = mathAnswers.get(playerId);
        if (expectedAnswer == null) {
            return;
        }

        // Every message from a caught player is cancelled, right or wrong, so answers never reach
        // public chat.
        event.setCanceled(true);
        String message = event.getMessage().getString().trim();
        // Exact text after trim: for an expected "-7", " -7 " matches but "-07" and "-7.0" do not.
        if (!message.equals(expectedAnswer)) {
            player.m_213846_(message("Wrong answer! Try again.", ChatFormatting.RED));
            return;
        }

        mathAnswers.remove(playerId);
        // Read before releaseCaughtPlayer, which removes this caughtToCatcher entry.
        UUID catcherId = caughtToCatcher.get(playerId);
        // Uses the position saved at catch time, not the catcher's; with no frozenAt entry,
        // releaseCaughtPlayer falls back to the player's current position.
        releaseCaughtPlayer(playerId, frozenAt.get(playerId), player.m_284548_());
        player.m_213846_(message("You escaped from the bucket!", ChatFormatting.GREEN));
        // getPlayer returns null for a null id, so a missing catcher only skips the notice.
        ServerPlayer catcher = getPlayer(player, catcherId);
        if (catcher != null) {
            catcher.m_213846_(message(player.m_7755_().getString() + " escaped from your bucket!", ChatFormatting.YELLOW));
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the loop runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Iterates a copy, so changes to caughtToCatcher during the loop do not disturb it.
        for (Map.Entry<UUID, UUID> entry : new HashSet<>(caughtToCatcher.entrySet())) {
            ServerPlayer caught = findPlayer(entry.getKey());
            ServerPlayer catcher = findPlayer(entry.getValue());
            // Pairs with an offline side are skipped; the logout handler clears them.
            if (caught == null || catcher == null) {
                continue;
            }

            // Puts the mode back if anything changed it and re-applies m_9213_ with the catcher on
            // every tick.
            if (caught.f_8941_.m_9290_() != GameType.SPECTATOR) {
                caught.m_143403_(GameType.SPECTATOR);
            }
            caught.m_9213_(catcher);
        }
    }

    @SubscribeEvent
    public void onPlayerDamagePlayer(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer damaged)) {
            return;
        }
        // Only damage whose m_7639_ is another server player counts; self-damage and non-player
        // sources are ignored.
        Entity sourceEntity = event.getSource().m_7639_();
        if (!(sourceEntity instanceof ServerPlayer damager) || damager.equals(damaged)) {
            return;
        }

        // Repeated hits overwrite the same key, restarting the block from the latest hit. Example:
        // with 10 seconds, a hit at T blocks the damaged player from catching the damager until T
        // + 10000 ms; with 0 the entry is already expired.
        catchBlocks.put(
                new CatchBlock(damaged.m_20148_(), damager.m_20148_()),
                System.currentTimeMillis() + REVENGE_CATCH_BLOCK_SECONDS.get() * 1000L
        );
    }

    @SubscribeEvent
    public void onDrop(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // The item entity is mapped to the dropper's current captive from catcherToCaught, not to
        // the UUID in the item's tag.
        if (catcherToCaught.containsKey(player.m_20148_()) && isBucketItem(event.getEntity().m_32055_())) {
            droppedBuckets.put(event.getEntity().m_20148_(), catcherToCaught.get(player.m_20148_()));
        }
    }

    @SubscribeEvent
    public void onPickup(EntityItemPickupEvent event) {
        // Any pickup that goes ahead ends tracking of the item; ownership then moves to the player
        // who picked it up.
        UUID caughtId = droppedBuckets.remove(event.getItem().m_20148_());
        if (caughtId == null || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // A player who holds someone else, or has no free slot, cannot take the bucket, so it
        // stays where it lies and is still tracked.
        UUID held = catcherToCaught.get(player.m_20148_());
        if ((held != null && !held.equals(caughtId)) || player.m_150109_().f_35974_.stream().noneMatch(ItemStack::m_41619_)) {
            droppedBuckets.put(event.getItem().m_20148_(), caughtId);
            event.setCanceled(true);
            return;
        }

        // Ownership moves: the old holder's entry is removed by value, both mirror maps then point
        // at the new holder, and the new holder gets a fresh release cooldown.
        catcherToCaught.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        catcherToCaught.put(player.m_20148_(), caughtId);
        caughtToCatcher.put(caughtId, player.m_20148_());
        releaseInputBlockedUntil.put(player.m_20148_(), System.currentTimeMillis() + RELEASE_INPUT_COOLDOWN_MS.get());
    }

    @SubscribeEvent
    public void onItemExpire(ItemExpireEvent event) {
        // Only a tracked bucket releases its captive when it expires.
        UUID caughtId = droppedBuckets.remove(event.getEntity().m_20148_());
        if (caughtId == null) {
            return;
        }

        ItemEntity item = event.getEntity();
        // The captive is released at the item's position in the item's level.
        releaseCaughtPlayer(caughtId, item.m_20182_(), (ServerLevel) item.m_9236_());
        ServerPlayer caught = findPlayer(caughtId);
        if (caught != null) {
            caught.m_213846_(message("The bucket despawned - you were released!", ChatFormatting.YELLOW));
        }
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Death and logout share the same cleanup: the player is released if caught, and their
            // captive is released if they hold one.
            releaseForDisconnectOrDeath(player);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            releaseForDisconnectOrDeath(player);
        }
    }

    /**
     * Releases a catcher's captive when they right-click with a tagged bucket. Non-catchers and
     * any other item return early and leave the event alone. Inside the cooldown the click is
     * cancelled without a release; after it, the cooldown entry is dropped.
     */
    private void tryReleaseFromHand(PlayerInteractEvent event, InteractionHand hand) {
        if (!(event.getEntity() instanceof ServerPlayer catcher)) {
            return;
        }

        UUID catcherId = catcher.m_20148_();
        if (!catcherToCaught.containsKey(catcherId)) {
            return;
        }

        ItemStack item = catcher.m_21120_(hand);
        if (!isBucketItem(item)) {
            return;
        }

        Long blockedUntil = releaseInputBlockedUntil.get(catcherId);
        if (blockedUntil != null && blockedUntil > System.currentTimeMillis()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        releaseInputBlockedUntil.remove(catcherId);

        // The captive released always ends up being the one in catcherToCaught; the tag's UUID is
        // kept only when it agrees, so a bucket naming someone else still frees this catcher's own
        // captive.
        UUID caughtId = getCaughtId(item);
        if (caughtId == null || !caughtId.equals(catcherToCaught.get(catcherId))) {
            caughtId = catcherToCaught.get(catcherId);
        }
        // A block click uses a position derived from the clicked block and face, and any other
        // click uses the catcher's position; findSafeReleasePosition may still move it.
        Vec3 releasePosition = event instanceof PlayerInteractEvent.RightClickBlock blockEvent
                ? Vec3.m_82539_(blockEvent.getPos().m_121945_(blockEvent.getFace()))
                : catcher.m_20182_();

        // The tagged item in this hand becomes a plain f_42446_ before the release;
        // cleanupBucketItems handles tagged copies elsewhere.
        catcher.m_21008_(hand, new ItemStack(Items.f_42446_));
        releaseCaughtPlayer(caughtId, releasePosition, catcher.m_284548_());

        // Looked up after release; if the captive is offline, the message says "player" instead of
        // a name.
        ServerPlayer caught = findPlayer(caughtId);
        String caughtName = caught == null ? "player" : caught.m_7755_().getString();
        catcher.m_213846_(message("You released " + caughtName + " from the bucket!", ChatFormatting.AQUA));
        catcher.m_9236_().m_5594_(null, catcher.m_20183_(), SoundEvents.f_11778_, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (caught != null) {
            caught.m_213846_(message("You were released from the bucket!", ChatFormatting.GREEN));
        }

        // Cancelled with SUCCESS so no further handling of this click runs.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Handles both roles separately; a departing catcher's captive is released at the captive's
     * own position, or at the catcher's if the captive is offline, into the catcher's level.
     */
    private void releaseForDisconnectOrDeath(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (caughtToCatcher.containsKey(playerId)) {
            releaseCaughtPlayer(playerId, player.m_20182_(), player.m_284548_());
        }
        if (catcherToCaught.containsKey(playerId)) {
            UUID caughtId = catcherToCaught.get(playerId);
            ServerPlayer caught = findPlayer(caughtId);
            releaseCaughtPlayer(caughtId, caught == null ? player.m_20182_() : caught.m_20182_(), player.m_284548_());
        }
    }

    /**
     * Teardown for one captive: every trace of caughtId is removed from the maps and from tagged
     * items, then the captive is restored if online. The map cleanup runs even when they are
     * offline, so no pairing is left behind.
     */
    private void releaseCaughtPlayer(UUID caughtId, Vec3 preferredPosition, ServerLevel fallbackLevel) {
        // Taken out first so the value is still at hand for the restore below.
        GameType originalGameMode = originalGameModes.remove(caughtId);

        cleanupBucketItems(caughtId);
        caughtToCatcher.remove(caughtId);
        frozenAt.remove(caughtId);
        mathAnswers.remove(caughtId);
        droppedBuckets.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        catcherToCaught.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        // Drops cooldowns for anyone who no longer holds a captive; this must come after the
        // catcherToCaught cleanup above.
        releaseInputBlockedUntil.entrySet().removeIf(entry -> !catcherToCaught.containsKey(entry.getKey()));

        ServerPlayer caught = findPlayer(caughtId);
        if (caught == null) {
            return;
        }

        // The search runs in fallbackLevel, and that same level is passed to m_8999_ below.
        Vec3 releasePosition = findSafeReleasePosition(fallbackLevel, preferredPosition == null ? caught.m_20182_() : preferredPosition);
        caught.m_9213_(caught);
        // SURVIVAL is used when no mode was saved for this captive.
        caught.m_143403_(originalGameMode == null ? GameType.SURVIVAL : originalGameMode);
        caught.m_8999_(fallbackLevel, releasePosition.f_82479_, releasePosition.f_82480_, releasePosition.f_82481_, caught.m_146908_(), caught.m_146909_());
    }

    /**
     * Replaces each tagged bucket naming caughtId with a plain f_42446_, across every online
     * player.
     */
    private void cleanupBucketItems(UUID caughtId) {
        for (ServerPlayer player : getPlayers()) {
            // Only the f_35974_ list, the off hand and the f_36096_ carried stack are scanned for
            // tagged buckets.
            for (int slot = 0; slot < player.m_150109_().f_35974_.size(); slot++) {
                ItemStack stack = player.m_150109_().f_35974_.get(slot);
                if (caughtId.equals(getCaughtId(stack))) {
                    player.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_42446_));
                }
            }

            if (caughtId.equals(getCaughtId(player.f_36096_.m_142621_()))) {
                player.f_36096_.m_142503_(new ItemStack(Items.f_42446_));
            }
            if (caughtId.equals(getCaughtId(player.m_21120_(InteractionHand.OFF_HAND)))) {
                player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42446_));
            }
            // m_6596_ is called on every scanned inventory, whether or not anything was replaced.
            player.m_150109_().m_6596_();
        }
    }

    /**
     * Tries the preferred block first, then rings of radius 1 to 12, and returns the first safe
     * spot; if none is found, the heightmap top of the centre column is returned without a safety
     * check.
     */
    private Vec3 findSafeReleasePosition(ServerLevel level, Vec3 preferred) {
        BlockPos centered = BlockPos.m_274561_(preferred.f_82479_, preferred.f_82480_, preferred.f_82481_);
        if (isSafeForPlayer(level, centered)) {
            return Vec3.m_82539_(centered);
        }

        // Check the outer ring of each growing square around the preferred spot
        for (int radius = 1; radius <= 12; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Skips inner cells, which smaller radii already covered. Example: at radius
                    // 2, (1, 0) is skipped while (2, 1) and (-1, -2) are checked.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    // Within each column, higher candidates are tried first, from 3 above down to
                    // 3 below.
                    for (int y = 3; y >= -3; y--) {
                        BlockPos candidate = centered.m_7918_(x, y, z);
                        if (isSafeForPlayer(level, candidate)) {
                            return Vec3.m_82539_(candidate);
                        }
                    }
                }
            }
        }

        BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centered);
        return Vec3.m_82539_(surface);
    }

    /**
     * Passes when the feet and head blocks fail m_280555_, the block below passes it, and none of
     * the three matches isDangerous.
     */
    private boolean isSafeForPlayer(Level level, BlockPos feetPos) {
        BlockState feet = level.m_8055_(feetPos);
        BlockState head = level.m_8055_(feetPos.m_7494_());
        BlockState ground = level.m_8055_(feetPos.m_7495_());
        return !feet.m_280555_()
                && !head.m_280555_()
                && ground.m_280555_()
                && !isDangerous(feet)
                && !isDangerous(head)
                && !isDangerous(ground);
    }

    /**
     * Matches exactly five blocks; any of them at feet, head or ground level makes a spot unsafe.
     */
    private boolean isDangerous(BlockState state) {
        return state.m_60713_(Blocks.f_49991_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50450_);
    }

    /**
     * Overwrites any earlier answer for this player, so only the newest problem counts.
     */
    private void showMathProblem(ServerPlayer player, UUID playerId) {
        String[] problem = generateMathProblem();
        mathAnswers.put(playerId, problem[1]);
        player.m_213846_(message("Solve to escape: " + problem[0], ChatFormatting.YELLOW));
        player.m_213846_(message("Type only the full-number answer in chat. Do not use /.", ChatFormatting.GRAY));
    }

    /**
     * Picks one of four problem shapes with equal odds and returns {text, answer}; divisions are
     * built from exact multiples, so every answer is a whole number, and it may be negative.
     */
    private String[] generateMathProblem() {
        Random random = new Random();
        return switch (random.nextInt(4)) {
            case 0 -> {
                // Example: a = 7, b = 8, c = 20, d = 5 gives "(7 x 8) - 20 + 5" with answer 41;
                // answers range from 2 to 480.
                int a = random.nextInt(18) + 7;
                int b = random.nextInt(13) + 8;
                int c = random.nextInt(40) + 20;
                int d = random.nextInt(16) + 5;
                yield new String[]{"(" + a + " x " + b + ") - " + c + " + " + d, String.valueOf(a * b - c + d)};
            }
            case 1 -> {
                // Example: answer -4, multiplier 3, addend -10 gives left = -22 and text "(-22 -
                // -10) / 3"; a negative addend is printed after the minus sign as is.
                int answer = random.nextInt(31) - 15;
                int multiplier = random.nextInt(7) + 3;
                int addend = random.nextInt(50) - 25;
                int left = answer * multiplier + addend;
                yield new String[]{"(" + left + " - " + addend + ") / " + multiplier, String.valueOf(answer)};
            }
            case 2 -> {
                // Example: coefficient 3, answer 4, addend -5 gives "3x + -5 = 7", and the
                // expected reply is 4.
                int coefficient = random.nextInt(5) + 2;
                int answer = random.nextInt(31) - 15;
                int addend = random.nextInt(41) - 20;
                yield new String[]{coefficient + "x + " + addend + " = " + (coefficient * answer + addend), String.valueOf(answer)};
            }
            default -> {
                // Example: root 9, offset -12, multiplier 4 gives "(sqrt(81) + -12) x 4" with
                // answer (9 - 12) x 4 = -12.
                int root = random.nextInt(10) + 7;
                int offset = random.nextInt(31) - 15;
                int multiplier = random.nextInt(5) + 2;
                int answer = (root + offset) * multiplier;
                yield new String[]{"(sqrt(" + (root * root) + ") + " + offset + ") x " + multiplier, String.valueOf(answer)};
            }
        };
    }

    /**
     * Identity rests only on the UUID under CAUGHT_UUID_TAG; the name text is never read back.
     */
    private ItemStack createBucketItem(String playerName, UUID caughtId) {
        ItemStack bucket = new ItemStack(Items.f_42456_);
        bucket.m_41714_(Component.m_237113_(playerName + " Bucket").m_130940_(ChatFormatting.AQUA));
        bucket.m_41784_().m_128362_(CAUGHT_UUID_TAG, caughtId);
        return bucket;
    }

    /**
     * All conditions must hold: non-empty, the f_42456_ item, a tag, and CAUGHT_UUID_TAG inside
     * it; a plain f_42456_ without the key is not treated as a bucket.
     */
    private boolean isBucketItem(ItemStack item) {
        return !item.m_41619_()
                && item.m_150930_(Items.f_42456_)
                && item.m_41782_()
                && item.m_41783_() != null
                && item.m_41783_().m_128403_(CAUGHT_UUID_TAG);
    }

    /**
     * Null for anything isBucketItem rejects, so callers can write
     * caughtId.equals(getCaughtId(stack)) without a null check.
     */
    private UUID getCaughtId(ItemStack item) {
        if (!isBucketItem(item)) {
            return null;
        }
        return item.m_41783_().m_128342_(CAUGHT_UUID_TAG);
    }

    /**
     * Prunes every expired block, then rounds what is left up to whole seconds. Example: 1500 ms
     * left gives (1500 + 999) / 1000 = 2, 1 ms gives 1, and no entry or an expired one gives 0.
     */
    private long getCatchBlockRemainingSeconds(UUID catcherId, UUID caughtId) {
        long now = System.currentTimeMillis();
        catchBlocks.entrySet().removeIf(entry -> entry.getValue() <= now);
        long remainingMs = catchBlocks.getOrDefault(new CatchBlock(catcherId, caughtId), 0L) - now;
        return remainingMs <= 0L ? 0L : (remainingMs + 999L) / 1000L;
    }

    private Component message(String text, ChatFormatting color) {
        return Component.m_237113_(text).m_130940_(color);
    }

    /**
     * Null when the id or the context player's server reference is null.
     */
    private ServerPlayer getPlayer(ServerPlayer context, UUID playerId) {
        return playerId == null || context.m_20194_() == null ? null : context.m_20194_().m_6846_().m_11259_(playerId);
    }

    /**
     * Linear scan of online players; null when the player is offline or no server is running.
     */
    private ServerPlayer findPlayer(UUID playerId) {
        for (ServerPlayer player : getPlayers()) {
            if (player.m_20148_().equals(playerId)) {
                return player;
            }
        }
        return null;
    }

    /**
     * An empty list when no server is reported, so every scan over players does nothing.
     */
    private Iterable<ServerPlayer> getPlayers() {
        return ServerLifecycleHooks.getCurrentServer() == null
                ? List.of()
                : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_();
    }

    /**
     * Key for catchBlocks; record equality lets a fresh instance find a stored entry, and the
     * order counts, so (A, B) and (B, A) are separate blocks.
     */
    private record CatchBlock(UUID blockedCatcher, UUID protectedPlayer) {
    }

    static {
        // Allowed ranges: cooldown 0 to 10000 ms with default 500, revenge block 0 to 3600 seconds
        // with default 10, and operators can be caught by default.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("player_bucket");
        RELEASE_INPUT_COOLDOWN_MS = builder
                .comment("Milliseconds after catching a player before the bucket can release them.")
                .defineInRange("release_input_cooldown_millis", DEFAULT_RELEASE_INPUT_COOLDOWN_MS, 0L, 10_000L);
        ALLOW_CATCHING_OPS = builder
                .comment("Whether players with operator permissions can be caught.")
                .define("allow_catching_ops", true);
        REVENGE_CATCH_BLOCK_SECONDS = builder
                .comment("Seconds after a player hits you where they cannot be caught by you.")
                .defineInRange("revenge_catch_block_seconds", 10L, 0L, 3_600L);
        builder.pop();
        CONFIG_SPEC = builder.build();
    }
}
