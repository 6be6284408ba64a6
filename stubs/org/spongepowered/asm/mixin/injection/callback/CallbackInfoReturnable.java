// Stand-in for Mixin: not the real CallbackInfoReturnable; declares only what the mod uses.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> {
}
