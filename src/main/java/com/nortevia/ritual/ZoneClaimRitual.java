/*
 * Defines a ritual matched by a signature: a yellow size-3 circle inside a yellow size-5 square,
 * with the layout shape anchoring three fire points and three offering points. The offerings are a
 * Weird Coin east, Salt west and Holy Blood north. tryStart returns false without a match, and
 * returns true after a refused preflight without consuming anything. Otherwise it consumes the
 * three offering trays and registers a zone claim at the focus. It then sends
 * ZoneClaimEffectS2CPacket to clients near the focus, sets the cooldown and reports success.
 */
package com.nortevia.ritual;

import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.ZoneClaimEffectS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class ZoneClaimRitual implements Ritual {
    private static final String ID = "zone_claim";
    private static final int SCAN_RADIUS = 32;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Zone Claim")
            .bookEntry("Rite Book II")
            .priority(320)
            .shape("yellow", RitualShape.CIRCLE, 3)
            .shape("yellow", RitualShape.SQUARE, 5)
            .layoutShape(1)
            .normalFire(RitualLayoutPoint.NORTH_EAST)
            .normalFire(RitualLayoutPoint.NORTH_WEST)
            .normalFire(RitualLayoutPoint.SOUTH)
            .offering(RitualLayoutPoint.EAST, s -> s.m_150930_(ModItems.WEIRD_COIN.get()), "Weird Coin east")
            .offering(RitualLayoutPoint.WEST, s -> s.m_150930_(ModItems.SALT.get()), "Salt west")
            .offering(RitualLayoutPoint.NORTH, s -> s.m_150930_(ModItems.HOLY_BLOOD.get()), "Holy Blood north")
            .build();

    @Override
    public String getName() {
        return "Zone Claim";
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
        if (!RitualSupport.preflight(level, focus, player, ID, m.context)) {
            return true;
        }
        // Only the three offering trays are consumed, matching the three offering points in the
        // signature.
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.EAST);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.WEST);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.NORTH);
        RitualWorldEffectManager.addZoneClaim(level, focus);
        // Sent after the claim is registered, using 160.0 as the range around the focus.
        IModeNetworking.sendToAllNear(level, focus, 160.0, new ZoneClaimEffectS2CPacket(focus));
        RitualSupport.setCooldown(level, focus, ID, m.context);
        RitualFeedback.succeeded(player, "The zone is claimed for one hour.");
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
