// Stand-in for Minecraft 1.20.1: not the real FluidState; declares only what the mod uses.
package net.minecraft.world.level.material;

/** The fluid in a block: none, or the source of water or lava (no flowing levels). */
public class FluidState {
    /** No fluid. */
    public static final FluidState EMPTY = new FluidState(null);
    /** A water source. */
    public static final FluidState WATER = new FluidState("water");
    /** A lava source. */
    public static final FluidState LAVA = new FluidState("lava");

    private final String fluid;

    private FluidState(String fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == null;
    }

    /** isSource */
    public boolean m_76170_() {
        return fluid != null;
    }

    /** The fluid's name ("water", "lava"), or null for none. */
    public String fluidName() {
        return fluid;
    }
}
