// Stand-in for Mixin: not the real Mixin; declares only what the mod uses.
package org.spongepowered.asm.mixin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at run time so Mixins can read it; Mixin's own is class-retained.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mixin {
    Class<?>[] value() default {};
}
