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
