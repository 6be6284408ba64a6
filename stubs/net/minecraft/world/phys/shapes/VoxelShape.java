// Stand-in for Minecraft 1.20.1: not the real VoxelShape; declares only what the mod uses.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** A shape as the union of boxes in block units (0..1); no voxel grid. */
public abstract class VoxelShape {
    private final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** toAabbs */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** isEmpty, by its plain name */
    public boolean isEmpty() {
        return m_83281_();
    }
}
