// Stand-in for Minecraft 1.20.1: not the real Containers; declares only what the mod uses.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** dropContents: every stack of the container dropped at the block. */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            m_18992_(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, container.m_8020_(i));
        }
    }

    /** dropItemStack: the whole stack as one item entity (the host splits it; the count is kept). */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        if (level.m_5776_() || stack.m_41619_()) {
            return;
        }
        // No random offset or motion here, unlike Minecraft.
        level.m_7967_(new ItemEntity(level, x, y, z, stack.m_41777_()));
        stack.m_41764_(0);
    }
}
