/*
 * Runs a rotatable cauldron block whose HAS_WATER state gates a brew held in an
 * IModeGeoBlockEntity at the same position. The interaction handler tries its cases in a fixed
 * order: feature check, filling with Items.f_42447_, emptying with Items.f_42446_, the water
 * requirement, bottling into a glass flask, then adding an ingredient known to
 * PotioncraftingManager. Each fill or empty calls resetCauldronBrew, so the block state and the
 * entity's brew change together. Bottling the last serving clears HAS_WATER, and ticks are
 * forwarded to IModeGeoBlockEntity.tick.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModItems;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class WitchCauldronBlock extends DirectionalGeoBlock {
    /**
     * Every interaction branch below reads this flag. It is registered in m_7926_, and the
     * constructor defaults it to false, so a new cauldron starts dry.
     */
    public static final BooleanProperty HAS_WATER = BooleanProperty.m_61465_("has_water");
    /**
     * Handed to DirectionalGeoBlock; its vertical bound of 18 is larger than its 15 horizontal
     * bound.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 18.0D, 15.0D);

    public WitchCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
        // FACING comes from DirectionalGeoBlock; the default state faces Direction.NORTH and has
        // no water.
        this.m_49959_(this.m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(HAS_WATER, false));
    }

    /**
     * Returns FAIL while potioncraft is disabled; otherwise the first matching branch wins, so a
     * filling item is never read as an ingredient. State changes, messages and sounds happen only
     * where level.m_5776_() is false, and both sides return InteractionResult.m_19078_ of that
     * flag.
     */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!IModeFeatures.potioncraftEnabled()) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("Potioncraft is disabled in this world."), true);
            }
            return InteractionResult.FAIL;
        }
        ItemStack stack = player.m_21120_(hand);
        // Null when no IModeGeoBlockEntity is here; the water branches still toggle HAS_WATER
        // then, but the flask and ingredient branches are skipped.
        IModeGeoBlockEntity cauldron = level.m_7702_(pos) instanceof IModeGeoBlockEntity geo ? geo : null;
        // Fills only a dry cauldron, so using Items.f_42447_ on a full one falls through to the
        // later branches.
        if (stack.m_150930_(Items.f_42447_) && !state.m_61143_(HAS_WATER)) {
            if (!level.m_5776_()) {
                level.m_7731_(pos, state.m_61124_(HAS_WATER, true), 3);
                if (cauldron != null) {
                    // A fresh fill discards whatever brew was stored before.
                    cauldron.resetCauldronBrew();
                }
                // The held item is swapped only when player.m_150110_().f_35937_ is false;
                // otherwise the hand keeps its item.
                if (!player.m_150110_().f_35937_) {
                    player.m_21008_(hand, new ItemStack(Items.f_42446_));
                }
                level.m_5594_(null, pos, SoundEvents.f_11778_, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // Emptying needs water; this also resets the brew, so any unbottled potion is lost.
        if (stack.m_150930_(Items.f_42446_) && state.m_61143_(HAS_WATER)) {
            if (!level.m_5776_()) {
                level.m_7731_(pos, state.m_61124_(HAS_WATER, false), 3);
                if (cauldron != null) {
                    cauldron.resetCauldronBrew();
                }
                if (!player.m_150110_().f_35937_) {
                    // Shrinks the stack first. If the stack is now empty, the filled item takes
                    // the hand slot; otherwise it goes to the inventory and is dropped with
                    // m_36176_ when that fails. For example, a stack of 3 leaves 2 in hand and
                    // puts one Items.f_42447_ elsewhere.
                    stack.m_41774_(1);
                    ItemStack filled = new ItemStack(Items.f_42447_);
                    if (stack.m_41619_()) {
                        player.m_21008_(hand, filled);
                    } else if (!player.m_150109_().m_36054_(filled)) {
                        player.m_36176_(filled, false);
                    }
                }
                level.m_5594_(null, pos, SoundEvents.f_11781_, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // Every later branch needs water, so a dry cauldron reports this and stops even for a
        // valid ingredient.
        if (!state.m_61143_(HAS_WATER)) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("The witch cauldron needs water first."), true);
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        if (cauldron != null && stack.m_150930_(ModItems.GLASS_FLASK_EMPTY.get())) {
            if (!level.m_5776_()) {
                // Nothing is taken until the brew is done, and the flask is kept. The message
                // chooses between brewing and idle by isCauldronBrewing.
                if (!cauldron.isCauldronBrewed()) {
                    player.m_5661_(Component.m_237113_(cauldron.isCauldronBrewing() ? "The potion is still brewing." : "No potion is ready."), true);
                    return InteractionResult.CONSUME;
                }
                ItemStack potion = cauldron.takeCauldronPotion();
                // An empty result leaves the flask, the sound and HAS_WATER untouched.
                if (!potion.m_41619_()) {
                    if (!player.m_150110_().f_35937_) {
                        stack.m_41774_(1);
                    }
                    if (!player.m_150109_().m_36054_(potion)) {
                        player.m_36176_(potion, false);
                    }
                    level.m_5594_(null, pos, SoundEvents.f_11770_, SoundSource.BLOCKS, 0.9F, 1.2F);
                    // Taking the last serving makes the cauldron dry. Both the state set and
                    // m_7260_ use the same old and new states.
                    if (cauldron.getCauldronServings() <= 0) {
                        level.m_7731_(pos, state.m_61124_(HAS_WATER, false), 3);
                        level.m_7260_(pos, state, state.m_61124_(HAS_WATER, false), 3);
                    }
                }
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        if (cauldron != null && !stack.m_41619_()) {
            // Stacks with no ingredient entry reach the final return with no message and no
            // change.
            Optional<PotioncraftingManager.IngredientInfo> ingredient = PotioncraftingManager.ingredientFor(stack);
            if (ingredient.isPresent()) {
                if (!level.m_5776_()) {
                    PotioncraftingManager.IngredientInfo info = ingredient.get();
                    // Passes the current game time from level.m_46467_() with the herb. A false
                    // return means the brew is finished, so the item is kept and the player is
                    // told to bottle it.
                    if (cauldron.addCauldronIngredient(info.herb(), info.concentration(), info.label(), level.m_46467_())) {
                        if (!player.m_150110_().f_35937_) {
                            stack.m_41774_(1);
                        }
                        level.m_5594_(null, pos, SoundEvents.f_11772_, SoundSource.BLOCKS, 0.45F, 0.75F + level.f_46441_.m_188501_() * 0.35F);
                        player.m_5661_(Component.m_237113_("Added " + info.label() + " (" + info.concentration() + " concentration)."), true);
                    } else {
                        player.m_5661_(Component.m_237113_("This brew is already finished. Bottle it first."), true);
                    }
                }
                return InteractionResult.m_19078_(level.m_5776_());
            }
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /**
     * Adds HAS_WATER to the parent's properties, which supply the FACING used in the constructor.
     */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(new Property[]{HAS_WATER});
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only when the requested type matches IMODE_GEO_BLOCK_ENTITY, and
        // the cast on be relies on that match.
        return m_152132_(type, (BlockEntityType)ModBlockEntities.IMODE_GEO_BLOCK_ENTITY.get(), (l, p, s, be) -> IModeGeoBlockEntity.tick(l, p, s, (IModeGeoBlockEntity)be));
    }
}
