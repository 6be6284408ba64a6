// Stand-in for Forge: not the real ForgeConfigSpec; only what the mod uses.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.minecraftforge.fml.config.IConfigSpec;

/** A tree of typed, validated options; values come from the loaded TOML file. */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Takes the file's values; a missing or invalid one is replaced by its default. Returns true when anything was corrected. */
    public boolean correct(CommentedConfig data) {
        boolean corrected = false;
        // Keys in the file that no value defines stay in place here, whereas Forge's correct
        // removes them.
        for (ConfigValue<?> value : values) {
            Object raw = data.get(value.path);
            if (raw == null || !value.validator.test(value.normalise(raw))) {
                data.set(value.path, value.defaultValue);
                corrected = true;
            } else if (value.normalise(raw) != raw) {
                data.set(value.path, value.normalise(raw));
            }
            if (value.comment != null) {
                data.setComment(value.path, value.comment);
            }
        }
        sectionComments.forEach(data::setComment);
        return corrected;
    }

    @Override
    public void acceptConfig(CommentedConfig data) {
        // Corrections stay in memory only; Forge also saves the corrected file back, which this
        // stub does not.
        correct(data);
        loaded = data;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        /** Opens a section; a comment given just before belongs to the section. */
        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            String comment = takeComment();
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
            }
            return this;
        }

        public Builder pop() {
            // With no open section this throws IndexOutOfBoundsException, where Forge's pop throws
            // IllegalArgumentException.
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> pathOf(String key) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(key.split("\\.")));
            return path;
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(pathOf(key), defaultValue, takeComment()));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(pathOf(key), defaultValue, takeComment(), validator));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            String comment = withRange(takeComment(), min, max);
            return add(new IntValue(pathOf(key), defaultValue, comment, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            String comment = withRange(takeComment(), min, max);
            return add(new DoubleValue(pathOf(key), defaultValue, comment, min, max));
        }

        private static String withRange(String comment, Object min, Object max) {
            String range = "Range: " + min + " ~ " + max;
            return comment == null ? range : comment + "\n" + range;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Converts what the file holds into the value's own type, where that is lossless. */
        Object normalise(Object raw) {
            return raw;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || spec.loaded == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            Object raw = spec.loaded.get(path);
            return raw == null ? defaultValue : (T) normalise(raw);
        }

        public void set(T value) {
            if (spec == null || spec.loaded == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
            }
            spec.loaded.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, raw -> raw instanceof Integer number && number >= min && number <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment, raw -> raw instanceof Double number && number >= min && number <= max);
        }

        @Override
        Object normalise(Object raw) {
            return raw instanceof Number number && !(raw instanceof Double) ? (Object) number.doubleValue() : raw;
        }
    }
}
