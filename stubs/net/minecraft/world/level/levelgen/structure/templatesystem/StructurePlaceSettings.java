// Stand-in for Minecraft 1.20.1: not the real StructurePlaceSettings; declares only what the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

/** How a template is placed: the processors that filter its blocks. */
public class StructurePlaceSettings {
    private final List<BlockIgnoreProcessor> processors = new ArrayList<>();

    /** addProcessor */
    public StructurePlaceSettings m_74383_(BlockIgnoreProcessor processor) {
        processors.add(processor);
        return this;
    }

    /** Whether a block of this registry name is left out by any processor. */
    public boolean ignores(String blockName) {
        return processors.stream().anyMatch(p -> p.ignores(blockName));
    }
}
