/*
 * Places a lectern that opens its menu to one player at a time. When m_5776_ is false and the
 * caller is a ServerPlayer at a lectern entity, use is refused while the V2 spell system flag is
 * off or while another player has this lectern open, either as a lectern menu or as a
 * lectern-draft grimoire menu. Otherwise the screen opens with extra data written by
 * MagicLecternMenu.writeOpeningData, and replacing the block with another drops the lectern's
 * contents.
 */
package com.nortevia.block;

import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.menu.MagicLecternMenu;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class MagicLecternBlock extends DirectionalGeoBlock {
    /**
     * Kept here because the m_5940_ override needs it; the other shape query is left to the
     * superclass.
     */
    private final VoxelShape shape;

    public MagicLecternBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties, shape);
        this.shape = shape;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return shape;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        return new MagicLecternBlockEntity(position, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos position, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Every check and the screen opening happen only when m_5776_ is false.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.m_7702_(position);

        // A non-ServerPlayer or a missing lectern entity falls through to PASS.
        if (player instanceof ServerPlayer serverPlayer && blockEntity instanceof MagicLecternBlockEntity lecternBlockEntity) {
            if (!IModeFeatures.v2SpellSystemEnabled()) {
                serverPlayer.m_5661_(
                        Component.m_237113_("The V2 / Fluxogram spell system is disabled in imodeconfig.toml.")
                                .m_130940_(ChatFormatting.RED),
                        true
                );

                // Returns CONSUME rather than PASS, so the refused click is still treated as
                // handled.
                return InteractionResult.CONSUME;
            }

            // Gives one player exclusive use at a time; a second player gets a message instead of
            // a second screen.
            if (isOpenByAnotherPlayer(serverPlayer, position)) {
                serverPlayer.m_5661_(
                        Component.m_237113_("Another witch is already using this Magic Lectern.")
                                .m_130940_(ChatFormatting.GRAY),
                        true
                );
                return InteractionResult.CONSUME;
            }

            // The consumer writes the opening data from the lectern entity captured here into the
            // buffer sent with the screen.
            NetworkHooks.openScreen(
                    serverPlayer,
                    lecternBlockEntity,
                    (Consumer<FriendlyByteBuf>) buffer -> MagicLecternMenu.writeOpeningData(buffer, lecternBlockEntity)
            );

            return InteractionResult.CONSUME;
        }

        return InteractionResult.PASS;
    }

    /**
     * Scans every player returned by requester.m_284548_().m_6907_(), skipping the requester so
     * reopening one's own lectern is allowed. A match is another player whose f_36096_ is a
     * MagicLecternMenu at this position, or a LesserGrimoireV2Menu marked as a lectern draft at
     * this position; the cost grows with the number of players listed.
     */
    private static boolean isOpenByAnotherPlayer(ServerPlayer requester, BlockPos position) {
        for (ServerPlayer other : requester.m_284548_().m_6907_()) {
            if (other == requester) continue;

            if (other.f_36096_ instanceof MagicLecternMenu openMenu
                    && position.equals(openMenu.lecternPos())) {
                return true;
            }

            if (other.f_36096_ instanceof LesserGrimoireV2Menu openDraftMenu
                    && openDraftMenu.isLecternDraft()
                    && position.equals(openDraftMenu.lecternPos())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos position, BlockState newState, boolean movedByPiston) {
        if (!oldState.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(position);
            // Contents drop only when the block changes to another block and m_5776_ is false.
            if (!level.m_5776_() && blockEntity instanceof MagicLecternBlockEntity lectern) {
                Containers.m_19002_(level, position, lectern);
            }
        }

        super.m_6810_(oldState, level, position, newState, movedByPiston);
    }
}
