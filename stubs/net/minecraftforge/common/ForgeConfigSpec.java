// Stand-in for Forge's ForgeConfigSpec: typed config values with defaults, read from a TOML config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** A missing, mistyped or out-of-range value keeps its default, as Forge corrects it. */
    public void load(UnmodifiableConfig config) {
        for (ConfigValue<?> value : values) {
            value.load(config.get(value.path));
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            // Popping an empty path throws IndexOutOfBoundsException here; Forge throws
            // IllegalArgumentException.
            path.remove(path.size() - 1);
            return this;
        }

        /** Comments go into the config file that the real host writes; the stand-in writes none. */
        public Builder comment(String comment) {
            return this;
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(pathTo(name), defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max ? ((Number) raw).longValue() : null));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathTo(name), defaultValue, raw -> raw instanceof Boolean value ? value : null));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }

        private List<String> pathTo(String name) {
            List<String> valuePath = new ArrayList<>(path);
            valuePath.add(name);
            return valuePath;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        /** Gives the value read, or null when it is not a valid one. */
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
        }

        void load(Object raw) {
            value = reader.apply(raw);
        }

        public T get() {
            // Before load this returns the default, where Forge throws IllegalStateException.
            return value == null ? defaultValue : value;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Long defaultValue, Function<Object, Long> reader) {
            super(path, defaultValue, reader);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, Function<Object, Boolean> reader) {
            super(path, defaultValue, reader);
        }
    }
}
