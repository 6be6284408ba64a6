/*
 * Defines a fire-like block with no shape, colored spark particles and contact damage. The
 * constructor unpacks a packed RGB int into a dust particle option and stores a damage amount,
 * both fixed for the life of the instance. Whether the block may stay depends on one check of the
 * block directly below. Two overrides consult the state's m_60710_ check and replace or remove the
 * block once it fails. Entity contact and the random display callback then use the stored damage
 * and particle.
 */
package com.nortevia.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public class ColoredFireBlock extends Block {

    /**
     * Shared by every instance and returned for every state and position, so this block never has
     * a solid box.
     */
    private static final VoxelShape EMPTY_SHAPE = Shapes.m_83040_();

    private final DustParticleOptions magicSpark;
    private final float damage;

    public ColoredFireBlock(BlockBehaviour.Properties properties, int rgb, float damage) {
        super(properties);
        // Each channel is one byte of the packed int scaled to 0..1. For example, 0xFF8000 gives
        // red 1.0, green 128/255 ≈ 0.502 and blue 0.0. Bits above the low 24 are masked away.
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        this.magicSpark = new DustParticleOptions(new Vector3f(red, green, blue), 1.0F);
        this.damage = damage;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return EMPTY_SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Support comes only from the block directly below, checked on its upward face.
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        return belowState.m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Returning a different state from here replaces this block in place. Once the check
        // fails, it becomes the default state of Blocks.f_50016_.
        if (!state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }

        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.m_60710_(level, pos)) {
            // The same check on the tick path, with the block removed through m_7471_ and the
            // false flag.
            level.m_7471_(pos, false);
        }
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Entities for which m_5825_ is true take no damage and get no m_20254_ call, but super
        // still runs for every entity.
        if (!entity.m_5825_()) {
            entity.m_6469_(level.m_269111_().m_269387_(), this.damage);
            entity.m_20254_(2);
        }

        super.m_7892_(state, level, pos, entity);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only a draw of 0 out of two values spawns a spark, so about half the calls emit one.
        // Horizontal offsets are (r - 0.5) * 0.35 around the block centre; r = 0.9 gives +0.14.
        // Height starts 0.25 up and spans 0.85 more. Motion is only a slow 0.012 on y.
        if (random.m_188503_(2) == 0) {
            double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5D) * 0.35D;
            double y = pos.m_123342_() + 0.25 + random.m_188500_() * 0.85D;
            double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5D) * 0.35D;
            level.m_7106_(this.magicSpark, x, y, z, 0.0D, 0.012D, 0.0D);
        }
    }
}
