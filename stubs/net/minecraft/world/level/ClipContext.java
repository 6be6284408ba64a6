// Stand-in for Minecraft 1.20.1: not the real ClipContext; declares only what the mod uses.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE
    }

    private final net.minecraft.world.phys.Vec3 from;
    private final net.minecraft.world.phys.Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final net.minecraft.world.entity.Entity entity;

    public ClipContext(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, Block block, Fluid fluid, net.minecraft.world.entity.Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /** getFrom */
    public net.minecraft.world.phys.Vec3 getFrom() {
        return from;
    }

    /** getTo */
    public net.minecraft.world.phys.Vec3 getTo() {
        return to;
    }

    /** getFrom */
    public net.minecraft.world.phys.Vec3 m_45702_() {
        return from;
    }

    /** getTo */
    public net.minecraft.world.phys.Vec3 m_45693_() {
        return to;
    }

    /** getBlockShape: the shape the ray stops at (COLLIDER: the collision shape; air and fluid blocks have none). */
    public net.minecraft.world.phys.shapes.VoxelShape m_45694_(net.minecraft.world.level.block.state.BlockState state, BlockGetter level, net.minecraft.core.BlockPos pos) {
        if (state.m_60795_() || state.m_60734_() == net.minecraft.world.level.block.Blocks.f_49990_ || state.m_60734_() == net.minecraft.world.level.block.Blocks.f_49991_) {
            return net.minecraft.world.phys.shapes.Shapes.m_83040_();
        }
        // Unlike Minecraft, this reads the collision shape without the entity's collision context,
        // so shapes that depend on the entity come out as for no entity.
        return state.m_60812_(level, pos);
    }
}
