/*
 * Defines a ritual matched by a signature: yellow circles of sizes 3 and 5 around a focus, with
 * the shape chosen by layoutShape(1) anchoring four offering points. Glowstone Dust is required
 * north and south, and Ritual Ash east and west. tryStart returns false when the pattern is
 * absent. It returns true whenever the pattern is found, even if RitualSupport.preflight then
 * refuses. After a passing preflight it consumes all four trays, registers a zone beacon at the
 * focus, sets the cooldown and reports success.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

public final class ZoneBeaconRitual implements Ritual {
    private static final String ID = "zone_beacon";
    /**
     * Scan radius handed to the signature builder.
     */
    private static final int SCAN_RADIUS = 32;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Zone Beacon")
            .bookEntry("Rite Book II")
            .priority(340)
            .shape("yellow", RitualShape.CIRCLE, 3)
            .shape("yellow", RitualShape.CIRCLE, 5)
            .layoutShape(1)
            .offering(RitualLayoutPoint.NORTH, s -> s.m_150930_(Items.f_42525_), "Glowstone Dust north")
            .offering(RitualLayoutPoint.SOUTH, s -> s.m_150930_(Items.f_42525_), "Glowstone Dust south")
            .offering(RitualLayoutPoint.EAST, s -> s.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash east")
            .offering(RitualLayoutPoint.WEST, s -> s.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash west")
            .build();

    @Override
    public String getName() {
        return "Zone Beacon";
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
        // A failed preflight returns true without consuming anything: the pattern was recognized,
        // but the ritual did not run.
        if (!RitualSupport.preflight(level, focus, player, ID, m.context)) {
            return true;
        }
        // Trays are located relative to m.outer, the same layout shape the signature used to check
        // the offerings.
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.SOUTH);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.EAST);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.WEST);
        RitualWorldEffectManager.addZoneBeacon(level, focus);
        RitualSupport.setCooldown(level, focus, ID, m.context);
        RitualFeedback.succeeded(player, "A yellow beacon marks this zone.");
        return true;
    }

    /**
     * Pattern-only check: it runs no preflight and consumes nothing.
     */
    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        // The stored outer shape is the find result's layoutShape, the one selected by
        // layoutShape(1) in the builder.
        return SIGNATURE.find(level, focus).map(result -> new Match(result.context(), result.layoutShape()));
    }

    public record Match(RitualContext context, DetectedRitualShape outer) {
    }
}
