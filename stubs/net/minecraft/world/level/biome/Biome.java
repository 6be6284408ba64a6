// Stand-in for Minecraft 1.20.1: not the real Biome; declares only what the mod uses.
package net.minecraft.world.level.biome;

public class Biome {

    /** The biome's base temperature; the stand-in's biomes are temperate. */
    private float baseTemperature = 0.8F;

    /** coldEnoughToSnow: cold below 0.15, colder by 0.00125 a block above sea level (y 64) */
    public boolean m_198904_(net.minecraft.core.BlockPos pos) {
        float temperature = baseTemperature;
        // Vanilla cools only above y 80, with noise.
        if (pos.m_123342_() > 64) {
            temperature -= (pos.m_123342_() - 64) * 0.00125F;
        }
        return temperature < 0.15F;
    }
}
