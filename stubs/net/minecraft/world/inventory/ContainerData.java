// Stand-in for Minecraft 1.20.1: not the real ContainerData; declares only what the mod uses.
package net.minecraft.world.inventory;

/** Numbers a menu shows (progress bars and the like). */
public interface ContainerData {
    /** get */
    int m_6413_(int index);

    /** set */
    void m_8050_(int index, int value);

    /** getCount */
    int m_6499_();
}
