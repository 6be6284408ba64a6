/*
 * Recognises a three-circle layout with blood north, a coin south and braziers east and west, and
 * passes the rite to UtilityRituals.tryDoubled once the layout is found. This class only runs the
 * signature search; it does not check trays or braziers itself.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class DoubledRitual implements Ritual {

    public static final String ID = "doubled";

    /**
     * The offering predicates and soul fire points declared here are the only layout rules this
     * class states; the search range of 32 is passed as a literal.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, 32)
            .debugName("Doubled")
            .bookEntry("Rite Book II")
            .priority(480)
            .shape("red", com.nortevia.ritual.RitualShape.CIRCLE, 3)
            .shape("purple", com.nortevia.ritual.RitualShape.CIRCLE, 5)
            .shape("red", com.nortevia.ritual.RitualShape.CIRCLE, 7)
            .layoutShape(2)
            .offering(RitualLayoutPoint.NORTH, s -> s.m_150930_(ModItems.PLAYER_BLOOD.get()), "Mundane Blood north")
            .offering(RitualLayoutPoint.SOUTH, s -> s.m_150930_(ModItems.BLOODBOUND_COIN.get()), "Bloodbound Coin south")
            .soulFire(RitualLayoutPoint.EAST)
            .soulFire(RitualLayoutPoint.WEST)
            .build();

    @Override
    public String getName() {
        return "Doubled";
    }

    @Override
    public java.util.Optional<RitualSignature> signature() {
        return java.util.Optional.of(SIGNATURE);
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        // True whenever the signature search returns a result, with no further tray or brazier
        // check.
        return SIGNATURE.find(level, focus).isPresent();
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // Returns false only when the signature finds nothing. Once it is found, tryStart returns
        // true whatever tryDoubled does, so the attempt counts as handled.
        if (!hasPattern(level, focus)) {
            return false;
        }
        UtilityRituals.tryDoubled(level, focus, player);
        return true;
    }
}
