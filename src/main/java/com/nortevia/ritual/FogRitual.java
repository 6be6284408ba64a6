/*
 * Defines the Fog rite. A declarative signature describes its shapes and four Ash offerings, and
 * match turns a found signature into a Match holding positions and tray entities. tryStart runs
 * match and then validateAndExecute. Execution checks each tray in a fixed order and runs the
 * shared preflight; only after both does it empty the trays, notify nearby clients, set the
 * cooldown and show particles and a message.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.FogRitualEffectS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Fog: a white square inside a white circle, with Ritual Ash on the north,
 * south, east and west offering trays.
 */
public final class FogRitual implements Ritual {

    private static final String ID = "fog";
    private static final int SCAN_RADIUS = 32;
    private static final int INNER_SQUARE_SIZE = 3;
    private static final int OUTER_CIRCLE_SIZE = 5;
    /**
     * match reads shapes().get(0) as the inner square and layoutShape() as the outer circle; each
     * of the four offering predicates accepts only Ritual Ash.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Fog")
            .bookEntry("Rite Book I")
            .priority(130)
            .shape("white", RitualShape.SQUARE, INNER_SQUARE_SIZE)
            .shape("white", RitualShape.CIRCLE, OUTER_CIRCLE_SIZE)
            .layoutShape(1)
            .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash north")
            .offering(RitualLayoutPoint.SOUTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash south")
            .offering(RitualLayoutPoint.EAST, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash east")
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash west")
            .build();

    @Override public String getName() { return "Fog"; }
    @Override public Optional<RitualSignature> signature() { return Optional.of(SIGNATURE); }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        // Returns true once the pattern is found, even when validateAndExecute then rejects the
        // attempt.
        Optional<Match> match = match(level, focusPos);
        if (match.isEmpty()) return false;
        validateAndExecute(level, player, match.get());
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        // A tray field becomes null when the result has no tray at that point; validateAndExecute
        // checks for null before any use.
        return SIGNATURE.find(level, focus).map(result -> {
            DetectedRitualShape innerSquare = result.shapes().get(0);
            DetectedRitualShape outerCircle = result.layoutShape();
            BlockPos northTrayPos = result.componentPosition(RitualLayoutPoint.NORTH);
            BlockPos southTrayPos = result.componentPosition(RitualLayoutPoint.SOUTH);
            BlockPos eastTrayPos = result.componentPosition(RitualLayoutPoint.EAST);
            BlockPos westTrayPos = result.componentPosition(RitualLayoutPoint.WEST);
            return new Match(
                    focus,
                    result.context(),
                    innerSquare,
                    outerCircle,
                    northTrayPos,
                    southTrayPos,
                    eastTrayPos,
                    westTrayPos,
                    result.tray(level, RitualLayoutPoint.NORTH).orElse(null),
                    result.tray(level, RitualLayoutPoint.SOUTH).orElse(null),
                    result.tray(level, RitualLayoutPoint.EAST).orElse(null),
                    result.tray(level, RitualLayoutPoint.WEST).orElse(null)
            );
        });
    }

    private static void validateAndExecute(ServerLevel level, Player player, Match m) {
        // Trays are checked north, south, east, then west, and only the first failure is reported.
        if (m.northTray() == null || !m.northTray().getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            reject(player, "Fog needs Ritual Ash on the north tray."); return;
        }
        if (m.southTray() == null || !m.southTray().getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            reject(player, "Fog needs Ritual Ash on the south tray."); return;
        }
        if (m.eastTray() == null || !m.eastTray().getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            reject(player, "Fog needs Ritual Ash on the east tray."); return;
        }
        if (m.westTray() == null || !m.westTray().getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            reject(player, "Fog needs Ritual Ash on the west tray."); return;
        }

        // Nothing has been consumed yet, so a failed preflight leaves all four offerings in place.
        if (!preflight(level, m.focus(), player, ID, m.context())) return;

        // The trays are emptied only after every check passes, so a run takes all four Ash
        // offerings or none.
        m.northTray().removeStoredItem();
        m.southTray().removeStoredItem();
        m.eastTray().removeStoredItem();
        m.westTray().removeStoredItem();
        // Clients within 128 blocks of the focus get the effect packet, and the cooldown keyed by
        // id and focus is then set from RitualBalance.
        IModeNetworking.sendToAllNear(level, m.focus(), 128.0, new FogRitualEffectS2CPacket(m.focus()));
        RitualCooldownManager.setCooldown(level, ID, m.focus(), RitualBalance.cooldownTicks(ID));

        level.m_8767_(ParticleTypes.f_123796_,
                m.focus().m_123341_() + 0.5, m.focus().m_123342_() + 1.0, m.focus().m_123343_() + 0.5,
                50, 2.0, 1.0, 2.0, 0.05);
        RitualFeedback.succeeded(player, "A thick fog answers the rite.");
    }

    private static Optional<OfferingTrayBlockEntity> trayAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return Optional.empty();
        return level.m_7702_(pos) instanceof OfferingTrayBlockEntity t
                ? Optional.of(t) : Optional.empty();
    }

    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, ChatFormatting.RED);
    }
    /**
     * Delegates to the shared preflight with this rite's id; a false result stops
     * validateAndExecute before any tray is emptied.
     */
    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    public record MatchAttempt(Optional<Match> match, boolean looksLikeFogAttempt) {}
    /**
     * One successful match; tray fields may be null, and the positions are the ones the signature
     * result recorded.
     */
    public record Match(BlockPos focus, RitualContext context, DetectedRitualShape innerSquare, DetectedRitualShape outerCircle, BlockPos northTrayPos, BlockPos southTrayPos, BlockPos eastTrayPos, BlockPos westTrayPos,
                        OfferingTrayBlockEntity northTray, OfferingTrayBlockEntity southTray,
                        OfferingTrayBlockEntity eastTray, OfferingTrayBlockEntity westTray) {}
}
