// Stand-in for Minecraft 1.20.1: not the real Holder; declares only what the mod uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registry entry's handle. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** Forge: the value. */
    default T get() {
        return m_203334_();
    }

    /** A holder that knows its registry key. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** key */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }
    }
}
