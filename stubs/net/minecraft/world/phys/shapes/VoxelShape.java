// Stand-in for Minecraft 1.20.1: not the real VoxelShape; declares only what the mod uses.
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
    /** isEmpty */
    public abstract boolean m_83281_();
}
