// Stand-in for Minecraft 1.20.1: not the real FlyingMoveControl; declares only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** A move control that goes up and down as well. */
public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    /**
     * maxTurn and hoversInPlace are ignored here, unlike Minecraft.
     */
    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    protected boolean flies() {
        return true;
    }
}
