// Stand-in for Minecraft 1.20.1: not the real Holder; only what the mod uses.
package net.minecraft.core;

import java.util.function.Supplier;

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

        public Reference(T value) {
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }
    }
}
