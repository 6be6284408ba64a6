// Stand-in for Minecraft 1.20.1: not the real Shapes; declares only what the mod uses.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new Simple(List.of());
    private static final VoxelShape BLOCK = new Simple(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    /** empty */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** block */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** box, in block units */
    public static VoxelShape m_83048_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // No min-above-max check here, unlike Minecraft, whose box throws
        // IllegalArgumentException.
        return new Simple(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** or */
    public static VoxelShape m_83110_(VoxelShape first, VoxelShape second) {
        // Boxes are appended unmerged, unlike Minecraft's voxel union.
        List<AABB> boxes = new ArrayList<>(first.m_83299_());
        boxes.addAll(second.m_83299_());
        return new Simple(boxes);
    }

    /** or */
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) {
            result = m_83110_(result, other);
        }
        return result;
    }

    private static final class Simple extends VoxelShape {
        Simple(List<AABB> boxes) {
            super(boxes);
        }
    }
}
