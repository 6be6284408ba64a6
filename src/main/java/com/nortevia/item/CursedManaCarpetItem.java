/*
 * Places its block when used on a block, and on the server records the position and dye color in
 * CursedManaCarpetData. Then it uses up one item, plays the block's place sound and emits a game
 * event. The tooltip lines state the restore and the hunger curse.
 */
package com.nortevia.item;

import com.nortevia.ritual.CursedManaCarpetData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gameevent.GameEvent;

public final class CursedManaCarpetItem extends Item {
    private final Block block;
    private final DyeColor color;

    public CursedManaCarpetItem(Block block, DyeColor color, Properties properties) {
        super(properties);
        this.block = block;
        this.color = color;
    }

    /**
     * Returns the dye color that is recorded alongside each placed position.
     */
    public DyeColor color() {
        return color;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext useContext) {
        BlockPlaceContext context = new BlockPlaceContext(useContext);
        var level = context.m_43725_();
        var pos = context.m_8083_();
        Player player = context.m_43723_();
        var state = block.m_5573_(context);
        // Placement fails if the block gives no state or if the context or state checks fail. The
        // two player-specific checks run only when a player is present, so placement without a
        // player skips them.
        if (state == null || !context.m_7059_() || !state.m_60710_(level, pos) || player != null
                && (!level.m_7966_(player, pos) || !player.m_36204_(pos, context.m_43719_(), context.m_43722_()))) {
            return InteractionResult.FAIL;
        }
        // Nothing is recorded or used up unless the world accepted the new block state.
        if (!level.m_7731_(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        // Registration happens only on the server and only after a successful placement, so a
        // refused placement leaves no record behind.
        if (!level.f_46443_ && level instanceof ServerLevel serverLevel) {
            CursedManaCarpetData.get(serverLevel).add(pos, color);
        }
        // With no player, the stack is always reduced. With a player, it is reduced only when
        // m_150110_().f_35937_ is false.
        if (player == null || !player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        var sound = state.getSoundType(level, pos, player);
        level.m_5594_(player, pos, sound.m_56777_(), SoundSource.BLOCKS,
                (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
        level.m_142346_(player, GameEvent.f_157797_, pos);
        // The result depends on the same f_46443_ flag that gates registration above.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Returns true for every stack of this item.
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Standing on it restores 2 mana per second.").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237113_("Curse: hunger drains faster while it feeds you.").m_130940_(ChatFormatting.DARK_RED));
    }
}
