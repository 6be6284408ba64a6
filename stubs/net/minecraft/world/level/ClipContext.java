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
    public net.minecraft.world.phys.Vec3 m_45702_() {
        return from;
    }

    /** getTo */
    public net.minecraft.world.phys.Vec3 m_45693_() {
        return to;
    }
}
