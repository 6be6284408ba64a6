// Stand-in for Minecraft 1.20.1: not the real ChestBlockEntity; declares only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;

/**
 * No items are kept and the type is null; the game's chest has both.
 */
public class ChestBlockEntity extends BlockEntity {

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    /** lootTable, rolled into the chest when it is first opened; null when none */
    protected net.minecraft.resources.ResourceLocation f_59605_;
    /** lootTableSeed */
    protected long f_59606_;

    /** setLootTable */
    public void m_59626_(net.minecraft.resources.ResourceLocation lootTable, long seed) {
        this.f_59605_ = lootTable;
        this.f_59606_ = seed;
    }

    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128425_("LootTable", 8)) {
            f_59605_ = new net.minecraft.resources.ResourceLocation(tag.m_128461_("LootTable"));
            f_59606_ = tag.m_128454_("LootTableSeed");
        }
    }

    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        if (f_59605_ != null) {
            tag.m_128359_("LootTable", f_59605_.toString());
            if (f_59606_ != 0L) {
                tag.m_128356_("LootTableSeed", f_59606_);
            }
        }
    }
}
