/*
 * Makes a crop with ages 0 to 4 that grows best in darkness and at night, grows slower in direct
 * sun, and drops spores through a night harvest-window helper. Random ticks roll `growthChance`
 * and sometimes add two ages at once. Bone meal succeeds in the dark or at night, or on a 20% roll
 * in daylight. It adds one less age than the parent would, never less than one. A fully grown crop
 * spawns particles and slows players who are not in creative mode. When herbology is off, random
 * growth and the slowing both stop.
 */
package com.nortevia.block;

import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class GraveMossCropBlock extends CropBlock {
    public static final int MAX_AGE = 4;
    /**
     * This replaces the parent's age property; `m_7959_` and `m_7419_` return it, so all of the
     * parent's age logic runs over 0 to 4.
     */
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, MAX_AGE);
    /**
     * There is one shape per age, indexed by age, with heights of 2, 4, 6, 9 and 12 pixels.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[] {
            m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 2.0D, 14.0D),
            m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 4.0D, 15.0D),
            m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 6.0D, 16.0D),
            m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 9.0D, 16.0D),
            m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 12.0D, 16.0D)
    };

    public GraveMossCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // The parent's normal drops, the spore item and the night window are handed to the helper,
        // and its list becomes the final drops.
        return HerbHarvesting.dropsForWindow(
                builder,
                HerbHarvesting.HarvestWindow.NIGHT,
                ModItems.GRAVE_MOSS_SPORES.get(),
                super.m_49635_(state, builder)
        );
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
    protected ItemLike m_6404_() {
        return ModItems.GRAVE_MOSS_SPORES.get();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The age is clamped to 0 to 4 before indexing, so an out-of-range value still picks a
        // valid shape.
        return SHAPES[Math.max(0, Math.min(MAX_AGE, this.m_52305_(state)))];
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The property must be registered here so that block states carry the same age that
        // `m_7959_` reports.
        builder.m_61104_(AGE);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!IModeFeatures.herbologyEnabled()) {
            return;
        }

        int age = this.m_52305_(state);
        if (age >= MAX_AGE) {
            return;
        }

        float chance = growthChance(level, pos);
        if (random.m_188501_() < chance) {
            // Two ages are added only at night, at light level 7 or below, and on a 16% roll. For
            // example, age 3 plus 2 is capped to 4. Flag 2 sends the change to clients.
            int growth = !level.m_46461_() && level.m_45524_(pos, 0) <= 7 && random.m_188501_() < 0.16F ? 2 : 1;
            level.m_7731_(pos, state.m_61124_(AGE, Math.min(MAX_AGE, age + growth)), 2);
        }
    }

    /**
     * Base 0.025, plus 0.045 when dark, plus 0.035 at night, so the maximum is 0.105. In daytime
     * with open sky above, the total is quartered: bright gives 0.00625, and dark gives 0.07 ×
     * 0.25 = 0.0175.
     */
    private static float growthChance(ServerLevel level, BlockPos pos) {
        boolean darkEnough = level.m_45524_(pos, 0) <= 7;
        boolean nightCycle = !level.m_46461_();
        boolean directSun = level.m_46461_() && level.m_45527_(pos.m_7494_());
        float chance = 0.025F;
        if (darkEnough) {
            chance += 0.045F;
        }
        if (nightCycle) {
            chance += 0.035F;
        }
        if (directSun) {
            chance *= 0.25F;
        }
        return chance;
    }

    @Override
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) {
        // Bone meal can be used on any age below the maximum.
        return !this.m_52307_(state);
    }

    @Override
    public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // Bone meal always succeeds at night or at light level 7 or below; otherwise it succeeds
        // on a 20% roll.
        return !level.m_46461_() || level.m_45524_(pos, 0) <= 7 || random.m_188501_() < 0.2F;
    }

    @Override
    protected int m_7125_(Level level) {
        // One less than the parent's increase, floored at 1, so bone meal never fails to advance a
        // crop it applies to.
        return Math.max(1, super.m_7125_(level) - 1);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        super.m_214162_(state, level, pos, random);

        // Only fully grown crops spawn particles, on 16% of display ticks. Each particle sits
        // within ±0.275 horizontally and 0.2 to 0.65 above the block's position, and drifts upward
        // at 0.01.
        if (this.m_52305_(state) >= MAX_AGE && random.m_188501_() < 0.16F) {
            Vec3 particlePos = Vec3.m_82539_(pos).m_82520_(
                    (random.m_188500_() - 0.5D) * 0.55D,
                    0.2D + random.m_188500_() * 0.45D,
                    (random.m_188500_() - 0.5D) * 0.55D
            );
            level.m_7106_(ParticleTypes.f_123746_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 0.0D, 0.01D, 0.0D);
        }
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // With herbology off, entities get only the parent's behavior and are never slowed.
        if (!IModeFeatures.herbologyEnabled()) {
            super.m_7892_(state, level, pos, entity);
            return;
        }

        super.m_7892_(state, level, pos, entity);
        // On both sides: a fully grown crop slows players who are not in creative mode, like
        // cobwebs do but milder.
        if (this.m_52305_(state) >= MAX_AGE && entity instanceof Player player && !player.m_7500_()) {
            // Movement is scaled by 0.86 horizontally and 0.92 vertically while the player is
            // inside the block.
            entity.m_7601_(state, new Vec3(0.86D, 0.92D, 0.86D));
        }
    }
}
