// Stand-in for Minecraft 1.21.9's DataComponentType: the key of a data component of type T.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
