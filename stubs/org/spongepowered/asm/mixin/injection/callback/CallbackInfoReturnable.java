// Stand-in for Mixin: not the real CallbackInfoReturnable; declares only what the mod uses.
package org.spongepowered.asm.mixin.injection.callback;

/** What an injected handler sees of the target method's call: it may cancel it with a return value. */
public class CallbackInfoReturnable<R> {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public String getId() {
        return name;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // IllegalStateException here, where Mixin throws CancellationException.
        if (!cancellable) {
            throw new IllegalStateException("The call " + name + " is not cancellable.");
        }
        cancelled = true;
    }

    /** Cancels the call and makes it return this value. */
    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }

    public R getReturnValue() {
        return returnValue;
    }
}
