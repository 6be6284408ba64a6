// Stand-in for Minecraft 1.20.1: not the real LazyLoadedValue; declares only what the mod uses.
package net.minecraft.util;

import java.util.function.Supplier;

/** A value made on first use, then kept. */
public class LazyLoadedValue<T> {
    private Supplier<T> factory;
    private T value;

    public LazyLoadedValue(Supplier<T> factory) {
        this.factory = factory;
    }

    /** get */
    public T m_13971_() {
        // Not thread-safe, unlike Minecraft's, which memoizes through Guava.
        if (factory != null) {
            value = factory.get();
            factory = null;
        }
        return value;
    }
}
