// Stand-in for Forge: not the real IEventBus; only what the mod uses.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, an object its instance ones. */
    void register(Object target);

    void unregister(Object target);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

    default <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventType, listener);
    }

    /** Returns true when the event was canceled. */
    boolean post(Event event);

    /**
     * Adds a listener typed only by its parameter (a method reference). The stand-in cannot read
     * that type from the listener, so it learns it per event class from the first event the
     * listener takes or refuses at its parameter's cast.
     */
    default <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, Event.class, new ParameterTypedListener<>(listener));
    }
}
