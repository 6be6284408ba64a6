// Stand-in for Minecraft 1.20.1: not the real AbstractArrow; declares only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * This is a plain field here. Minecraft keeps the crit flag in synced entity data.
     */
    private boolean critArrow;

    /** isCritArrow */
    public boolean m_36792_() {
        return critArrow;
    }

    /** setCritArrow */
    public void m_36762_(boolean value) {
        critArrow = value;
    }

    private boolean shotFromCrossbow;

    /** shotFromCrossbow */
    public boolean m_36795_() {
        return shotFromCrossbow;
    }

    /** setShotFromCrossbow */
    public void m_36793_(boolean value) {
        shotFromCrossbow = value;
    }
}
