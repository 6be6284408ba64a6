// Stand-in for Minecraft 1.20.1: not the real InteractionResultHolder; declares only what the mod uses.
package net.minecraft.world;

/** A use result with the object (usually the stack) left in hand. */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** The result. */
    public InteractionResult result() {
        return result;
    }

    /** The object. */
    public T object() {
        return object;
    }

    /** success */
    public static <T> InteractionResultHolder<T> m_19090_(T object) {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, object);
    }

    /** consume */
    public static <T> InteractionResultHolder<T> m_19096_(T object) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, object);
    }

    /** pass */
    public static <T> InteractionResultHolder<T> m_19098_(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    /** fail */
    public static <T> InteractionResultHolder<T> m_19100_(T object) {
        return new InteractionResultHolder<>(InteractionResult.FAIL, object);
    }

    /** sidedSuccess */
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) {
        return clientSide ? m_19090_(object) : m_19096_(object);
    }

    public static <T> InteractionResultHolder<T> success(T object) {
        return m_19090_(object);
    }

    public static <T> InteractionResultHolder<T> consume(T object) {
        return m_19096_(object);
    }

    public static <T> InteractionResultHolder<T> pass(T object) {
        return m_19098_(object);
    }

    public static <T> InteractionResultHolder<T> fail(T object) {
        return m_19100_(object);
    }
}
