// Stand-in for Minecraft 1.20.1: not the real StructureTemplate; declares only what the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

/** A piece of level art read from a structure file: its size and its blocks by palette name. */
public class StructureTemplate {
    /** One block of the template: where in it, and the palette entry's block name. */
    public record BlockInfo(BlockPos pos, String blockName) {
    }

    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<BlockInfo> blocks = new ArrayList<>();

    /** load, from the structure file's NBT: size, palette and blocks */
    public void m_74638_(CompoundTag tag) {
        ListTag sizeTag = tag.m_128437_("size", 3);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2)) : new Vec3i(0, 0, 0);
        blocks.clear();
        ListTag palette = tag.m_128437_("palette", 10);
        ListTag blockList = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.m_128728_(i);
            ListTag pos = block.m_128437_("pos", 3);
            int state = block.m_128451_("state");
            // Keeps only names; Minecraft's load also reads properties, block NBT and entities.
            String name = state < palette.size() ? palette.m_128728_(state).m_128461_("Name") : "minecraft:air";
            blocks.add(new BlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), name));
        }
    }

    /** getSize */
    public Vec3i m_163801_() {
        return size;
    }

    /** The template's blocks, in file order. */
    public List<BlockInfo> blocks() {
        return List.copyOf(blocks);
    }

    /**
     * placeInWorld: false when the template has no blocks or no size, as the host does. The stand-in's
     * level starts as air, so the air of a blank placeholder piece needs no setting; the level art
     * ships as blank placeholders only.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty() || size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) {
            return false;
        }
        // Writes no block, air or not, unlike Minecraft.
        return blocks.stream().anyMatch(info -> !settings.ignores(info.blockName()));
    }
}
