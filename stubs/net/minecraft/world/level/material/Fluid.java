// Stand-in for Minecraft 1.20.1: not the real Fluid; only what the mod uses.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

/** A kind of fluid (water, lava). */
public class Fluid {
    private final String name;

    @Override
    public String toString() {
        return name;
    }

    private final Set<TagKey<Fluid>> tags;

    private final FluidState defaultState;

    public Fluid(String name, Set<TagKey<Fluid>> tags) {
        this.name = name;
        this.tags = tags;
        this.defaultState = new FluidState(this);
    }

    /** defaultFluidState */
    public FluidState m_76145_() {
        return defaultState;
    }

    /** is: in this fluid tag */
    public boolean m_205067_(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
