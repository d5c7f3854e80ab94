// Stand-in for Minecraft 1.21.9's Items: the items the mod and the stand-in server use.
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item("air", 64);
    public static final Item BUCKET = new Item("bucket", 16);
    public static final Item PUFFERFISH_BUCKET = new Item("pufferfish_bucket", 1);
}
