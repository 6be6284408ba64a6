// Stand-in for Minecraft 1.20.1: not the real UniformGenerator; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** Uniform between min and max; as an int, min..max inclusive. */
public class UniformGenerator implements NumberProvider {
    private final float min;
    private final float max;

    UniformGenerator(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /** between */
    public static UniformGenerator m_165780_(float min, float max) {
        return new UniformGenerator(min, max);
    }

    @Override
    public float m_142688_(RandomSource random) {
        return (float) Mth.m_216263_(random, min, max);
    }

    @Override
    public int m_142683_(RandomSource random) {
        int low = Math.round(min);
        int high = Math.round(max);
        return high <= low ? low : low + random.m_188503_(high - low + 1);
    }
}
