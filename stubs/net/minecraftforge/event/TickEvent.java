// Stand-in for Forge's TickEvent: the end of each server tick is a ServerTickEvent.Post.
package net.minecraftforge.event;

public class TickEvent {
    public static class ServerTickEvent extends TickEvent {
        public static class Post extends ServerTickEvent {
        }
    }
}
