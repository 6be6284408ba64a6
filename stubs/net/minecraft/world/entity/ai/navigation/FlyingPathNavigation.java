// Stand-in for Minecraft 1.20.1: not the real FlyingPathNavigation; declares only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Navigation through the air. */
public class FlyingPathNavigation extends PathNavigation {
    /**
     * Stored only: nothing here reads them, unlike vanilla's pathfinder.
     */
    private boolean canOpenDoors;
    private boolean canFloat;
    private boolean canPassDoors;

    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** setCanOpenDoors */
    public void m_7008_(boolean value) {
        canOpenDoors = value;
    }

    /** setCanFloat */
    public void m_26443_(boolean value) {
        canFloat = value;
    }

    /** setCanPassDoors */
    public void m_26440_(boolean value) {
        canPassDoors = value;
    }
}
