/*
 * Implements a five-stage herb crop whose drops go through HerbHarvesting for a per-instance
 * harvest window, and which only grows while herbology is enabled. When herbology is on, the one
 * instance registered as WOLFSBANE_CROP acts as a barrier against werewolves and animals in two
 * ways: it reports a tall solid shape for them and, on the server, pushes any of them found inside
 * its column back to their previous position. The static isRepelledByWolfsbane and
 * repelFromWolfsbane are shared with WolfsbaneFlowerBlock, so both blocks repel the same entities
 * in the same way.
 */
package com.nortevia.block;

import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.WerewolfEntity;
import com.nortevia.registry.ModBlocks;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WitchHerbCropBlock extends CropBlock {
    public static final int MAX_AGE = 4;
    /**
     * Ages run 0 to 4, and this property replaces the parent's own age property in every age
     * lookup below.
     */
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, MAX_AGE);

    /**
     * One outline per age, indexed by age: each stage is taller (4 to 15 sixteenths) and wider
     * (inset 3 down to 1).
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[]{
            Block.m_49796_(3.0, 0.0, 3.0, 13.0, 4.0, 13.0),
            Block.m_49796_(2.5, 0.0, 2.5, 13.5, 7.0, 13.5),
            Block.m_49796_(2.0, 0.0, 2.0, 14.0, 10.0, 14.0),
            Block.m_49796_(1.5, 0.0, 1.5, 14.5, 13.0, 14.5),
            Block.m_49796_(1.0, 0.0, 1.0, 15.0, 15.0, 15.0)
    };

    /**
     * At 160 sixteenths this is ten blocks tall, which matches the +10.0 column height tested in
     * intersectsWolfsbaneColumn.
     */
    private static final VoxelShape BEAST_BARRIER_SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 160.0, 16.0);

    /**
     * Resolved on every call rather than stored, so the seed item only needs to exist by the time
     * drops or seeds are first asked for.
     */
    private final Supplier<? extends ItemLike> seedSupplier;
    private final HerbHarvesting.HarvestWindow harvestWindow;

    public WitchHerbCropBlock(BlockBehaviour.Properties properties, Supplier<? extends ItemLike> seedSupplier) {
        // Instances built without a window use DAY.
        this(properties, seedSupplier, HerbHarvesting.HarvestWindow.DAY);
    }

    public WitchHerbCropBlock(
            BlockBehaviour.Properties properties,
            Supplier<? extends ItemLike> seedSupplier,
            HerbHarvesting.HarvestWindow harvestWindow
    ) {
        super(properties);
        this.seedSupplier = seedSupplier;
        this.harvestWindow = harvestWindow;
        // The default state has AGE 0.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Hands the parent's drop list, the seed item and this instance's window to
        // HerbHarvesting.dropsForWindow and returns its result unchanged.
        return HerbHarvesting.dropsForWindow(builder, harvestWindow, m_6404_(), super.m_49635_(state, builder));
    }

    @Override
    public IntegerProperty m_7959_() {
        return AGE;
    }

    @Override
    public int m_7419_() {
        return MAX_AGE;
    }

    @Override
    protected net.minecraft.world.level.ItemLike m_6404_() {
        return seedSupplier.get();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Clamps the age to 0..MAX_AGE before indexing, so a state outside that range still maps
        // to SHAPES[0] or SHAPES[4] instead of throwing.
        return SHAPES[Math.max(0, Math.min(MAX_AGE, m_52305_(state)))];
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With herbology on, only the wolfsbane crop turns solid, and only for entities that
        // isRepelledByWolfsbane accepts; every other crop built from this class has no collision.
        if (IModeFeatures.herbologyEnabled()
                && isWolfsbaneCrop(state)
                && context instanceof net.minecraft.world.phys.shapes.EntityCollisionContext entityContext
                && isRepelledByWolfsbane(entityContext.m_193113_())) {
            return BEAST_BARRIER_SHAPE;
        }
        return Shapes.m_83040_();
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // With herbology off, the block behaves exactly like the parent and repels nothing.
        if (!IModeFeatures.herbologyEnabled()) {
            super.m_7892_(state, level, pos, entity);
            return;
        }

        // Runs only when the level is not client-side, and only for the wolfsbane crop; the parent
        // call still follows either way.
        if (!level.m_5776_() && isWolfsbaneCrop(state) && isRepelledByWolfsbane(entity)) {
            repelFromWolfsbane(entity, pos);
        }
        super.m_7892_(state, level, pos, entity);
    }

    public static boolean isRepelledByWolfsbane(Entity entity) {
        // True for any Animal subclass as well as werewolves; players and mobs that are neither
        // are never repelled.
        return entity instanceof WerewolfEntity || entity instanceof Animal;
    }

    private static boolean isWolfsbaneCrop(BlockState state) {
        // Compares the block itself, so other crops built from this class never count as wolfsbane
        // even though they share this code.
        return state.m_60713_(ModBlocks.WOLFSBANE_CROP.get());
    }

    public static boolean intersectsWolfsbaneColumn(Entity entity, BlockPos wolfsbanePos) {
        // Column one block wide and ten tall from the block's lower corner, e.g. pos (5, 64, -3)
        // gives (5, 64, -3) to (6, 74, -2).
        AABB barrier = new AABB(
                wolfsbanePos.m_123341_(),
                wolfsbanePos.m_123342_(),
                wolfsbanePos.m_123343_(),
                wolfsbanePos.m_123341_() + 1.0,
                wolfsbanePos.m_123342_() + 10.0,
                wolfsbanePos.m_123343_() + 1.0
        );
        return entity.m_20191_().m_82381_(barrier);
    }

    public static void repelFromWolfsbane(Entity entity, BlockPos wolfsbanePos) {
        // Entities whose box does not overlap the column are left alone.
        if (!intersectsWolfsbaneColumn(entity, wolfsbanePos)) {
            return;
        }

        // Put the entity back at its previous horizontal position and cancel horizontal motion
        entity.m_6034_(entity.f_19854_, entity.m_20186_(), entity.f_19856_);
        // Keeps only upward speed: a vertical speed of -0.5 becomes 0, while 0.3 stays 0.3.
        entity.m_20334_(0.0, Math.max(0.0, entity.m_20184_().f_82480_), 0.0);
        entity.f_19864_ = true;
        if (entity instanceof Mob mob) {
            // Mobs also drop their current path and target, so they do not head straight back into
            // the column.
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
        }
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Reports true for every computation type, even while the collision shape is the ten-block
        // barrier.
        return true;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Does not call the parent, so AGE is the only property in this block's state definition.
        builder.m_61104_(AGE);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // With herbology off, the call does nothing and the crop stays at its current age.
        if (IModeFeatures.herbologyEnabled()) {
            super.m_213898_(state, level, pos, random);
        }
    }

    @Override
    protected int m_7125_(Level level) {
        // Caps the parent's increment at 2, so from age 0 it takes at least two such increments to
        // reach MAX_AGE 4.
        return Math.min(2, super.m_7125_(level));
    }
}
