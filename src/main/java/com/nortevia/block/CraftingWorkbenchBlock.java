/*
 * Makes a full-cube block that, when used, plays an activation animation and opens a crafting menu
 * tied to this block's level and position. `m_6227_` does the work on the server only: it fires
 * the animation, opens the menu that `m_7246_` builds (reached through the state's menu-provider
 * lookup), and awards a statistic. The client skips all of this and just returns the
 * side-dependent result.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.menu.WitchCraftingMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CraftingWorkbenchBlock extends DirectionalGeoBlock {
    private static final Component TITLE = Component.m_237115_("container.imode.witch_crafting_workbench");

    public CraftingWorkbenchBlock(BlockBehaviour.Properties properties) {
        // The shape spans 0 to 16 on every axis, so it is a full block.
        super(properties, m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D));
    }

    @Override
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        return new SimpleMenuProvider((containerId, inventory, player) ->
                new WitchCraftingMenu(containerId, inventory, ContainerLevelAccess.m_39289_(level, pos)), TITLE);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_()) {
            // Only a block entity of this type gets the animation; the menu still opens if there
            // is no block entity or it has another type.
            if (level.m_7702_(pos) instanceof IModeGeoBlockEntity workbench) {
                workbench.triggerAnim("main", "workbench_activate");
            }
            player.m_5893_(state.m_60750_(level, pos));
            player.m_36220_(Stats.f_12967_);
        }
        // This result is success on the client, so the hand swings, and consume on the server.
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
