// Stand-in for Minecraft 1.20.1: not the real BlockGetter; only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.core.BlockPos;

public interface BlockGetter {
    /** getBlockState */
    net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos);

    /** getBlockEntity */
    BlockEntity m_7702_(BlockPos pos);

    /** getFluidState */
    net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos pos);

    /**
     * clip: walks the blocks the context's segment crosses, in order, and returns the first point
     * where it enters one's shape; a miss at the segment's end otherwise. Fluids are passed through.
     */
    default net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.m_45702_();
        net.minecraft.world.phys.Vec3 to = context.m_45693_();
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - start[0], to.f_82480_ - start[1], to.f_82481_ - start[2]};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            cell[axis] = (int) Math.floor(start[axis]);
            step[axis] = delta[axis] > 0 ? 1 : delta[axis] < 0 ? -1 : 0;
            tDelta[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(delta[axis]);
            tMax[axis] = step[axis] > 0 ? (cell[axis] + 1 - start[axis]) / delta[axis]
                    : step[axis] < 0 ? (start[axis] - cell[axis]) / -delta[axis] : Double.POSITIVE_INFINITY;
        }
        // A segment of zero length still tests the block holding its start here, where Minecraft's
        // clip returns a miss at once when start and end are equal.
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            net.minecraft.world.phys.Vec3 nearest = null;
            net.minecraft.world.phys.AABB nearestBox = null;
            for (net.minecraft.world.phys.AABB shapeBox : context.m_45694_(m_8055_(pos), this, pos).m_83299_()) {
                net.minecraft.world.phys.AABB box = shapeBox.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                java.util.Optional<net.minecraft.world.phys.Vec3> point = box.m_82371_(from, to);
                if (point.isPresent() && (nearest == null || from.m_82557_(point.get()) < from.m_82557_(nearest))) {
                    nearest = point.get();
                    nearestBox = box;
                }
            }
            if (nearest != null) {
                boolean inside = nearestBox.m_82390_(from);
                return new net.minecraft.world.phys.BlockHitResult(nearest, clipFace(nearestBox, nearest, delta), pos, inside);
            }
            int axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            if (tMax[axis] > 1.0) {
                break;
            }
            cell[axis] += step[axis];
            tMax[axis] += tDelta[axis];
        }
        double ax = Math.abs(delta[0]);
        double ay = Math.abs(delta[1]);
        double az = Math.abs(delta[2]);
        // A miss here faces the way the segment travels, while Minecraft's miss takes the
        // direction nearest to from minus to, which points back toward the start.
        net.minecraft.core.Direction facing = ax >= ay && ax >= az ? (delta[0] > 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST)
                : ay >= az ? (delta[1] > 0 ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN)
                : (delta[2] > 0 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH);
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, facing, BlockPos.m_274446_(to));
    }

    /** The face of a box a ray going along delta entered at the point: the face facing back at the ray. */
    private static net.minecraft.core.Direction clipFace(net.minecraft.world.phys.AABB box, net.minecraft.world.phys.Vec3 point, double[] delta) {
        double eps = 1.0E-7;
        if (delta[0] > 0 && Math.abs(point.f_82479_ - box.f_82288_) < eps) return net.minecraft.core.Direction.WEST;
        if (delta[0] < 0 && Math.abs(point.f_82479_ - box.f_82291_) < eps) return net.minecraft.core.Direction.EAST;
        if (delta[1] > 0 && Math.abs(point.f_82480_ - box.f_82289_) < eps) return net.minecraft.core.Direction.DOWN;
        if (delta[1] < 0 && Math.abs(point.f_82480_ - box.f_82292_) < eps) return net.minecraft.core.Direction.UP;
        if (delta[2] > 0 && Math.abs(point.f_82481_ - box.f_82290_) < eps) return net.minecraft.core.Direction.NORTH;
        if (delta[2] < 0 && Math.abs(point.f_82481_ - box.f_82293_) < eps) return net.minecraft.core.Direction.SOUTH;
        double ax = Math.abs(delta[0]);
        double ay = Math.abs(delta[1]);
        double az = Math.abs(delta[2]);
        return ax >= ay && ax >= az ? (delta[0] > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST)
                : ay >= az ? (delta[1] > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP)
                : (delta[2] > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH);
    }
}
