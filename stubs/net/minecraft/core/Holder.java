// Stand-in for Minecraft 1.20.1: not the real Holder; declares only what the mod uses.
package net.minecraft.core;

/** A registered value held by reference. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** Forge's name for value. */
    default T get() {
        return m_203334_();
    }

    /** A holder of a value known at once. */
    static <T> Holder<T> m_205709_(T value) {
        return new Reference<>(value);
    }

    /** A holder that refers to a registered value. */
    class Reference<T> implements Holder<T> {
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
