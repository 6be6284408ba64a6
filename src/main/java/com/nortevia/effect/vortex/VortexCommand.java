package com.nortevia.effect.vortex;

/**
 * Empty placeholder; registers no command.
 */
@Deprecated
public final class VortexCommand {
    /**
     * Prevents instantiation; the class holds nothing.
     */
    private VortexCommand() { }
}
