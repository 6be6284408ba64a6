/*
 * Defines a five-stage crop that favours night, whose growth chance on each random tick is built
 * from time of day, sky exposure, and nearby soul fire or trees, found by scanning blocks.
 * randomTick asks growthChance for a probability and may advance the crop one or two stages. Bone
 * meal always succeeds at night and seldom by day. A mature plant occasionally affects a
 * non-creative player standing in it. Growth and the mature-plant effect stop when herbology is
 * disabled in IModeFeatures, and drops go through HerbHarvesting with a night window.
 */
package com.nortevia.block;

import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MandrakeCropBlock extends CropBlock {
    public static final int MAX_AGE = 4;
    /**
     * Own age property, limited to 0 to 4, used in place of the parent's wider range.
     */
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, MAX_AGE);

    /**
     * One box per age, index 0 to 4, growing from a 6 by 6 by 3 sprout to a 14 by 14 by 15 plant,
     * in sixteenths of a block.
     */
    private static final VoxelShape[] SHAPES = {
        Block.m_49796_(5.0, 0.0, 5.0, 11.0, 3.0, 11.0),
        Block.m_49796_(4.0, 0.0, 4.0, 12.0, 6.0, 12.0),
        Block.m_49796_(3.0, 0.0, 3.0, 13.0, 9.0, 13.0),
        Block.m_49796_(2.0, 0.0, 2.0, 14.0, 12.0, 14.0),
        Block.m_49796_(1.0, 0.0, 1.0, 15.0, 15.0, 15.0)
    };

    public MandrakeCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state starts at age 0, which works only because AGE is registered in the state
        // definition below.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Parent drops are computed first and passed to HerbHarvesting with the NIGHT window and
        // the seed item.
        return HerbHarvesting.dropsForWindow(builder, HerbHarvesting.HarvestWindow.NIGHT, (ItemLike)ModItems.MANDRAKE_SEEDS.get(), super.m_49635_(state, builder));
    }

    public IntegerProperty m_7959_() {
        return AGE;
    }

    public int m_7419_() {
        return MAX_AGE;
    }

    protected ItemLike m_6404_() {
        return (ItemLike)ModItems.MANDRAKE_SEEDS.get();
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Age is clamped to 0 to 4 so the array index stays in bounds.
        return SHAPES[Math.max(0, Math.min(MAX_AGE, this.m_52305_(state)))];
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only AGE is registered, so every state of this block carries the 0 to 4 age.
        builder.m_61104_(new Property[]{AGE});
    }

    /**
     * Replaces the parent growth tick entirely, so no light level is checked; mature plants and
     * disabled herbology skip the roll.
     */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!IModeFeatures.herbologyEnabled()) {
            return;
        }
        int age = this.m_52305_(state);
        if (age >= MAX_AGE) {
            return;
        }
        float chance = MandrakeCropBlock.growthChance(level, pos);
        if (random.m_188501_() < chance) {
            // At night a nearby soul fire can occasionally push growth two stages at once
            int stages = !level.m_46461_() && MandrakeCropBlock.nearSoulFireBrazier(level, pos) && random.m_188501_() < 0.12f ? 2 : 1;
            // The new age is capped at MAX_AGE, e.g. age 3 plus a double step gives 4; flag 2
            // sends the change to clients.
            level.m_7731_(pos, state.m_61124_(AGE, Math.min(MAX_AGE, age + stages)), 2);
        }
    }

    /**
     * Adds bonuses to a 0.015 base, then scales exposed daytime down. Night and exposedDay never
     * both hold: night with soul fire and a tree gives 0.015+0.035+0.055+0.03 = 0.135, while open
     * daytime with only a tree gives 0.045*0.22 = 0.0099.
     */
    private static float growthChance(ServerLevel level, BlockPos pos) {
        boolean night = !level.m_46461_();
        // Exposure means the block above the crop can see the sky.
        boolean exposedDay = level.m_46461_() && level.m_45527_(pos.m_7494_());
        boolean soulFire = MandrakeCropBlock.nearSoulFireBrazier(level, pos);
        boolean tree = MandrakeCropBlock.nearTree(level, pos);
        float chance = 0.015f;
        if (night) {
            chance += 0.035f;
        }
        if (soulFire) {
            chance += 0.055f;
        }
        if (tree) {
            chance += 0.03f;
        }
        if (exposedDay) {
            chance *= 0.22f;
        }
        return chance;
    }

    /**
     * Scans a 9 by 5 by 9 box, 405 positions, and stops at the first hit: either of two vanilla
     * block types, or a ritual brazier that is lit and whose block entity reports soul fire.
     */
    private static boolean nearSoulFireBrazier(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -4; dx <= 4; ++dx) {
            for (int dy = -2; dy <= 2; ++dy) {
                for (int dz = -4; dz <= 4; ++dz) {
                    BlockEntity entity;
                    cursor.m_122178_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
                    BlockState state = level.m_8055_(cursor);
                    if (state.m_60713_(Blocks.f_50084_) || state.m_60713_(Blocks.f_50684_)) {
                        return true;
                    }
                    // The state must have LIT and be lit, and the block entity must be the brazier
                    // type before it is cast.
                    if (!state.m_60713_((Block)ModBlocks.RITUAL_BRAZIER.get()) || !state.m_61138_(RitualBrazierBlock.LIT) || !Boolean.TRUE.equals(state.m_61143_(RitualBrazierBlock.LIT)) || !((entity = level.m_7702_(cursor)) instanceof RitualBrazierBlockEntity)) continue;
                    RitualBrazierBlockEntity brazier = (RitualBrazierBlockEntity)entity;
                    if (!brazier.isSoulFire()) continue;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans an 11 by 9 by 11 box that reaches six blocks up but only two down, and returns true
     * for any block in either of two block tags.
     */
    private static boolean nearTree(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -5; dx <= 5; ++dx) {
            for (int dy = -2; dy <= 6; ++dy) {
                for (int dz = -5; dz <= 5; ++dz) {
                    cursor.m_122178_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
                    BlockState state = level.m_8055_(cursor);
                    if (!state.m_204336_(BlockTags.f_13106_) && !state.m_204336_(BlockTags.f_13035_)) continue;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) {
        // Bone meal is accepted at any age below MAX_AGE.
        return !this.m_52307_(state);
    }

    public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // At night bone meal always succeeds; by day 15% of uses do.
        return !level.m_46461_() || random.m_188501_() < 0.15f;
    }

    /**
     * Parent behaviour runs in both branches; with herbology on, the server then checks mature
     * plants for players inside.
     */
    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!IModeFeatures.herbologyEnabled()) {
            super.m_7892_(state, level, pos, entity);
            return;
        }
        super.m_7892_(state, level, pos, entity);
        if (level.f_46443_) {
            return;
        }
        if (this.m_52305_(state) < MAX_AGE) {
            return;
        }
        if (entity instanceof Player) {
            Player player = (Player)entity;
            // Creative players are exempt.
            if (player.m_7500_()) {
                return;
            }
            // Each call has a 0.003 chance to give a 60-tick, amplifier 0 effect and play a sound,
            // so a player staying inside gets repeated rolls.
            if (level.f_46441_.m_188501_() < 0.003f) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 60, 0));
                level.m_5594_(null, pos, SoundEvents.f_144171_, SoundSource.BLOCKS, 0.45f, 1.25f);
            }
        }
    }
}
