// Stand-in for Minecraft 1.20.1: not the real SpawnerBlockEntity; declares only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;

public class SpawnerBlockEntity extends BlockEntity {

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        // The type is null here; the game passes the mob spawner type.
        super(null, pos, state);
    }

    private final net.minecraft.world.level.BaseSpawner spawner = new net.minecraft.world.level.BaseSpawner();

    /** getSpawner */
    public net.minecraft.world.level.BaseSpawner m_59801_() {
        return spawner;
    }

    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        spawner.load(tag);
    }

    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        spawner.save(tag);
    }
}
