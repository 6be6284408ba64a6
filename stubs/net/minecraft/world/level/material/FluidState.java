// Stand-in for Minecraft 1.20.1: not the real FluidState; declares only what the mod uses.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block space (the empty fluid where there is none). */
public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** getType */
    public Fluid m_76152_() {
        return fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** is: in this fluid tag */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.m_205067_(tag);
    }

    /** is: this fluid */
    public boolean m_192917_(Fluid other) {
        return fluid == other;
    }
}
