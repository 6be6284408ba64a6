// Stand-in for Minecraft 1.20.1: not the real LightningBolt; declares only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerPlayer;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    private ServerPlayer cause;
    private boolean visualOnly;

    /** setCause */
    public void m_20879_(ServerPlayer player) {
        cause = player;
    }

    /** getCause */
    public ServerPlayer m_20870_() {
        return cause;
    }

    /** setVisualOnly */
    public void m_20874_(boolean value) {
        visualOnly = value;
    }
}
