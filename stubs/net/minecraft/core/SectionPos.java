// Stand-in for Minecraft 1.20.1: not the real SectionPos; declares only what the mod uses.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** blockToSectionCoord */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    /** sectionToBlockCoord */
    public static int m_123223_(int section) {
        return section << 4;
    }
}
