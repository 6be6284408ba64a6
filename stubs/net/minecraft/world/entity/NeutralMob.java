// Stand-in for Minecraft 1.20.1: not the real NeutralMob; declares only what the mod uses.
package net.minecraft.world.entity;

import java.util.UUID;

/**
 * Game's default methods absent.
 */
public interface NeutralMob {
    /** getRemainingPersistentAngerTime */
    int m_6784_();

    /** setRemainingPersistentAngerTime */
    void m_7870_(int ticks);

    /** getPersistentAngerTarget */
    UUID m_6120_();

    /** setPersistentAngerTarget */
    void m_6925_(UUID target);

    /** startPersistentAngerTimer */
    void m_6825_();
}
