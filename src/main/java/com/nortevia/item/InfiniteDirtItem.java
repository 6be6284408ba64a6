/*
 * Places its block where the player clicks, like a block item, but never shrinks the held stack,
 * so one item places blocks without limit. Placement runs the usual checks first: a placement
 * state must exist, the spot must accept the block, and a player must be allowed to build there.
 * After a successful place it plays the block's place sound and emits a block-place game event.
 * The tooltip tells the player that the item is not consumed.
 */
package com.nortevia.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public final class InfiniteDirtItem extends Item {
    private final Block block;

    public InfiniteDirtItem(final Block block, final Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public InteractionResult m_6225_(final UseOnContext useContext) {
        // Turning the use context into a placement context gives the target position, which may be
        // the clicked block or the one beside it, and the placement state.
        final BlockPlaceContext context = new BlockPlaceContext(useContext);
        final Level level = context.m_43725_();
        final BlockPos pos = context.m_8083_();
        final Player player = context.m_43723_();
        final BlockState state = this.block.m_5573_(context);
        // Any failed check returns FAIL before the world changes. The two permission checks run
        // only when a player is present, so a use with no player skips them.
        if (state == null
                || !context.m_7059_()
                || !state.m_60710_(level, pos)
                || player != null && (!level.m_7966_(player, pos)
                || !player.m_36204_(pos, context.m_43719_(), context.m_43722_()))) {
            return InteractionResult.FAIL;
        }
        // When the block cannot be set, the method returns FAIL and plays no sound and emits no
        // event.
        if (!level.m_7731_(pos, state, 11)) {
            return InteractionResult.FAIL;
        }

        // The held stack is left untouched, so placing never uses it up.
        SoundType soundType = state.getSoundType(level, pos, player);
        // Volume and pitch are adjusted from the sound type's values. A type with volume 1.0 and
        // pitch 1.0 plays at (1.0 + 1.0) / 2 = 1.0 volume and 0.8 pitch.
        level.m_5594_(player, pos, soundType.m_56777_(), SoundSource.BLOCKS,
                (soundType.m_56773_() + 1.0F) / 2.0F, soundType.m_56774_() * 0.8F);
        level.m_142346_(player, GameEvent.f_157797_, pos);
        // Gives a success result on the client and a consume result on the server, so the arm
        // swing shows without a second action on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(final ItemStack stack, final @Nullable Level level, final List<Component> tooltip, final TooltipFlag flag) {
        // Uses literal text instead of a translation key, so this line is not localized.
        tooltip.add(Component.m_237113_("Never consumed when placed.")
                .m_130940_(ChatFormatting.DARK_GREEN));
    }
}
