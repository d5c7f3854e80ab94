// Stand-in for the Minecraft 1.21.9 dedicated server with its mod loader: loads the mod as Fabric
// or Forge does, then turns each line typed on standard input into a player action.
package net.minecraft.server;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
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
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Loads the mod the way Fabric or Forge would, then reads actions from standard input, runs each
 * followed by one tick, and prints what the players were sent. Unlike the game's own entry point,
 * it starts no dedicated server and runs nothing on a clock; the server is this class itself.
 */
public class Main extends MinecraftServer {
    private static final Map<String, Item> ITEMS = Map.of("bucket", Items.BUCKET, "pufferfish_bucket", Items.PUFFERFISH_BUCKET);
    private static final Map<String, Block> BLOCKS = Map.of("air", Blocks.AIR, "stone", Blocks.STONE, "lava", Blocks.LAVA,
            "fire", Blocks.FIRE, "soul_fire", Blocks.SOUL_FIRE, "cactus", Blocks.CACTUS, "magma_block", Blocks.MAGMA_BLOCK);
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final boolean forge;

    private Main(boolean forge) {
        this.forge = forge;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !List.of("fabric", "forge").contains(args[0])) {
            System.err.println("usage: Main fabric | Main forge [WORLD_FOLDER]");
            System.exit(2);
        }
        Main server = new Main(args[0].equals("forge"));
        if (server.forge) {
            server.loadForgeMod(Path.of(args.length > 1 ? args[1] : "."));
        } else {
            server.loadFabricMods();
        }

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                server.run(line.split(" +"));
            }
        }
    }

    /** Creates the main entrypoint of every fabric.mod.json on the class path, then lets them register commands. */
    private void loadFabricMods() throws Exception {
        // Only plain class names under the main entrypoint are created, while Fabric Loader also
        // runs server entrypoints and accepts object entries that name an adapter.
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
                }
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {}, Commands.CommandSelection.DEDICATED);
    }

    /**
     * Finds the class marked @Mod with the id in META-INF/mods.toml among the classes beside it,
     * creates it, loads the server configs it registered from the world's serverconfig folder,
     * then lets it register commands.
     */
    private void loadForgeMod(Path world) throws Exception {
        URL modsToml = Main.class.getClassLoader().getResource("META-INF/mods.toml");
        List<UnmodifiableConfig> mods = new TomlParser().parse(modsToml).get("mods");
        // Only the first mods entry is loaded, whereas Forge loads every mod listed in mods.toml.
        String modId = mods.get(0).get("modId");
        ServerLifecycleHooks.setCurrentServer(this);
        ModLoadingContext.get().setActiveModId(modId);

        Path root = Path.of(modsToml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(file -> file.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Mod mod = Class.forName(name, false, Main.class.getClassLoader()).getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    Class.forName(name).getConstructor().newInstance();
                }
            }
        }

        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            Path file = world.resolve("serverconfig").resolve(config.getFileName());
            // A missing server config file is skipped here, whereas Forge writes one with the
            // defaults and loads that.
            if (config.type() == ModConfig.Type.SERVER && Files.exists(file)) {
                config.spec().load(new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR));
            }
        }
        post(new RegisterCommandsEvent(dispatcher));
    }

    /** Does one action, runs one tick, then prints what the players were shown. */
    private void run(String[] words) {
        try {
            act(words);
        } catch (Exception exception) {
            System.out.println("error: " + exception.getMessage());
        }
        // Every line, even a failed one, is followed by exactly one tick rather than by ticks on a
        // clock.
        tick();
        overworld().output.forEach(System.out::println);
        overworld().output.clear();
    }

    private void tick() {
        overworld().items.forEach(ItemEntity::tick);
        // Only end-of-tick events fire; the start-of-tick ones, Forge's ServerTickEvent.Pre and
        // Fabric's START_SERVER_TICK, are never sent.
        if (forge) {
            post(new TickEvent.ServerTickEvent.Post());
        } else {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        }
    }

    private void act(String[] words) throws Exception {
        switch (words[0]) {
            case "join" -> join(word(words, 1));
            case "quit" -> {
                ServerPlayer player = player(words, 1);
                if (forge) {
                    post(new PlayerEvent.PlayerLoggedOutEvent(player));
                } else {
                    ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player), this);
                }
                getPlayerList().getPlayers().remove(player);
            }
            case "op" -> getPlayerList().op(new NameAndId(player(words, 1).getGameProfile()));
            case "mode" -> player(words, 1).setGameMode(GameType.valueOf(word(words, 2).toUpperCase(Locale.ROOT)));
            case "give" -> {
                ServerPlayer player = player(words, 1);
                ItemStack stack = new ItemStack(known(ITEMS, word(words, 2)), words.length > 3 ? Integer.parseInt(words[3]) : 1);
                if (!player.getInventory().add(stack)) {
                    throw new IllegalStateException(words[1] + "'s inventory is full");
                }
            }
            case "tp" -> player(words, 1).setPos(number(words, 2), number(words, 3), number(words, 4));
            case "block" -> overworld().setBlockAndUpdate(blockPos(words, 1), known(BLOCKS, word(words, 4)).defaultBlockState());
            case "use" -> {
                ServerPlayer player = player(words, 1);
                ServerPlayer target = player(words, 2);
                if (forge) {
                    post(new PlayerInteractEvent.EntityInteractSpecific(player, HAND, target));
                } else {
                    UseEntityCallback.EVENT.invoker().interact(player, player.level(), HAND, target, new EntityHitResult(target));
                }
            }
            case "useitem" -> {
                ServerPlayer player = player(words, 1);
                if (forge) {
                    post(new PlayerInteractEvent.RightClickItem(player, HAND));
                } else {
                    UseItemCallback.EVENT.invoker().interact(player, player.level(), HAND);
                }
            }
            case "useblock" -> {
                ServerPlayer player = player(words, 1);
                BlockHitResult hitResult = new BlockHitResult(blockPos(words, 2), Direction.valueOf(word(words, 5).toUpperCase(Locale.ROOT)));
                if (forge) {
                    post(new PlayerInteractEvent.RightClickBlock(player, HAND, hitResult.getBlockPos(), hitResult.getDirection()));
                } else {
                    UseBlockCallback.EVENT.invoker().interact(player, player.level(), HAND, hitResult);
                }
            }
            // A failing command throws up to run, which prints it as an error line, whereas the
            // game sends the failure to the player as a message.
            case "cmd" -> dispatcher.execute(rest(words, 2), player(words, 1).createCommandSourceStack());
            case "chat" -> {
                ServerPlayer speaker = player(words, 1);
                String text = rest(words, 2);
                if (!forge || !post(new ServerChatEvent(speaker, Component.literal(text)))) {
                    getPlayerList().getPlayers().forEach(player -> player.sendSystemMessage(Component.literal("<" + words[1] + "> " + text)));
                }
            }
            case "hit" -> {
                // Only Forge listens to damage.
                DamageSource source = new DamageSource(player(words, 1));
                ServerPlayer victim = player(words, 2);
                if (forge) {
                    post(new LivingDamageEvent(victim, source));
                }
            }
            case "toss" -> {
                ServerPlayer player = player(words, 1);
                ItemStack stack = player.getItemInHand(HAND);
                if (stack.isEmpty()) {
                    throw new IllegalStateException(words[1] + " holds nothing");
                }
                player.setItemInHand(HAND, ItemStack.EMPTY);
                ItemEntity item = player.drop(stack, false, true);
                if (forge) {
                    // The result of the post is ignored, so the item stays in the world even if
                    // ItemTossEvent is cancelled, whereas Forge then keeps the tossed item out of
                    // the world.
                    post(new ItemTossEvent(item, player));
                }
            }
            case "pickup" -> {
                ServerPlayer player = player(words, 1);
                ItemEntity item = oldestItem();
                if (item.hasPickUpDelay()) {
                    throw new IllegalStateException("the item cannot be picked up yet");
                }
                boolean cancelled = forge && post(new EntityItemPickupEvent(player, item));
                if (!cancelled && player.getInventory().add(item.getItem())) {
                    overworld().items.remove(item);
                }
            }
            case "despawn" -> {
                ItemEntity item = oldestItem();
                if (forge) {
                    // Cancelling ItemExpireEvent does not keep the item here, whereas in Forge a
                    // cancelled expiry extends the item's life.
                    post(new ItemExpireEvent(item));
                }
                overworld().items.remove(item);
            }
            case "die" -> {
                ServerPlayer player = player(words, 1);
                if (forge) {
                    post(new LivingDeathEvent(player));
                } else {
                    // Only the event fires and the player is not killed; Fabric's damage source
                    // here carries no attacker.
                    ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, new DamageSource(null));
                }
            }
            case "wait" -> {
                long millis = Long.parseLong(word(words, 1));
                Thread.sleep(millis);
                // A real server runs a tick every 50 ms; the last one runs after the line.
                for (long tick = 1; tick < millis / 50; tick++) {
                    tick();
                }
            }
            case "list" -> list();
            default -> throw new IllegalArgumentException("unknown action " + words[0]);
        }
    }

    private static boolean post(Object event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    private void join(String name) {
        if (getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(overworld(), new GameProfile(id, name));
        // New players stand at a fixed point rather than at the world spawn the game uses.
        player.setPos(0.5, 64, 0.5);
        getPlayerList().getPlayers().add(player);
    }

    private void list() {
        for (ServerPlayer player : getPlayerList().getPlayers()) {
            System.out.println(player.getName().getString() + " " + player.gameMode.getGameModeForPlayer().getName() + " " + player.position()
                    + " camera=" + ((Player) player.getCamera()).getName().getString() + " hand=" + describe(player.getItemInHand(HAND)));
        }
        for (ItemEntity item : overworld().items) {
            System.out.println("item " + describe(item.getItem()) + " at " + item.position());
        }
    }

    private static String describe(ItemStack stack) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return (name != null && !stack.isEmpty() ? name.getString() : stack.getItem().toString()) + " x" + stack.getCount();
    }

    private ItemEntity oldestItem() {
        if (overworld().items.isEmpty()) {
            throw new IllegalStateException("no item lies in the world");
        }
        return overworld().items.get(0);
    }

    private ServerPlayer player(String[] words, int index) {
        ServerPlayer player = getPlayerList().getPlayerByName(word(words, index));
        if (player == null) {
            throw new IllegalArgumentException("unknown player " + words[index]);
        }
        return player;
    }

    private static <T> T known(Map<String, T> names, String name) {
        T value = names.get(name);
        if (value == null) {
            throw new IllegalArgumentException("unknown name " + name);
        }
        return value;
    }

    private static BlockPos blockPos(String[] words, int index) {
        return BlockPos.containing(number(words, index), number(words, index + 1), number(words, index + 2));
    }

    private static double number(String[] words, int index) {
        return Double.parseDouble(word(words, index));
    }

    private static String rest(String[] words, int index) {
        word(words, index);
        return String.join(" ", Arrays.copyOfRange(words, index, words.length));
    }

    private static String word(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing argument " + index);
        }
        return words[index];
    }
}
