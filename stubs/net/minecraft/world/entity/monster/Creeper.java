// Stand-in for Minecraft 1.20.1: not the real Creeper; declares only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    private boolean powered;
    private int swellDir = -1;

    /** isPowered */
    public boolean m_7090_() {
        return powered;
    }

    /** Makes the creeper charged (as lightning does). */
    public void setPowered(boolean value) {
        powered = value;
    }

    /** getSwellDir */
    public int m_32310_() {
        return swellDir;
    }

    /** setSwellDir */
    public void m_32283_(int value) {
        swellDir = value;
    }
}
