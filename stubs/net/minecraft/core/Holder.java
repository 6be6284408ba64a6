// Stand-in for Minecraft 1.20.1: not the real Holder; only what the mod uses.
package net.minecraft.core;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;

/** A reference to a registered value. */
public interface Holder<T> extends Supplier<T> {
    /** value */
    T m_203334_();

    /** Forge: the value */
    @Override
    default T get() {
        return m_203334_();
    }

    /** A holder of a value known up front. */
    final class Reference<T> implements Holder<T> {
        private final T value;
        private final ResourceKey<T> key;

        public Reference(T value) {
            this(value, null);
        }

        public Reference(T value, ResourceKey<T> key) {
            this.value = value;
            this.key = key;
        }

        /** key */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    /** A holder of a value known at once. */
    static <T> Holder<T> m_205709_(T value) {
        return new Reference<>(value);
    }

    /** is: the value is in the tag (a plain holder knows no tags) */
    default boolean m_203656_(net.minecraft.tags.TagKey<T> tag) {
        return false;
    }

    /** unwrapKey: the value's registry key, when the holder knows it */
    default java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() {
        return java.util.Optional.empty();
    }

    /** is: the value is the one under this key */
    default boolean m_203565_(net.minecraft.resources.ResourceKey<T> key) {
        return m_203543_().map(key::equals).orElse(false);
    }

    /** A holder that knows its value's key and the tags the value is in. */
    final class Keyed<T> implements Holder<T> {
        private final net.minecraft.resources.ResourceKey<T> key;
        private final T value;
        private final java.util.Set<net.minecraft.tags.TagKey<T>> tags;

        public Keyed(net.minecraft.resources.ResourceKey<T> key, T value, java.util.Set<net.minecraft.tags.TagKey<T>> tags) {
            this.key = key;
            this.value = value;
            this.tags = tags;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203656_(net.minecraft.tags.TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() {
            return java.util.Optional.of(key);
        }
    }
}
