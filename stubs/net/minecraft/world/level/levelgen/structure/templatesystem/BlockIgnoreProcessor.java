// Stand-in for Minecraft 1.20.1: not the real BlockIgnoreProcessor; declares only what the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Set;

/** Leaves out the template's blocks of the named kinds when it is placed. */
public class BlockIgnoreProcessor {
    /** STRUCTURE_BLOCK: structure blocks stay out of the placed piece */
    public static final BlockIgnoreProcessor f_74048_ = new BlockIgnoreProcessor(Set.of("minecraft:structure_block"));

    private final Set<String> ignored;

    public BlockIgnoreProcessor(Set<String> ignored) {
        this.ignored = ignored;
    }

    /** Whether a block of this registry name is left out. */
    public boolean ignores(String blockName) {
        // Matches names; Minecraft matches Block objects.
        return ignored.contains(blockName);
    }
}
