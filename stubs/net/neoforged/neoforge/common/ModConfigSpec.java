// Stand-in for NeoForge's ModConfigSpec (host stand-in, not NeoForge's code).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;

/** Typed values kept in a TOML file; see {@link #load(Path)}. */
public class ModConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Writes every current value to the file. */
    public synchronized void save() {
        if (file == null) {
            throw new IllegalStateException("Cannot save a config that is not loaded");
        }
        for (ConfigValue<?> value : values) {
            file.set(value.path, value.value);
        }
        file.save();
    }

    /**
     * Host: reads the file (created when missing), replaces missing values and values that are out
     * of range or fail their validator with the default, then saves it with comments.
     */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance())
                .preserveInsertionOrder().sync().build();
        if (Files.exists(path)) {
            config.load();
        }
        List<Object> raws = values.stream().<Object>map(value -> config.get(value.path)).toList();
        // Rewritten in spec order; keys the spec does not know are dropped.
        config.clear();
        config.clearComments();
        for (int i = 0; i < values.size(); i++) {
            ConfigValue<?> value = values.get(i);
            Object raw = raws.get(i);
            if (!value.accept(raw) && raw != null) {
                LOGGER.warn("Config {}: invalid value {} for {}, using the default {}",
                        path.getFileName(), raw, value.path, value.defaultValue);
            }
            config.set(value.path, value.value);
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        file = config;
        save();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, takeComment(" Range: " + min + " ~ " + max), defaultValue, min, max));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, takeComment(null), defaultValue));
        }

        /** Any value of the default's class is accepted. */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<T>(path, takeComment(null), defaultValue,
                    raw -> type.isInstance(raw) ? (T) raw : null));
        }

        /**
         * A list that may be empty; a stored list with any element failing the validator is
         * replaced by the default. The new-element supplier is for a config editor, which the
         * stand-in does not have.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path, takeComment(null), defaultValue, raw -> {
                if (!(raw instanceof List<?> list) || !list.stream().allMatch(elementValidator)) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                List<? extends T> copy = (List<? extends T>) new ArrayList<>(list);
                return copy;
            }));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private String takeComment(String extra) {
            String text = comment == null ? extra : extra == null ? " " + comment : " " + comment + "\n" + extra;
            comment = null;
            return text;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final String comment;
        final T defaultValue;
        private final Function<Object, T> reader;
        volatile T value;

        ConfigValue(String path, String comment, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        /** Takes a value read from the file; false (and the default is used) when it is missing or invalid. */
        boolean accept(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read != null ? read : defaultValue;
            return read != null;
        }

        @Override
        public T get() {
            return value;
        }

        /** Changes the value in memory; {@link ModConfigSpec#save()} writes it. */
        public void set(T value) {
            this.value = value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, raw -> raw instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= min && n.longValue() <= max ? n.intValue() : null);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }
}
