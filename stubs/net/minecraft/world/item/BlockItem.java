// Stand-in for Minecraft 1.20.1: not the real BlockItem; declares only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.context.BlockPlaceContext;
public class BlockItem extends Item {
    private final Block block;


    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Item.registerBlockItem(block, this);
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }

    /** getPlacementState */
    protected BlockState m_5965_(BlockPlaceContext context) {
        return block.m_5573_(context);
    }

    /** useOn: places the block on the clicked face (or in the clicked spot if it holds air), then its setPlacedBy; one item is used up unless creative */
    @Override
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockState state = place.m_7059_() ? m_5965_(place) : null;
        if (state == null) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        net.minecraft.world.level.Level level = context.m_43725_();
        net.minecraft.core.BlockPos pos = place.m_8083_();
        net.minecraft.world.entity.player.Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        level.m_7731_(pos, state, 11);
        block.m_6402_(level, pos, level.m_8055_(pos), player, stack);
        if (player == null || !player.m_7500_()) {
            stack.m_41774_(1);
        }
        return net.minecraft.world.InteractionResult.m_19078_(level.m_5776_());
    }
}
