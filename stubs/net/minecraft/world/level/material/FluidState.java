// Stand-in for Minecraft 1.20.1: not the real FluidState; declares only what the mod uses.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** The fluid in a block, if any: its tags and whether it is a source. */
public class FluidState {
    /** The state of a block that holds no fluid. */
    public static final FluidState EMPTY = new FluidState(null, false, Set.of());

    private final Fluid fluid;
    private final boolean source;
    private final Set<TagKey<Fluid>> tags;

    public FluidState(Fluid fluid, boolean source, Set<TagKey<Fluid>> tags) {
        this.fluid = fluid;
        this.source = source;
        this.tags = Set.copyOf(tags);
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** isSource */
    public boolean m_76170_() {
        return fluid != null && source;
    }

    /** is: in this fluid tag */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.m_205067_(tag);
    }

    /** A water source. */
    public static final FluidState WATER = new FluidState("water");

    /** A lava source. */
    public static final FluidState LAVA = new FluidState("lava");

    private FluidState(String fluid) {
        this.fluid = fluid;
    }

    /** The fluid's name ("water", "lava"), or null for none. */
    public String fluidName() {
        return fluid;
    }

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** getType */
    public Fluid m_76152_() {
        return fluid;
    }

    /** is: this fluid */
    public boolean m_192917_(Fluid other) {
        return fluid == other;
    }
}
