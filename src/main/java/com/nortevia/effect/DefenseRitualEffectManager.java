/*
 * Holds the running defense ritual visuals and advances each one a single step per tick() call,
 * removing it in the same pass once it reports finished.
 */
package com.nortevia.effect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class DefenseRitualEffectManager {

    private static final List<DefenseRitualVisualController> ACTIVE_EFFECTS = new ArrayList<>();

    private DefenseRitualEffectManager() {}

    /**
     * Effects are never merged, so starting two on the same focus plays both.
     */
    public static void startDefenseRitualEffect(ServerLevel level, BlockPos focusPos, int shapeSize) {
        ACTIVE_EFFECTS.add(new DefenseRitualVisualController(level, focusPos, shapeSize));
    }

    public static void tick() {
        Iterator<DefenseRitualVisualController> iterator = ACTIVE_EFFECTS.iterator();

        while (iterator.hasNext()) {
            DefenseRitualVisualController effect = iterator.next();
            effect.tick();

            if (effect.isFinished()) {
                iterator.remove();
            }
        }
    }

    /**
     * Counts effects that have started and have not yet been removed.
     */
    public static int getActiveCount() {
        return ACTIVE_EFFECTS.size();
    }
}
