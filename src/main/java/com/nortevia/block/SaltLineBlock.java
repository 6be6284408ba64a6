/*
 * Implements a floor-level salt line that joins to salt lines on its four horizontal sides and
 * acts as a barrier for mobs flagged by SpiritInteractionHelper.isBlockedBySalt. For those mobs
 * the collision box is a tall column, and any that still end up inside are pushed back; all other
 * entities pass through. A pushed-back mob, or a werewolf taking salt damage at most once per 20
 * game ticks, sets ACTIVE. That also schedules a tick 30 ticks later that clears it.
 */
package com.nortevia.block;

import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.entity.WerewolfEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SaltLineBlock extends Block {

    public static final BooleanProperty NORTH = BooleanProperty.m_61465_("north");
    public static final BooleanProperty EAST = BooleanProperty.m_61465_("east");
    public static final BooleanProperty SOUTH = BooleanProperty.m_61465_("south");
    public static final BooleanProperty WEST = BooleanProperty.m_61465_("west");
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    /**
     * Outline pieces, one pixel high: a 4 by 4 centre plus a half-block arm per connected side,
     * merged in the outline method.
     */
    private static final VoxelShape CENTER_SHAPE = Block.m_49796_(6, 0, 6, 10, 1, 10);
    private static final VoxelShape NORTH_SHAPE = Block.m_49796_(6, 0, 0, 10, 1, 8);
    private static final VoxelShape EAST_SHAPE = Block.m_49796_(8, 0, 6, 16, 1, 10);
    private static final VoxelShape SOUTH_SHAPE = Block.m_49796_(6, 0, 8, 10, 1, 16);
    private static final VoxelShape WEST_SHAPE = Block.m_49796_(0, 0, 6, 8, 1, 10);
    /**
     * 16 by 64 by 16 pixels is a full-width column four blocks tall.
     */
    private static final VoxelShape MOB_BARRIER_SHAPE = Block.m_49796_(0, 0, 0, 16, 64, 16);
    private static final String SALT_DAMAGE_COOLDOWN_TAG = "iModeSaltDamageCooldown";
    private static final float WEREWOLF_SALT_DAMAGE = 4.0F;

    public SaltLineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(NORTH, false)
                .m_61124_(EAST, false)
                .m_61124_(SOUTH, false)
                .m_61124_(WEST, false)
                .m_61124_(ACTIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(NORTH, EAST, SOUTH, WEST, ACTIVE);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.updateConnections(this.m_49966_(), context.m_43725_(), context.m_8083_());
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        // Refuses another salt line underneath, so lines never stack, and otherwise needs a block
        // whose top face can support a centre.
        return !isSaltLine(belowState) && Block.m_49863_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Losing support from below turns the line into air; only horizontal neighbours affect
        // connections.
        if (direction == Direction.DOWN && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        if (direction.m_122434_().m_122479_()) {
            return this.updateConnections(state, level, pos);
        }
        return state;
    }

    /**
     * Each side is true exactly when that neighbour is a salt line; runs on placement and on each
     * horizontal neighbour change.
     */
    private BlockState updateConnections(BlockState state, LevelAccessor level, BlockPos pos) {
        return state
                .m_61124_(NORTH, isSaltLine(level.m_8055_(pos.m_122012_())))
                .m_61124_(EAST, isSaltLine(level.m_8055_(pos.m_122029_())))
                .m_61124_(SOUTH, isSaltLine(level.m_8055_(pos.m_122019_())))
                .m_61124_(WEST, isSaltLine(level.m_8055_(pos.m_122024_())));
    }

    private static boolean isSaltLine(BlockState state) {
        // Connections and placement both test the block type, whatever its state.
        return state.m_60734_() instanceof SaltLineBlock;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = CENTER_SHAPE;
        if (state.m_61143_(NORTH)) shape = Shapes.m_83110_(shape, NORTH_SHAPE);
        if (state.m_61143_(EAST)) shape = Shapes.m_83110_(shape, EAST_SHAPE);
        if (state.m_61143_(SOUTH)) shape = Shapes.m_83110_(shape, SOUTH_SHAPE);
        if (state.m_61143_(WEST)) shape = Shapes.m_83110_(shape, WEST_SHAPE);
        return shape;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Contexts without an entity get no collision.
        if (!(context instanceof EntityCollisionContext entityContext)) {
            return Shapes.m_83040_();
        }
        Entity entity = entityContext.m_193113_();
        // Only mobs the helper flags see the barrier; players and unflagged mobs walk through.
        if (entity instanceof Mob mob && SpiritInteractionHelper.isBlockedBySalt(mob)) {
            return MOB_BARRIER_SHAPE;
        }
        return Shapes.m_83040_();
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!level.m_5776_() && entity instanceof WerewolfEntity werewolf) {
            hurtWerewolfOnSalt(state, level, pos, werewolf);
        }

        if (!level.m_5776_() && entity instanceof Mob mob && SpiritInteractionHelper.isBlockedBySalt(mob)) {
            // Resets x and z to the previous tick's values while keeping y, undoing the step into
            // the line. Motion keeps only an upward y, so (0.3, -0.08, 0.1) becomes (0, 0, 0) and
            // a jump of (0.2, 0.42, 0) becomes (0, 0.42, 0).
            mob.m_6034_(mob.f_19854_, mob.m_20186_(), mob.f_19856_);
            mob.m_20334_(0.0D, Math.max(0.0D, mob.m_20184_().f_82480_), 0.0D);
            // Marks the mob so its changed motion is sent to clients.
            mob.f_19864_ = true;
            activateSalt(state, level, pos);
        }
        super.m_7892_(state, level, pos, entity);
    }

    private void hurtWerewolfOnSalt(BlockState state, Level level, BlockPos pos, WerewolfEntity werewolf) {
        long now = level.m_46467_();
        // A missing tag reads as 0, so the first contact always deals damage.
        long nextAllowed = werewolf.getPersistentData().m_128454_(SALT_DAMAGE_COOLDOWN_TAG);
        if (now < nextAllowed) {
            return;
        }

        // The cooldown lives in the werewolf's persistent data, so it is per entity; at game time
        // 1000 the next hit is allowed from 1020.
        werewolf.getPersistentData().m_128356_(SALT_DAMAGE_COOLDOWN_TAG, now + 20L);
        werewolf.m_6469_(level.m_269111_().m_269425_(), WEREWOLF_SALT_DAMAGE);
        activateSalt(state, level, pos);
    }

    private void activateSalt(BlockState state, Level level, BlockPos pos) {
        // Writes only on a change, with flag 3 to update neighbours and clients; the clearing tick
        // is scheduled on every call.
        if (!state.m_61143_(ACTIVE)) {
            level.m_7731_(pos, state.m_61124_(ACTIVE, true), 3);
        }
        level.m_186460_(pos, this, 30);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled tick from activateSalt: drops ACTIVE back to false.
        if (state.m_61143_(ACTIVE)) {
            level.m_7731_(pos, state.m_61124_(ACTIVE, false), 3);
        }
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos,
                           PathComputationType type) {
        // Every path type counts as passable, so pathfinding ignores the line even though flagged
        // mobs collide with it.
        return true;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }
}
