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
}
