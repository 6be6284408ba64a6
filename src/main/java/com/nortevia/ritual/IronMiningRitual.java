/*
 * Runs the Iron Mining rite on a purple and a cyan circle, two braziers and two offering trays,
 * and hands the work to MiningRitualManager instead of acting at once. tryStart matches through
 * SIGNATURE and turns the result into a Match record. validateAndExecute then re-checks each
 * component, runs preflight, claims the components through ActiveRitualRegistry and captures a
 * RitualIntegritySnapshot. After that it empties the trays, starts the mining job and sets the
 * cooldown. If the claim is refused, the rite is rejected instead of started.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;

public final class IronMiningRitual implements Ritual {
    private static final String ID = "iron_mining";
    /**
     * SCAN_RADIUS is also the radius given to MiningRitualManager.start in validateAndExecute.
     */
    private static final int SCAN_RADIUS = 32;
    private static final int INNER_SIZE = 3;
    private static final int OUTER_SIZE = 5;
    /**
     * layoutShape(1) picks the cyan outer circle as the layout for the compass points. match reads
     * the inner circle as index 0 of shapes(), so both indices must stay in step with the order of
     * the shape calls.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Iron Mining")
            .bookEntry("Rite Book I")
            .priority(250)
            .shape("purple", RitualShape.CIRCLE, INNER_SIZE)
            .shape("cyan", RitualShape.CIRCLE, OUTER_SIZE)
            .layoutShape(1)
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(Items.f_42416_), "Iron Ingot west")
            .choiceOffering(RitualLayoutPoint.EAST, stack -> stack.m_41720_() instanceof PickaxeItem, "Pickaxe east")
            .normalFire(RitualLayoutPoint.NORTH)
            .normalFire(RitualLayoutPoint.SOUTH)
            .build();

    @Override
    public String getName() {
        return "Iron Mining";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        // Rejections inside validateAndExecute still return true; false only means that no pattern
        // was found.
        Optional<Match> match = match(level, focusPos);
        if (match.isEmpty()) {
            return false;
        }
        validateAndExecute(level, player, match.get());
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    /**
     * Tray lookups may give null here, and validateAndExecute treats a null tray as a missing
     * offering.
     */
    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> {
                    DetectedRitualShape innerCircle = result.shapes().get(0);
                    DetectedRitualShape outerCircle = result.layoutShape();
                    BlockPos northBrazier = result.componentPosition(RitualLayoutPoint.NORTH);
                    BlockPos southBrazier = result.componentPosition(RitualLayoutPoint.SOUTH);
                    BlockPos westTrayPos = result.componentPosition(RitualLayoutPoint.WEST);
                    BlockPos eastTrayPos = result.componentPosition(RitualLayoutPoint.EAST);
                    OfferingTrayBlockEntity westTray = result.tray(level, RitualLayoutPoint.WEST).orElse(null);
                    OfferingTrayBlockEntity eastTray = result.tray(level, RitualLayoutPoint.EAST).orElse(null);
                    return new Match(
                            focus,
                            result.context(),
                            innerCircle,
                            outerCircle,
                            northBrazier,
                            southBrazier,
                            westTrayPos,
                            eastTrayPos,
                            westTray,
                            eastTray);
                });
    }

    private static void validateAndExecute(ServerLevel level, Player player, Match match) {
        // The checks run in this order: north brazier, south brazier, west tray, east tray, then
        // preflight. The first failure stops the rite and tells the player which part is missing,
        // and nothing is consumed before preflight passes.
        if (!hasNormalFireAt(level, match.northBrazier())) {
            reject(player, "Iron Mining needs a lit brazier north of the cyan circle.");
            return;
        }
        if (!hasNormalFireAt(level, match.southBrazier())) {
            reject(player, "Iron Mining needs a lit brazier south of the cyan circle.");
            return;
        }
        if (match.westTray() == null || !match.westTray().getStoredItem().m_150930_(Items.f_42416_)) {
            reject(player, "Iron Mining needs an iron ingot on the west tray.");
            return;
        }
        if (match.eastTray() == null || !(match.eastTray().getStoredItem().m_41720_() instanceof PickaxeItem)) {
            reject(player, "Iron Mining needs a pickaxe on the east tray.");
            return;
        }
        if (!preflight(level, match.focus(), player, ID, match.context())) {
            return;
        }

        match.eastTray().getStoredItem().m_41777_();
        int radius = SCAN_RADIUS;
        // The component list joins every used glyph from both circles with the two trays and the
        // two braziers. This whole set is what gets claimed, while the snapshot below keeps the
        // three groups apart.
        List<BlockPos> glyphs = new ArrayList<>();
        glyphs.addAll(match.innerCircle().getUsedGlyphPositions());
        glyphs.addAll(match.outerCircle().getUsedGlyphPositions());
        List<BlockPos> trays = List.of(match.eastTrayPos(), match.westTrayPos());
        List<BlockPos> braziers = List.of(match.northBrazier(), match.southBrazier());
        List<BlockPos> components = new ArrayList<>(glyphs);
        components.addAll(trays);
        components.addAll(braziers);
        // The key joins the ritual ID, a value from the level and a value from the focus position
        // with '|' separators. The same rite at another focus, or in another level, therefore gets
        // its own key.
        String key = ID + "|" + level.m_46472_().m_135782_() + "|" + match.focus().m_121878_();
        // A refused claim still empties both trays and starts the cooldown before rejecting, so
        // the offerings are spent even though no mining job begins.
        if (!ActiveRitualRegistry.tryClaim(key, level.m_46472_(), match.focus(), components)) {
            match.eastTray().removeStoredItem();
            match.westTray().removeStoredItem();
            RitualCooldownManager.setCooldown(level, ID, match.focus(), RitualBalance.cooldownTicks(ID));
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, "Those ritual components are already claimed by another active rite.", ChatFormatting.RED);
            return;
        }
        // The snapshot is captured while both trays still hold their offerings; the items are
        // removed only after capture.
        RitualIntegritySnapshot integrity = RitualIntegritySnapshot.capture(
                level,
                match.focus(),
                glyphs,
                trays,
                braziers);
        match.eastTray().removeStoredItem();
        match.westTray().removeStoredItem();
        // The mining job gets the claim key, the player's id value, the radius of 32, the flag
        // true and the snapshot. The cooldown is set only once the job has been started.
        MiningRitualManager.start(level, key, match.focus(), player.m_20148_(), radius, true, integrity);
        RitualCooldownManager.setCooldown(level, ID, match.focus(), RitualBalance.cooldownTicks(ID));
        RitualFeedback.started(player, "Iron Mining");
    }

    private static Optional<OfferingTrayBlockEntity> trayAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return Optional.empty();
        }
        return level.m_7702_(pos) instanceof OfferingTrayBlockEntity tray
                ? Optional.of(tray)
                : Optional.empty();
    }

    /**
     * A brazier counts only when its position passes the level check, its block entity is a
     * RitualBrazierBlockEntity and isBurning reports true; any other block entity fails.
     */
    private static boolean hasNormalFireAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        return level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier && brazier.isBurning();
    }

    /**
     * Each rejection sends two messages: the generic rejection and a red line naming what is
     * missing.
     */
    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, ChatFormatting.RED);
    }

    /**
     * Passes straight through to RitualSupport.preflight. On false the caller stops before
     * consuming anything.
     */
    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    private static int pickaxeRadius(ItemStack stack) {
        if (stack.m_41720_() instanceof PickaxeItem pickaxe) {
            Tier tier = pickaxe.m_43314_();
            if (tier == Tiers.NETHERITE) {
                return 100;
            }
            if (tier == Tiers.DIAMOND) {
                return 80;
            }
            if (tier == Tiers.IRON) {
                return 60;
            }
            if (tier == Tiers.STONE) {
                return 45;
            }
            return 30;
        }
        return 30;
    }

    /**
     * Holds the positions of all four compass components plus the tray block entities, either of
     * which may be null when no tray was found.
     */
    public record Match(
            BlockPos focus,
            RitualContext context,
            DetectedRitualShape innerCircle,
            DetectedRitualShape outerCircle,
            BlockPos northBrazier,
            BlockPos southBrazier,
            BlockPos westTrayPos,
            BlockPos eastTrayPos,
            OfferingTrayBlockEntity westTray,
            OfferingTrayBlockEntity eastTray) {
    }
}
