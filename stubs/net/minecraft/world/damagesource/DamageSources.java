// Stand-in for Minecraft 1.20.1: not the real DamageSources; only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** The damage sources of a level. */
public class DamageSources {
    /** magic */
    public DamageSource m_269425_() {
        return new DamageSource("magic", null, null);
    }

    /** explosion(direct, causing) */
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return new DamageSource("explosion", direct, causing);
    }

    /** genericKill */
    public DamageSource m_287172_() {
        return new DamageSource("genericKill", null, null);
    }

    /** generic */
    public DamageSource m_269264_() {
        return new DamageSource("generic", null, null);
    }
}
