/*
 * Defines the Soul Mill rite: a signature of three nested squares with chains east, ritual ash
 * west and a witch cage north, plus a start routine for a matching layout. If the cage holds a
 * creature, the routine passes preflight, uses up the east and west offerings, starts the mill
 * effect at the cage and sets the cooldown; an empty cage instead causes an explosion at the
 * focus. match and hasPattern expose detection alone.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.WitchCageBlockEntity;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class SoulMillRitual implements Ritual {
    private static final String ID = "soul_mill";
    private static final int SCAN_RADIUS = 32;

    /**
     * Offering and block-entity checks are predicates tied to layout points; the strings describe
     * them.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Soul Mill")
            .bookEntry("Rite Book II")
            .priority(410)
            .shape("white", RitualShape.SQUARE, 2)
            .shape("white", RitualShape.SQUARE, 4)
            .shape("cyan", RitualShape.SQUARE, 6)
            .layoutShape(2)
            .offering(RitualLayoutPoint.EAST, s -> s.m_150930_(Items.f_42026_), "Chains east")
            .offering(RitualLayoutPoint.WEST, s -> s.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash west")
            .blockEntity(RitualLayoutPoint.NORTH, be -> be instanceof WitchCageBlockEntity, "Witch Cage north")
            .build();

    @Override
    public String getName() {
        return "Soul Mill";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        Optional<Match> match = match(level, focus);
        if (match.isEmpty()) {
            return false;
        }
        Match m = match.get();
        // The cage position comes from the matched layout shape, not from the focus.
        BlockPos cagePos = RitualLayoutValidator.getTargetPosition(m.context, m.outer, RitualLayoutPoint.NORTH);
        // Without a cage block entity there the result is false; every path past this check
        // returns true, even when the rite is refused.
        if (level.m_7702_(cagePos) instanceof WitchCageBlockEntity cage) {
            if (!cage.hasCapturedEntity()) {
                // The backlash explodes centred on the focus block with strength 2; nothing is
                // consumed and no cooldown is set.
                level.m_254849_(null, focus.m_123341_() + 0.5, focus.m_123342_() + 0.5, focus.m_123343_() + 0.5, 2.0f, Level.ExplosionInteraction.BLOCK);
                RitualSupport.reject(player, "The empty cage makes the mill backlash.");
                return true;
            }
            // Preflight runs before any offering is taken, so a refused start costs nothing.
            if (!RitualSupport.preflight(level, focus, player, ID, m.context)) {
                return true;
            }
            RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.EAST);
            RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.WEST);
            RitualWorldEffectManager.startSoulMill(level, cagePos);
            // The cooldown is set only after the mill has started.
            RitualSupport.setCooldown(level, focus, ID, m.context);
            RitualFeedback.succeeded(player, "The Soul Mill begins grinding the trapped creature.");
            return true;
        }
        return false;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        // Keeps the detection context and the layout shape that locate the cage and trays.
        return SIGNATURE.find(level, focus).map(result -> new Match(result.context(), result.layoutShape()));
    }

    public record Match(
            RitualContext context,
            DetectedRitualShape outer
    ) {}
}
