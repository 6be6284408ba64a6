// Stand-in for Minecraft 1.20.1: not the real BlockStateProperties; declares only what the mod uses.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    /** WATERLOGGED */
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
}
