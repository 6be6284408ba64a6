// Stand-in for Minecraft 1.20.1: not the real Registry; only what the mod uses.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Ids to values, filled during the register phase. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** getKey: the id of a value, or null when it is not registered. */
    ResourceLocation m_7981_(T value);

    /** getOptional */
    Optional<T> m_6612_(ResourceLocation id);

    /** get: the value of an id, or null. */
    T m_7745_(ResourceLocation id);

    /** containsKey */
    boolean m_7804_(ResourceLocation id);
}
