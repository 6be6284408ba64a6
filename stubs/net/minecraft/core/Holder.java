// Stand-in for Minecraft 1.20.1: not the real Holder; declares only what the mod uses.
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** Forge's shorthand for the value. */
    default T get() {
        return m_203334_();
    }

    /** A holder that always holds the value it was made with. */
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
