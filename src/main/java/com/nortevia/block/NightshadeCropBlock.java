/*
 * Implements a five-stage crop that grows best at night, with growth, bone meal, drops and a
 * contact effect that depend on time of day and biome. Random ticks roll against growthChance,
 * which rewards night and the biome tested by isDarkForest and cuts the chance in daytime under
 * open sky. At night in that biome a tick can advance two stages. Random growth and the contact
 * effect both depend on the herbology feature flag. Bone meal works only at night, and drops go
 * through HerbHarvesting with the night window.
 */
package com.nortevia.block;

import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NightshadeCropBlock extends CropBlock {
    public static final int MAX_AGE = 4;
    /**
     * Replaces CropBlock's age range with 0..4. m_7959_ and m_7419_ return these values, so
     * inherited age checks use this range.
     */
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, MAX_AGE);

    /**
     * One outline per age, indexed by age, growing from an 8x4x8 sprout to a 14x15x14 mature
     * plant.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[] {
            m_49796_(4.0D, 0.0D, 4.0D, 12.0D, 4.0D, 12.0D),
            m_49796_(3.0D, 0.0D, 3.0D, 13.0D, 7.0D, 13.0D),
            m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 10.0D, 14.0D),
            m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 13.0D, 14.0D),
            m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 15.0D, 15.0D)
    };

    public NightshadeCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is age 0. The state definition holds only AGE, because m_7926_ does
        // not call the parent.
        m_49959_(f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Hands the parent's loot list and the seed item to HerbHarvesting, which builds the final
        // drops for the night harvest window.
        return HerbHarvesting.dropsForWindow(builder, HerbHarvesting.HarvestWindow.NIGHT,
                ModItems.NIGHTSHADE_SEEDS.get(), super.m_49635_(state, builder));
    }

    public IntegerProperty m_7959_() {
        return AGE;
    }

    public int m_7419_() {
        return MAX_AGE;
    }

    protected ItemLike m_6404_() {
        return ModItems.NIGHTSHADE_SEEDS.get();
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The age is clamped to 0..4 before indexing, so the index always stays inside the
        // five-entry array.
        return SHAPES[Math.max(0, Math.min(MAX_AGE, m_52305_(state)))];
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AGE);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // With herbology off, random ticks never grow the crop.
        if (!IModeFeatures.herbologyEnabled()) return;
        int age = m_52305_(state);
        if (age >= MAX_AGE) return;
        float chance = growthChance(level, pos);
        // Rolls a uniform float in [0,1). For example, at night in the dark-forest biome the
        // chance is 0.215, about one growth per five ticks.
        if (random.m_188501_() < chance) {
            // At night in a dark forest the crop sometimes grows two stages at once.
            int rare = (!level.m_46461_() && isDarkForest(level, pos) && random.m_188501_() < 0.25F) ? 2 : 1;
            // Clamped at MAX_AGE, so a double step from age 3 ends at 4. Flag 2 sends the state to
            // clients without notifying neighbors.
            level.m_7731_(pos, state.m_61124_(AGE, Math.min(MAX_AGE, age + rare)), 2);
        }
    }

    /**
     * Base 0.055, plus 0.085 at night, plus 0.075 in the biome, times 0.28 under direct sun. Night
     * in the biome gives 0.215; day in the biome without sky gives 0.13; day in the biome with sky
     * gives 0.0364; day elsewhere under sky gives 0.0154.
     */
    private static float growthChance(ServerLevel level, BlockPos pos) {
        boolean night = !level.m_46461_();
        boolean darkForest = isDarkForest(level, pos);
        // Requires daytime and open sky above the crop, so the night bonus and the sun penalty
        // never apply together.
        boolean directSun = level.m_46461_() && level.m_45527_(pos.m_7494_());
        float chance = 0.055F;
        if (night) chance += 0.085F;
        if (darkForest) chance += 0.075F;
        if (directSun) chance *= 0.28F;
        return chance;
    }

    private static boolean isDarkForest(Level level, BlockPos pos) {
        return level.m_204166_(pos).m_203565_(Biomes.f_48151_);
    }

    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) {
        // Bone meal targets only a non-mature crop at night. A reader that is not a full Level
        // always returns false.
        return level instanceof Level realLevel
                && !realLevel.m_46461_()
                && !m_52307_(state);
    }

    public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // At night every bone meal use succeeds; by day none does.
        return !level.m_46461_();
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // With herbology off, contact behaves like an ordinary crop and never applies the effect.
        if (!IModeFeatures.herbologyEnabled()) {
            super.m_7892_(state, level, pos, entity);
            return;
        }
        super.m_7892_(state, level, pos, entity);
        // The effect applies only on the server, only for a mature crop, and only to players not
        // in creative mode.
        if (!level.f_46443_
                && m_52305_(state) >= MAX_AGE
                && entity instanceof Player player
                && !player.m_7500_()) {
            // A 0.65% chance per call to apply the effect for 80 ticks at amplifier 0. Over 20
            // calls that is about a 12% chance in total.
            if (level.f_46441_.m_188501_() < 0.0065F) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
            }
        }
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        super.m_214162_(state, level, pos, random);
        // Display only: a mature crop spawns a particle on 18% of calls, inside x and z 0.25..0.75
        // and y 0.45..1.10 of the block, drifting slowly upward.
        if (m_52305_(state) >= MAX_AGE && random.m_188501_() < 0.18F) {
            level.m_7106_(ParticleTypes.f_123771_,
                    pos.m_123341_() + 0.25D + random.m_188500_() * 0.5D,
                    pos.m_123342_() + 0.45D + random.m_188500_() * 0.65D,
                    pos.m_123343_() + 0.25D + random.m_188500_() * 0.5D,
                    0.0D, 0.006D, 0.0D);
        }
    }
}
