// Stand-in for Minecraft 1.21.9's Item: an id and how many fit in one stack.
package net.minecraft.world.item;

public class Item {
    private final String id;
    final int maxStackSize;

    public Item(String id, int maxStackSize) {
        this.id = id;
        this.maxStackSize = maxStackSize;
    }

    @Override
    public String toString() {
        return id;
    }
}
