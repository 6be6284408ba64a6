/*
 * Places one glyph block, chosen at random from a supplied list, in the cell beside the clicked
 * face of a block, and never picks the same glyph twice in a row. The stack's tag records the last
 * glyph index and the wear duration in force. getMaxDamage, isDamageable and the bar check read
 * that recorded duration, falling back to the live config when it is absent. normalizeDamage runs
 * on the server on every inventory tick and before wear is applied; it rewrites the recorded
 * duration and keeps damage below it.
 */
package com.nortevia.item;

import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.config.IModeFeatures;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ChalkItem extends Item {
    private static final String LAST_GLYPH_INDEX_TAG = "LastGlyphIndex";
    private static final String CONFIGURED_DURATION_TAG = "IModeConfiguredDuration";

    private final String chalkColor;
    /**
     * The position in this list is the glyph index saved under LAST_GLYPH_INDEX_TAG, so reordering
     * the list changes which glyph a saved index refers to.
     */
    private final List<Supplier<? extends Block>> glyphBlocks;

    public ChalkItem(String chalkColor, List<Supplier<? extends Block>> glyphBlocks, Properties properties) {
        super(properties);
        this.chalkColor = chalkColor;
        this.glyphBlocks = glyphBlocks;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Direction clickedFace = context.m_43719_();

        BlockPos clickedPos = context.m_8083_();
        BlockState supportState = level.m_8055_(clickedPos);
        // Drawing on an existing glyph is refused, so glyphs are never placed on top of glyphs.
        if (supportState.m_60734_() instanceof ChalkGlyphBlock) return InteractionResult.FAIL;
        if (!supportState.m_60838_(level, clickedPos)) return InteractionResult.FAIL;
        if (!supportState.m_60819_().m_76178_()) return InteractionResult.FAIL;

        // The glyph goes into the neighbouring cell on the clicked face, and that cell must pass
        // the level check below.
        BlockPos placePos = clickedPos.m_121945_(clickedFace);
        if (!level.m_46859_(placePos)) return InteractionResult.FAIL;

        ItemStack stack = context.m_43722_();
        int glyphIndex = getRandomGlyphIndexWithoutRepeat(level, stack);
        // A random rotation from 0 to 3 is used only when the face's axis passes this check; every
        // other face gets rotation 0.
        int visualRotation = clickedFace.m_122434_().m_122478_() ? level.f_46441_.m_188503_(4) : 0;
        Block glyphBlock = glyphBlocks.get(glyphIndex).get();

        level.m_7731_(placePos, glyphBlock.m_49966_()
                .m_61124_(ChalkGlyphBlock.FACING, clickedFace)
                .m_61124_(ChalkGlyphBlock.ROTATION, visualRotation), 3);
        // Saved after placement so the next use rerolls away from this index.
        saveLastGlyphIndex(stack, glyphIndex);
        level.m_5594_(null, placePos, SoundEvents.f_12642_, SoundSource.BLOCKS, 0.8F, 1.2F);

        // Wear applies only on the server and only when a player is present whose abilities flag
        // is unset.
        if (!level.m_5776_() && context.m_43723_() != null && !context.m_43723_().m_150110_().f_35937_) {
            // Normalising first brings the recorded duration up to date, so a configured duration
            // of 0 skips damage here.
            normalizeDamage(stack);
            if (configuredDuration(stack) > 0) {
                stack.m_41622_(1, context.m_43723_(), player -> player.m_21190_(context.m_43724_()));
            }
        }

        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public int getMaxDamage(ItemStack stack) {
        return configuredDuration(stack);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return configuredDuration(stack) > 0;
    }

    // The durability bar only shows while the chalk can wear out.
    @Override
    public boolean m_142522_(ItemStack stack) {
        return configuredDuration(stack) > 0 && stack.m_41768_();
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (!level.m_5776_()) normalizeDamage(stack);
    }

    /**
     * A stack keeps its recorded duration until it is normalised, even if the config has changed
     * since.
     */
    private static int configuredDuration(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(CONFIGURED_DURATION_TAG)) return tag.m_128451_(CONFIGURED_DURATION_TAG);
        return IModeFeatures.chalkDuration();
    }

    // Syncs the stored duration with the config and keeps the damage below it.
    private static void normalizeDamage(ItemStack stack) {
        int duration = IModeFeatures.chalkDuration();
        if (!stack.m_41784_().m_128441_(CONFIGURED_DURATION_TAG)
                || stack.m_41784_().m_128451_(CONFIGURED_DURATION_TAG) != duration) {
            stack.m_41784_().m_128405_(CONFIGURED_DURATION_TAG, duration);
        }

        // A duration of 0 means the chalk does not wear, so any leftover damage is cleared.
        if (duration == 0) {
            if (stack.m_41773_() != 0) stack.m_41721_(0);
            return;
        }

        // For example, if the config drops from 64 to 10 while damage is 12, damage becomes 9.
        if (stack.m_41773_() >= duration) {
            stack.m_41721_(Math.max(0, duration - 1));
        }
    }

    private int getRandomGlyphIndexWithoutRepeat(Level level, ItemStack stack) {
        // With a single glyph the reroll loop below could never find a different index, so it
        // returns 0.
        if (glyphBlocks.size() <= 1) return 0;
        // Returns -1 when no index is stored, so the first roll is always accepted.
        int lastIndex = getLastGlyphIndex(stack);
        int newIndex = level.f_46441_.m_188503_(glyphBlocks.size());
        // Rerolls until the index differs from the last one; for example, with 3 glyphs and a last
        // index of 1, only 0 or 2 can be returned.
        while (newIndex == lastIndex) {
            newIndex = level.f_46441_.m_188503_(glyphBlocks.size());
        }
        return newIndex;
    }

    private static int getLastGlyphIndex(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(LAST_GLYPH_INDEX_TAG)) return -1;
        return tag.m_128451_(LAST_GLYPH_INDEX_TAG);
    }

    private static void saveLastGlyphIndex(ItemStack stack, int glyphIndex) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(LAST_GLYPH_INDEX_TAG, glyphIndex);
    }
}
