// Stand-in for Minecraft 1.20.1: not the real BlockState; declares only what the mod uses.
package net.minecraft.world.level.block.state;

import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.level.material.FluidState;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with its property values; setValue gives a new state. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState() {
    }

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values());
        changed.put(property, value);
        return new BlockState(m_60734_(), changed);
    }

    /** canSurvive: the stand-in has no placement rules */
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return true;
    }

    /** getDestroySpeed: 0 for air, -1 for unbreakable blocks */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return m_60795_() ? 0.0F : m_60734_().destroySpeed();
    }

    /** isFaceSturdy: every solid block is */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return !m_60795_() && !m_247087_();
    }

    /** Forge isFlammable */
    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
        return !m_60795_() && m_60734_().isBurnable();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.m_60734_() == m_60734_() && state.values().equals(values());
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(m_60734_()) * 31 + values().hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + m_60734_() + "}" + values();
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return m_60734_() == null ? FluidState.EMPTY : m_60734_().fluidState();
    }

    /** getCollisionShape: a full block for solid blocks, empty for air, plants and fluids */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return m_247087_() ? Shapes.m_83040_() : Shapes.m_83144_();
    }
}
