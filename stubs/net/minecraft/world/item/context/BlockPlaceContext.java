// Stand-in for Minecraft 1.20.1: not the real BlockPlaceContext; declares only what the mod uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.getHitResult());
        BlockPos clicked = context.m_8083_();
        this.relativePos = context.m_43725_().m_8055_(clicked).m_60795_() ? clicked : clicked.m_121945_(context.m_43719_());
    }

    private final BlockPos relativePos;

    /** getClickedPos: where the block goes. */
    @Override
    public BlockPos m_8083_() {
        return relativePos;
    }

    /** canPlace: the target holds air. */
    public boolean m_7059_() {
        // Air only; Minecraft accepts any replaceable block.
        return m_43725_().m_8055_(relativePos).m_60795_();
    }

    public boolean canPlace() {
        return m_7059_();
    }
}
