// Stand-in for Minecraft 1.20.1: not the real InteractionResultHolder; declares only what the mod uses.
package net.minecraft.world;

import net.minecraft.world.InteractionResult;

public class InteractionResultHolder<T> {

    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** getResult */
    public InteractionResult m_19089_() {
        return result;
    }

    /** getObject */
    public T m_19095_() {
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

    /** The result. */
    public InteractionResult result() {
        // Minecraft's class has no result() or object(); getResult and getObject are its only
        // accessors for these values.
        return result;
    }

    /** The object. */
    public T object() {
        return object;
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

    /** sidedSuccess, by its plain name: success on the client, consume on the server */
    public static <T> InteractionResultHolder<T> sidedSuccess(T object, boolean clientSide) {
        return clientSide ? m_19090_(object) : m_19096_(object);
    }
}
