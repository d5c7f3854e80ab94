// Stand-in for Minecraft 1.21.9's CompoundTag: named string tags.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores only strings; Minecraft's also holds numbers, lists and nested tags.
 */
public record CompoundTag(Map<String, String> tags) {
    public CompoundTag() {
        this(new HashMap<>());
    }

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public String getStringOr(String key, String defaultValue) {
        return tags.getOrDefault(key, defaultValue);
    }

    public CompoundTag copy() {
        return new CompoundTag(new HashMap<>(tags));
    }
}
