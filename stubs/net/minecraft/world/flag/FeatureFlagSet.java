// Stand-in for Minecraft 1.20.1: not the real FeatureFlagSet; declares only what the mod uses.
package net.minecraft.world.flag;

import java.util.Set;

/** The feature flags a level has switched on, by name. */
public final class FeatureFlagSet {
    private final Set<String> flags;

    public FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    /** Whether a flag is on. */
    public boolean contains(String flag) {
        return flags.contains(flag);
    }
}
