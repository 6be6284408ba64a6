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

    /** useOn: places the block against the clicked face. */
    @Override
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /**
     * place: the placement state where the block goes, if it can stand there; then Forge's
     * EntityPlaceEvent (cancelled, the old block is put back and the use fails); then the stack's
     * BlockEntityTag into its block entity, the block's setPlacedBy, and one item used up unless
     * the player is in creative mode.
     */
    public net.minecraft.world.InteractionResult m_40576_(BlockPlaceContext context) {
        net.minecraft.world.level.Level level = context.m_43725_();
        net.minecraft.core.BlockPos pos = context.m_8083_();
        if (!context.m_7059_()) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        BlockState state = m_5965_(context);
        // Unlike vanilla, entities standing in the spot do not block placement here.
        if (state == null || !state.m_60710_(level, pos)) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        BlockState replaced = level.m_8055_(pos);
        if (!level.m_7731_(pos, state, 11)) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        BlockState against = level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_()));
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, level.m_8055_(pos), against, context.m_43723_()))) {
            level.m_7731_(pos, replaced, 11);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        ItemStack stack = context.m_43722_();
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(state.m_60734_())) {
            net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
            net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.m_7702_(pos);
            if (!level.m_5776_() && tag != null && tag.m_128441_("BlockEntityTag") && blockEntity != null) {
                // Vanilla merges this tag into the block entity's saved data; this stub loads the
                // tag alone.
                blockEntity.m_142466_(tag.m_128469_("BlockEntityTag").m_6426_());
            }
            placed.m_60734_().m_6402_(level, pos, placed, context.m_43723_(), stack);
        }
        net.minecraft.world.entity.player.Player player = context.m_43723_();
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return net.minecraft.world.InteractionResult.m_19078_(level.m_5776_());
    }
}
