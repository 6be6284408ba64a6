// Stand-in for Minecraft 1.20.1: not the real Shapes; declares only what the mod uses.
package net.minecraft.world.phys.shapes;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape() {
        @Override
        public boolean m_83281_() {
            return true;
        }
    };
    private static final VoxelShape BLOCK = new VoxelShape() {
        @Override
        public boolean m_83281_() {
            return false;
        }
    };

    /** empty */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** block */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }
}
