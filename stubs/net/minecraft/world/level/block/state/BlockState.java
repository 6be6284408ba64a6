// Stand-in for Minecraft 1.20.1: not the real BlockState; declares only what the mod uses.
package net.minecraft.world.level.block.state;

import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.tags.TagKey;
import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.Blocks;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** One block with one value for each of its properties; a value object, changed by copying. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** getBlock */
    public Block m_60734_() {
        return owner;
    }

    /** is */
    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /** hasProperty */
    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) {
        return values.containsKey(property);
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(owner, copy);
    }

    /** getProperties */
    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }


    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.owner == owner && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(owner), values);
    }

    @Override
    public String toString() {
        return "Block{" + owner + "}" + (values.isEmpty() ? "" : values.toString());
    }

    /** isAir */
    public boolean m_60795_() {
        return owner == Blocks.f_50016_;
    }

    /** getFluidState: water and lava blocks hold their source. */
    public FluidState m_60819_() {
        // Fluid is fixed here by the block and the waterlogged value alone, unlike Minecraft,
        // which asks the block for its fluid.
        if (owner == Blocks.f_49990_) {
            return net.minecraft.world.level.material.Fluids.f_76193_.m_76145_();
        }
        if (owner == Blocks.f_49991_) {
            return net.minecraft.world.level.material.Fluids.f_76195_.m_76145_();
        }
        if (values.get(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_) == Boolean.TRUE) {
            return net.minecraft.world.level.material.Fluids.f_76193_.m_76145_();
        }
        return FluidState.EMPTY;
    }

    /** canSurvive */
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    /** getShape */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        // The context passed is null, where Minecraft passes an empty collision context.
        return owner.m_5940_(this, level, pos, null);
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.m_5939_(this, level, pos, null);
    }

    /** isFaceSturdy: a collision box covers the whole face. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // Only a single box covering the whole face counts here; in Minecraft several boxes that
        // cover the face together also make it sturdy.
        for (AABB box : m_60812_(level, pos).m_83299_()) {
            boolean touches = switch (face) {
                case UP -> box.f_82292_ >= 1.0D;
                case DOWN -> box.f_82289_ <= 0.0D;
                case NORTH -> box.f_82290_ <= 0.0D;
                case SOUTH -> box.f_82293_ >= 1.0D;
                case WEST -> box.f_82288_ <= 0.0D;
                case EAST -> box.f_82291_ >= 1.0D;
            };
            boolean spans = switch (face.m_122434_()) {
                case Y -> box.f_82288_ <= 0.0D && box.f_82291_ >= 1.0D && box.f_82290_ <= 0.0D && box.f_82293_ >= 1.0D;
                case X -> box.f_82289_ <= 0.0D && box.f_82292_ >= 1.0D && box.f_82290_ <= 0.0D && box.f_82293_ >= 1.0D;
                case Z -> box.f_82288_ <= 0.0D && box.f_82291_ >= 1.0D && box.f_82289_ <= 0.0D && box.f_82292_ >= 1.0D;
            };
            if (touches && spans) {
                return true;
            }
        }
        return false;
    }

    /** isCollisionShapeFullBlock */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        for (AABB box : m_60812_(level, pos).m_83299_()) {
            if (box.f_82288_ <= 0 && box.f_82289_ <= 0 && box.f_82290_ <= 0 && box.f_82291_ >= 1 && box.f_82292_ >= 1 && box.f_82293_ >= 1) {
                return true;
            }
        }
        return false;
    }

    /** isRedstoneConductor: full solid blocks conduct. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return m_60838_(level, pos);
    }

    /** getDestroySpeed */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.destroyTime();
    }

    /** requiresCorrectToolForDrops */
    public boolean m_60834_() {
        return owner.requiresCorrectTool();
    }

    /** is: the block is in the tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return Block.isInTag(tag, owner);
    }

    /** getMenuProvider */
    public net.minecraft.world.MenuProvider m_60750_(net.minecraft.world.level.Level level, BlockPos pos) {
        return owner.m_7246_(this, level, pos);
    }

    /** canBeReplaced: air and fluids give way to a placed block. */
    public boolean m_247087_() {
        return m_60795_() || !m_60819_().m_76178_();
    }

    /** Plain name some mod files call. */
    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return m_60710_(level, pos);
    }

    /** Forge: the block's sounds at a position. */
    public net.minecraft.world.level.block.SoundType getSoundType(net.minecraft.world.level.LevelReader level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        return owner.soundType();
    }

    /** Forge: the light the block gives off at a position, 0 to 15 */
    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return owner.properties.lightEmission.applyAsInt(this);
    }

    /** Forge: whether fire catches on this block's face. */
    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
        return owner.isFlammable(this, level, pos, face);
    }

    /** blocksMotion: a block with collision that is neither air nor a fluid block. */
    public boolean m_280555_() {
        return properties().hasCollision && !m_60795_() && owner != Blocks.f_49990_ && owner != Blocks.f_49991_;
    }

    private BlockBehaviour.Properties properties() {
        return ((BlockBehaviour) owner).properties;
    }

    /** is, by its plain name */
    public boolean is(Block block) {
        return m_60713_(block);
    }

    /** hasProperty, by its plain name */
    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return m_61138_(property);
    }

    /** getValue, by its plain name */
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return m_61143_(property);
    }

    /** setValue, by its plain name */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        return m_61124_(property, value);
    }

    /** isFaceSturdy, by its plain name */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return m_60783_(level, pos, face);
    }

    /** getFluidState, by its plain name */
    public FluidState getFluidState() {
        return m_60819_();
    }

    /** getCollisionShape, by its plain name */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return m_60812_(level, pos);
    }

    /** isAir, by its plain name */
    public boolean isAir() {
        return m_60795_();
    }

    /** getDestroySpeed, by its plain name */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return m_60800_(level, pos);
    }
}
