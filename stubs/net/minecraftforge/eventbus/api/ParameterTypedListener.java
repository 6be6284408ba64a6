// Stand-in for Forge: not the real event bus's listener typing; the stand-in's own helper for IEventBus.addListener(Consumer).
package net.minecraftforge.eventbus.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Passes an event on when it is of the listener's parameter type, learned per event class. */
final class ParameterTypedListener<T extends Event> implements Consumer<Event> {
    private final Consumer<T> listener;
    private final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

    ParameterTypedListener(Consumer<T> listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Event event) {
        Boolean known = accepts.get(event.getClass());
        if (Boolean.FALSE.equals(known)) {
            return;
        }
        if (Boolean.TRUE.equals(known)) {
            listener.accept((T) event);
            return;
        }
        try {
            listener.accept((T) event);
            accepts.put(event.getClass(), true);
        } catch (ClassCastException exception) {
            if (!refusedAtParameter(exception)) {
                throw exception;
            }
            accepts.put(event.getClass(), false);
        }
    }

    /** True when the cast failed entering the listener (its own frame hidden or first), not inside its body. */
    private static boolean refusedAtParameter(ClassCastException exception) {
        StackTraceElement[] trace = exception.getStackTrace();
        int first = trace.length > 0 && trace[0].getClassName().contains("$$Lambda") ? 1 : 0;
        return trace.length > first && trace[first].getClassName().equals(ParameterTypedListener.class.getName());
    }
}
