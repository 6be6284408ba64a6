// Stand-in for Minecraft 1.20.1: not the real HoeItem; declares only what the mod uses.
package net.minecraft.world.item;

public class HoeItem extends TieredItem {

    public HoeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties);
    }

    /**
     * useOn: tilling. Forge's BlockToolModificationEvent for HOE_TILL comes first (cancelled,
     * nothing is tilled); a final state a handler set is used, else the block's own: grass, a dirt
     * path or dirt clicked from any side but below, with air above, becomes farmland, and coarse
     * dirt becomes dirt. The hoe wears by one.
     */
    @Override
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        net.minecraft.world.level.Level level = context.m_43725_();
        net.minecraft.core.BlockPos pos = context.m_8083_();
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        net.minecraftforge.event.level.BlockEvent.BlockToolModificationEvent event = new net.minecraftforge.event.level.BlockEvent.BlockToolModificationEvent(
                level, pos, state, context.m_43723_(), net.minecraftforge.common.ToolActions.HOE_TILL, false);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        net.minecraft.world.level.block.state.BlockState tilled = event.getFinalState() != state ? event.getFinalState() : null;
        if (tilled == null && (state.m_60713_(net.minecraft.world.level.block.Blocks.f_50440_) || state.m_60713_(net.minecraft.world.level.block.Blocks.f_152481_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50493_))
                && context.m_43719_() != net.minecraft.core.Direction.DOWN && level.m_46859_(pos.m_7494_())) {
            tilled = net.minecraft.world.level.block.Blocks.f_50093_.m_49966_();
        } else if (tilled == null && state.m_60713_(net.minecraft.world.level.block.Blocks.f_50546_)) {
            tilled = net.minecraft.world.level.block.Blocks.f_50493_.m_49966_();
        }
        if (tilled == null) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        // No tilling sound is played, unlike vanilla.
        if (!level.m_5776_()) {
            level.m_7731_(pos, tilled, 11);
            net.minecraft.world.entity.player.Player player = context.m_43723_();
            if (player != null) {
                context.m_43722_().m_41622_(1, player, broken -> broken.m_21190_(context.m_43724_()));
            }
        }
        return net.minecraft.world.InteractionResult.m_19078_(level.m_5776_());
    }
}
