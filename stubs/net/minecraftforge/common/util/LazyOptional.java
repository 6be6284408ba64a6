// Stand-in for Forge: not the real LazyOptional; only what the mod uses.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value an object may or may not expose, made on first use. */
public final class LazyOptional<T> {
    private static final LazyOptional<Object> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    private T resolve() {
        if (value == null && supplier != null) {
            // A null from the supplier reads as empty here and the supplier is asked again next
            // time, whereas Forge's LazyOptional throws IllegalStateException.
            value = supplier.get();
        }
        return value;
    }

    public boolean isPresent() {
        return resolve() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T resolved = resolve();
        if (resolved != null) {
            consumer.accept(resolved);
        }
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        T resolved = resolve();
        return resolved == null ? Optional.empty() : Optional.ofNullable(mapper.apply(resolved));
    }

    public Optional<T> resolveOptional() {
        return Optional.ofNullable(resolve());
    }
}
