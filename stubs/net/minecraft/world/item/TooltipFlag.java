// Stand-in for Minecraft 1.20.1: not the real TooltipFlag; declares only what the mod uses.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** isAdvanced */
    boolean m_7050_();

    /** Plain name some mod files call. */
    default boolean isAdvanced() {
        return m_7050_();
    }
}
