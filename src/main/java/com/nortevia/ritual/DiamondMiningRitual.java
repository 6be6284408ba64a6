/*
 * Matches a three-circle layout with diamond offerings on the four diagonal points and burning
 * braziers on the four axis points, then starts a diamond job in MiningRitualManager. tryStart
 * checks each tray and brazier pair in turn and runs RitualSupport.preflight. It then claims every
 * glyph, tray and brazier position in ActiveRitualRegistry under one key. When the claim succeeds
 * it takes an integrity snapshot, empties the trays, starts the job and sets the cooldown; when
 * the claim fails it still empties the trays and sets the cooldown. Every path after a match
 * returns true.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.ritual.matching.RitualSignature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class DiamondMiningRitual implements Ritual {
    private static final String ID = "diamond_mining";
    private static final int SCAN_RADIUS = 32;
    private static final int OUTER_SIZE = 7;
    private static final int COMPONENT_DISTANCE = RitualCirclePattern.componentDistanceAfterOneBlockGap(OUTER_SIZE);

    /**
     * Three circles of sizes 3, 5 and 7 with layoutShape(2). The diagonal offering predicates are
     * rechecked against the trays in tryStart, and the fire points are checked there with a
     * one-block vertical tolerance.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Diamond Mining")
            .bookEntry("Rite Book II")
            .priority(260)
            .shape("purple", RitualShape.CIRCLE, 3)
            .shape("cyan", RitualShape.CIRCLE, 5)
            .shape("cyan", RitualShape.CIRCLE, 7)
            .layoutShape(2)
            .offering(RitualLayoutPoint.NORTH_WEST, stack -> stack.m_150930_(net.minecraft.world.item.Items.f_42415_), "Diamond northwest")
            .offering(RitualLayoutPoint.NORTH_EAST, stack -> stack.m_150930_(net.minecraft.world.item.Items.f_42415_), "Diamond northeast")
            .offering(RitualLayoutPoint.SOUTH_WEST, stack -> stack.m_150930_(net.minecraft.world.item.Items.f_42415_), "Diamond southwest")
            .offering(RitualLayoutPoint.SOUTH_EAST, stack -> stack.m_150930_(net.minecraft.world.item.Items.f_42415_), "Diamond southeast")
            .normalFire(RitualLayoutPoint.NORTH)
            .normalFire(RitualLayoutPoint.SOUTH)
            .soulFire(RitualLayoutPoint.EAST)
            .soulFire(RitualLayoutPoint.WEST)
            .build();

    @Override
    public String getName() {
        return "Diamond Mining";
    }

    @Override
    public java.util.Optional<RitualSignature> signature() {
        return java.util.Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // Returns false only when no layout is found; any later rejection still returns true, so
        // the attempt counts as handled.
        java.util.Optional<Match> match = match(level, focus);
        if (match.isEmpty()) {
            return false;
        }

        Match m = match.get();
        BlockPos northBrazier = m.northBrazier();
        BlockPos southBrazier = m.southBrazier();
        BlockPos eastBrazier = m.eastBrazier();
        BlockPos westBrazier = m.westBrazier();

        BlockPos northwestTray = m.northwestTrayPos();
        BlockPos northeastTray = m.northeastTrayPos();
        BlockPos southwestTray = m.southwestTrayPos();
        BlockPos southeastTray = m.southeastTrayPos();

        // Each diagonal tray must hold a diamond. A missing tray or any other item gives a message
        // naming that tray, and nothing is consumed yet.
        if (m.northwestTray() == null
                || !m.northwestTray().getStoredItem().m_150930_(net.minecraft.world.item.Items.f_42415_)) {
            reject(player, "Diamond Mining needs diamonds on the northwest tray.");
            return true;
        }
        if (m.northeastTray() == null
                || !m.northeastTray().getStoredItem().m_150930_(net.minecraft.world.item.Items.f_42415_)) {
            reject(player, "Diamond Mining needs diamonds on the northeast tray.");
            return true;
        }
        if (m.southwestTray() == null
                || !m.southwestTray().getStoredItem().m_150930_(net.minecraft.world.item.Items.f_42415_)) {
            reject(player, "Diamond Mining needs diamonds on the southwest tray.");
            return true;
        }
        if (m.southeastTray() == null
                || !m.southeastTray().getStoredItem().m_150930_(net.minecraft.world.item.Items.f_42415_)) {
            reject(player, "Diamond Mining needs diamonds on the southeast tray.");
            return true;
        }
        // Brazier pairs are checked after all trays. hasSoulBrazier applies the same burning test
        // as hasNormalBrazier, so the two differ only in the positions and message they are used
        // with.
        if (!hasNormalBrazier(level, northBrazier) || !hasNormalBrazier(level, southBrazier)) {
            reject(player, "Diamond Mining needs lit braziers north and south.");
            return true;
        }
        if (!hasSoulBrazier(level, eastBrazier) || !hasSoulBrazier(level, westBrazier)) {
            reject(player, "Diamond Mining needs lit braziers east and west.");
            return true;
        }

            // A failed preflight returns before the claim, so no registry entry, cooldown or
            // offering loss follows.
            if (!RitualSupport.preflight(level, focus, player, ID, m.context())) {
            return true;
        }

        // Gathers the glyph positions of every detected shape; addAll keeps duplicates, so a
        // position shared by two shapes appears twice.
        java.util.List<BlockPos> glyphs = new java.util.ArrayList<>();
        for (DetectedRitualShape shape : m.shapes()) {
            glyphs.addAll(shape.getUsedGlyphPositions());
        }
        java.util.List<BlockPos> trays = java.util.List.of(northwestTray, northeastTray, southwestTray, southeastTray);
        java.util.List<BlockPos> normalBraziers = java.util.List.of(northBrazier, southBrazier);
        java.util.List<BlockPos> soulBraziers = java.util.List.of(eastBrazier, westBrazier);
        // components holds every position the rite depends on: glyphs, then four trays, two normal
        // and two soul braziers. It is built as a new list, so the separate groups stay intact for
        // the snapshot.
        java.util.List<BlockPos> components = new java.util.ArrayList<>(glyphs);
        components.addAll(trays);
        components.addAll(normalBraziers);
        components.addAll(soulBraziers);
        // The key joins the rite id, the dimension's m_135782_ and focus.m_121878_ with "|", so
        // the same focus in another dimension gets a distinct key. The same key is later passed to
        // MiningRitualManager.start.
        String key = ID + "|" + level.m_46472_().m_135782_() + "|" + focus.m_121878_();
        // When tryClaim refuses the components, the diamonds are still taken and the cooldown is
        // still set before the red message.
        if (!ActiveRitualRegistry.tryClaim(key, level.m_46472_(), focus, components)) {
            m.northwestTray().removeStoredItem();
            m.northeastTray().removeStoredItem();
            m.southwestTray().removeStoredItem();
            m.southeastTray().removeStoredItem();
            RitualSupport.setCooldown(level, focus, ID, m.context());
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, "Those ritual components are already claimed by another active rite.", net.minecraft.ChatFormatting.RED);
            return true;
        }

        // Taken after the claim succeeds and before the trays are emptied, from the same glyph,
        // tray and brazier lists that were claimed.
        RitualIntegritySnapshot integrity = RitualIntegritySnapshot.capture(
                level,
                focus,
                glyphs,
                trays,
                normalBraziers,
                soulBraziers
        );

        m.northwestTray().removeStoredItem();
        m.northeastTray().removeStoredItem();
        m.southwestTray().removeStoredItem();
        m.southeastTray().removeStoredItem();

        // Starts the job under the claim key with the player's m_20148_ and the value 64; the
        // cooldown is set only after the start.
        MiningRitualManager.start(level, key, focus, player.m_20148_(), 64, MiningRitualManager.OreKind.DIAMOND, integrity);
        RitualSupport.setCooldown(level, focus, ID, m.context());
        RitualFeedback.started(player, "Diamond Mining");
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    /**
     * Maps the search result into a Match. Tray entities are null where result.tray finds none,
     * and tryStart rejects those.
     */
    public static java.util.Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus).map(result -> new Match(
                result.context(),
                result.shapes(),
                result.componentPosition(RitualLayoutPoint.NORTH_WEST),
                result.componentPosition(RitualLayoutPoint.NORTH_EAST),
                result.componentPosition(RitualLayoutPoint.SOUTH_WEST),
                result.componentPosition(RitualLayoutPoint.SOUTH_EAST),
                result.componentPosition(RitualLayoutPoint.NORTH),
                result.componentPosition(RitualLayoutPoint.SOUTH),
                result.componentPosition(RitualLayoutPoint.EAST),
                result.componentPosition(RitualLayoutPoint.WEST),
                result.tray(level, RitualLayoutPoint.NORTH_WEST).orElse(null),
                result.tray(level, RitualLayoutPoint.NORTH_EAST).orElse(null),
                result.tray(level, RitualLayoutPoint.SOUTH_WEST).orElse(null),
                result.tray(level, RitualLayoutPoint.SOUTH_EAST).orElse(null)));
    }

    // A lit brazier counts one block above or below the expected position too.
    private static boolean hasNormalBrazier(ServerLevel level, BlockPos pos) {
        // m_121940_ walks the three positions from one below to one above pos; the first loaded,
        // burning brazier among them ends the scan.
        for (BlockPos checkPos : BlockPos.m_121940_(pos.m_7918_(0, -1, 0), pos.m_7918_(0, 1, 0))) {
            if (level.m_46805_(checkPos)
                    && level.m_7702_(checkPos) instanceof RitualBrazierBlockEntity brazier
                    && brazier.isBurning()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSoulBrazier(ServerLevel level, BlockPos pos) {
        // Same three-position scan and burning test as hasNormalBrazier; the fire type is not
        // inspected.
        for (BlockPos checkPos : BlockPos.m_121940_(pos.m_7918_(0, -1, 0), pos.m_7918_(0, 1, 0))) {
            if (level.m_46805_(checkPos)
                    && level.m_7702_(checkPos) instanceof RitualBrazierBlockEntity brazier
                    && brazier.isBurning()) {
                return true;
            }
        }
        return false;
    }

    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, net.minecraft.ChatFormatting.RED);
    }

    /**
     * Result of one search: every detected shape, eight layout positions and the four diagonal
     * tray entities, each null when absent.
     */
    public record Match(
            RitualContext context,
            java.util.List<DetectedRitualShape> shapes,
            BlockPos northwestTrayPos,
            BlockPos northeastTrayPos,
            BlockPos southwestTrayPos,
            BlockPos southeastTrayPos,
            BlockPos northBrazier,
            BlockPos southBrazier,
            BlockPos eastBrazier,
            BlockPos westBrazier,
            OfferingTrayBlockEntity northwestTray,
            OfferingTrayBlockEntity northeastTray,
            OfferingTrayBlockEntity southwestTray,
            OfferingTrayBlockEntity southeastTray
    ) {
    }
}
