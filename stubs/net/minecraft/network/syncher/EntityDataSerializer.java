// Stand-in for Minecraft 1.20.1: not the real EntityDataSerializer; declares only what the mod uses.
package net.minecraft.network.syncher;

/** The kind of a synched value; the stand-in keeps only its name. */
public interface EntityDataSerializer<T> {
    /** The value's kind, for messages. */
    String name();
}
