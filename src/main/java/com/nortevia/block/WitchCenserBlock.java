/*
 * Runs a rotatable censer that burns one herb at a time, tracked in an IModeGeoBlockEntity, with a
 * BURNING state flag that drives smoke particles. A main-hand click is checked against the
 * herbology feature flag and PotioncraftingManager.ingredientFor. startCenserBurn then records the
 * herb, label, censer form and current game time, and BURNING is set. The particle method only
 * reads BURNING, and ticking is passed to IModeGeoBlockEntity.tick.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModBlockEntities;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class WitchCenserBlock extends DirectionalGeoBlock {
    /**
     * Starts false in the constructor and is set true when a burn starts.
     */
    public static final BooleanProperty BURNING = BooleanProperty.m_61465_("burning");
    /**
     * A full cube, so the same box fits every FACING.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);

    public WitchCenserBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
        this.m_49959_(this.m_49966_().m_61124_(BURNING, false));
    }

    /**
     * Same box for every state, with no rotation by FACING.
     */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Collision matches the outline above.
     */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass, so one click is handled once, through the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Disabled herbology gives FAIL before the held item is even inspected.
        if (!IModeFeatures.herbologyEnabled()) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("Herbology is disabled in this world.").m_130940_(net.minecraft.ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        ItemStack stack = player.m_21120_(hand);
        Optional<PotioncraftingManager.IngredientInfo> ingredient = PotioncraftingManager.ingredientFor(stack);
        // Items that are not ingredients are refused with a message; nothing is consumed and the
        // state does not change.
        if (ingredient.isEmpty()) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("The censer only burns herbs.").m_130940_(ChatFormatting.DARK_PURPLE), true);
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // Without the entity no burn can be recorded, so the click passes.
        if (!(level.m_7702_(pos) instanceof IModeGeoBlockEntity censer)) {
            return InteractionResult.PASS;
        }
        if (!level.m_5776_()) {
            // isCenserBurning takes the current game time. While it returns true, a second herb is
            // refused and not consumed.
            if (censer.isCenserBurning(level.m_46467_())) {
                player.m_5661_(Component.m_237113_("The censer is already burning " + censer.getCenserHerbName() + ".").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResult.CONSUME;
            }
            PotioncraftingManager.IngredientInfo info = ingredient.get();
            // Records the burn before setting BURNING, then uses up one item unless
            // player.m_150110_().f_35937_ is true.
            censer.startCenserBurn(info.herb(), info.label(), info.censerForm(), level.m_46467_());
            level.m_7731_(pos, state.m_61124_(BURNING, true), 3);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            level.m_5594_(null, pos, SoundEvents.f_11874_, SoundSource.BLOCKS, 0.6F, 0.65F + level.f_46441_.m_188501_() * 0.25F);
            // Reports the form's label, durationSeconds, effectRadius and monsterAttractionRadius;
            // a form with 30, 4 and 12 reads "30s, 4 block smoke, 12 block scent".
            player.m_5661_(Component.m_237113_("Burning " + info.label() + " (" + info.censerForm().label() + ": " + info.censerForm().durationSeconds() + "s, " + info.censerForm().effectRadius() + " block smoke, " + info.censerForm().monsterAttractionRadius() + " block scent).").m_130940_(ChatFormatting.DARK_PURPLE), true);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /**
     * Emits particles only for BURNING states, around the block's centre. Each random draw is
     * scaled by 0.12 across and 0.08 upward from 0.86. For example, draws of 0.75 give x = block x
     * + 0.5 + 0.25 × 0.12 = block x + 0.53, and y = block y + 0.86 + 0.06 = block y + 0.92.
     */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.m_61143_(BURNING)) {
            return;
        }
        double x = (double)pos.m_123341_() + 0.5D + (random.m_188500_() - 0.5D) * 0.12D;
        double y = (double)pos.m_123342_() + 0.86D + random.m_188500_() * 0.08D;
        double z = (double)pos.m_123343_() + 0.5D + (random.m_188500_() - 0.5D) * 0.12D;
        level.m_7106_(ParticleTypes.f_123762_, x, y, z, (random.m_188500_() - 0.5D) * 0.006D, 0.038D + random.m_188500_() * 0.028D, (random.m_188500_() - 0.5D) * 0.006D);
        // Each extra particle appears only when its m_188503_ call returns 0; one is offset 0.04
        // up and the other 0.05 down.
        if (random.m_188503_(4) == 0) {
            level.m_7106_(ParticleTypes.f_123777_, x, y + 0.04D, z, 0.0D, 0.045D, 0.0D);
        }
        if (random.m_188503_(5) == 0) {
            level.m_7106_(ParticleTypes.f_123771_, x, y - 0.05D, z, 0.0D, 0.015D, 0.0D);
        }
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for IMODE_GEO_BLOCK_ENTITY, and the cast on be depends on that
        // check.
        return m_152132_(type, (BlockEntityType)ModBlockEntities.IMODE_GEO_BLOCK_ENTITY.get(), (l, p, s, be) -> IModeGeoBlockEntity.tick(l, p, s, (IModeGeoBlockEntity)be));
    }

    /**
     * Adds BURNING after the parent's properties, which include FACING.
     */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(new Property[]{BURNING});
    }
}
