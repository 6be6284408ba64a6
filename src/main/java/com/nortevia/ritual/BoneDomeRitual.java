/*
 * Defines the Bone Dome rite. SIGNATURE describes the required square glyph and two tray
 * offerings, and match turns a signature hit at the focus into a context plus the detected shape.
 * tryStart runs preflight, then empties both trays, raises the dome, sends an effect packet to
 * nearby clients and sets the cooldown, in that order.
 */
package com.nortevia.ritual;

import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.BoneDomeEffectS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

public final class BoneDomeRitual implements Ritual {
    private static final String ID = "bone_dome";
    private static final int SCAN_RADIUS = 32;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Bone Dome")
            .bookEntry("Rite Book II")
            .priority(220)
            .shape("white", RitualShape.SQUARE, 3)
            .layoutShape(0)
            .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(Items.f_42500_), "Bones north")
            .offering(RitualLayoutPoint.SOUTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash south")
            .build();

    @Override
    public String getName() {
        return "Bone Dome";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    /**
     * Returns false only when no pattern is found. Once the pattern matches it returns true even
     * if preflight refuses, so false always means "no match". Preflight runs before either tray is
     * consumed, so a refused start keeps the offerings in place.
     */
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
        // Tray positions come from the detected square, so the offerings are read relative to the
        // shape that matched.
        RitualSupport.consumeTray(level, m.context, m.square, RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, m.context, m.square, RitualLayoutPoint.SOUTH);
        RitualWorldEffectManager.createBoneDome(level, focus);
        // The range passed to sendToAllNear is 160.0 around the focus, and the packet carries only
        // the focus position.
        IModeNetworking.sendToAllNear(level, focus, 160.0,
                new BoneDomeEffectS2CPacket(focus));
        RitualSupport.setCooldown(level, focus, ID, m.context);
        RitualFeedback.succeeded(player, "Five bone globes rise around the rite.");
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> new Match(result.context(), result.layoutShape()));
    }

    public record Match(
            RitualContext context,
            DetectedRitualShape square
    ) {
    }
}
