// Stand-in for Minecraft 1.20.1: not the real NumberProvider; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

/** A number a loot table rolls. */
public interface NumberProvider {
    /** getFloat */
    float m_142688_(RandomSource random);

    /** getInt: rounded. */
    default int m_142683_(RandomSource random) {
        return Math.round(m_142688_(random));
    }
}
