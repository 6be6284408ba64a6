// Stand-in for Minecraft 1.20.1: not the real Fluids; declares only what the mod uses.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

/** The vanilla fluids. */
public class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = new Fluid("empty", Set.of());
    /** WATER */
    public static final Fluid f_76193_ = new Fluid("water", Set.of(FluidTags.f_13131_));
    /** LAVA */
    public static final Fluid f_76195_ = new Fluid("lava", Set.of(FluidTags.f_13132_));
}
