// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: plain behaviour for the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;

/** A list of typed config values in sections, each with a default, a comment and an optional range. */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public CommentedConfig load(CommentedConfig read) {
        CommentedConfig corrected = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            value.accept(read.get(value.path));
            corrected.set(value.path, value.value);
            corrected.setComment(value.path, value.comment);
        }
        return corrected;
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            // An unmatched pop with no open section throws NoSuchElementException from
            // List.removeLast in this stub, whereas NeoForge's builder checks the depth first and
            // throws IllegalArgumentException.
            section.removeLast();
            return this;
        }

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), commentText(null), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), commentText(min + " ~ " + max), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), commentText(min + " ~ " + max), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return List.copyOf(path);
        }

        private String commentText(String range) {
            List<String> lines = new ArrayList<>();
            for (String line : comment) {
                lines.add(" " + line);
            }
            if (range != null) {
                lines.add(" Range: " + range);
            }
            comment = new String[0];
            return String.join("\n", lines);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** A value read from the file; unreadable before the config has loaded. */
    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        public T get() {
            if (value == null) {
                throw new IllegalStateException("Config value " + String.join(".", path) + " read before the config loaded");
            }
            return value;
        }

        /** The raw file value when it has the right type and range, else null. */
        abstract T convert(Object raw);

        void accept(Object raw) {
            T converted = raw == null ? null : convert(raw);
            value = converted != null ? converted : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) {
                return null;
            }
            long number = ((Number) raw).longValue();
            return number >= min && number <= max ? (int) number : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            if (!(raw instanceof Number number)) {
                return null;
            }
            double d = number.doubleValue();
            return d >= min && d <= max ? d : null;
        }
    }
}
