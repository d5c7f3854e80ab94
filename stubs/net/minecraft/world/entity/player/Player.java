// Stand-in for Minecraft 1.21.9's Player: a profile, an inventory whose selected slot 0 is the
// main hand, an off hand, and dropping items into the world.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    private ItemStack offHand = ItemStack.EMPTY;

    protected Player(Level level, GameProfile gameProfile) {
        super(gameProfile.id(), level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getItem(0) : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(0, stack);
        } else {
            offHand = stack;
        }
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        return drop(stack, throwRandomly, false);
    }

    /** The item lands at the player's feet and can be picked up after 40 ticks. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        ItemEntity item = new ItemEntity(level, position().x, position().y, position().z, stack);
        item.setPickUpDelay(40);
        level.addFreshEntity(item);
        return item;
    }
}
