// Stand-in for Minecraft 1.20.1: not the real FluidState; declares only what the mod uses.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block: none, or the source of water or lava (no flowing levels). */
public class FluidState {
    /** No fluid. */
    public static final FluidState EMPTY = new FluidState(null);

    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == null;
    }

    /** isSource */
    public boolean m_76170_() {
        // True for any fluid; Minecraft gives false for flowing fluid.
        return fluid != null;
    }

    /** The fluid's name ("water", "lava"), or null for none. */
    public String fluidName() {
        return fluid == null ? null : fluid.toString();
    }

    /** is(TagKey) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid != null && fluid.m_205067_(tag);
    }

    /** getType */
    public Fluid m_76152_() {
        return fluid == null ? Fluids.f_76191_ : fluid;
    }

    /** is: this fluid */
    public boolean m_192917_(Fluid other) {
        return m_76152_() == other;
    }

    /** isEmpty, by its plain name */
    public boolean isEmpty() {
        return m_76178_();
    }
}
