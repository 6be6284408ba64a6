// Stand-in for Minecraft 1.20.1: not the real Snowball; declares only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }
    /** getDefaultItem: Items.SNOWBALL once the stand-in item table holds it; none until then */
    @Override
    protected net.minecraft.world.item.Item m_7881_() {
        // Minecraft returns Items.SNOWBALL.
        return null;
    }
}
