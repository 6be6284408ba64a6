// Stand-in for Minecraft 1.20.1: not the real BlockPlaceContext; declares only what the mod uses.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43718_());
    }
}
