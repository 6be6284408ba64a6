/*
 * Detects a rite layout around a focus block, checks its four offering trays and four corner
 * braziers, and then changes matching blocks in a box around the focus. tryStart turns a SIGNATURE
 * search into a Match record. validateAndExecute then runs the checks in order and stops with a
 * red message at the first failure, so no offering is taken. Only after RitualSupport.preflight
 * passes does it run removeWater, call m_8606_ when either weather flag is set, empty all four
 * trays and record a cooldown with particles through finish. The drained radius depends on the
 * level's weather flags at the moment of the call.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class DehydrationRitual implements Ritual {
    private static final String ID = "dehydration";
    /**
     * Search range given to the signature builder; it does not bound the drained box.
     */
    private static final int SCAN_RADIUS = 32;
    /**
     * Base half-width of the drained square; weatherAdjustedWaterRadius may scale it down to 12 or
     * 16.
     */
    private static final int EFFECT_RADIUS = 25;
    /**
     * How far above and below the focus removeWater scans, clipped further to the level's height
     * bounds.
     */
    private static final int VERTICAL_REACH = 64;

    /**
     * Declares two glyph shapes, offerings on the four axis points and burning braziers on the
     * four diagonal points. validateAndExecute repeats the offering tests against the matched
     * trays, so a changed predicate must be changed in both places.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Dehydration")
            .bookEntry("Rite Book I")
            .priority(140)
            .shape("white", RitualShape.CIRCLE, 3)
            .shape("cyan", RitualShape.SQUARE, 5)
            .layoutShape(1)
            .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(Items.f_42448_), "Lava Bucket north")
            .offering(RitualLayoutPoint.SOUTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash south")
            .offering(RitualLayoutPoint.EAST, stack -> stack.m_150930_(ModItems.WEIRD_COIN.get()), "Weird Coin east")
            .choiceOffering(RitualLayoutPoint.WEST, DehydrationRitual::isMetalIngot, "Metal ingot west")
            .normalFire(RitualLayoutPoint.NORTH_WEST)
            .normalFire(RitualLayoutPoint.NORTH_EAST)
            .normalFire(RitualLayoutPoint.SOUTH_WEST)
            .normalFire(RitualLayoutPoint.SOUTH_EAST)
            .build();

    @Override
    public String getName() {
        return "Dehydration";
    }

    @Override
    public java.util.Optional<RitualSignature> signature() {
        return java.util.Optional.of(SIGNATURE);
    }

    /**
     * Returns false only when no layout matches. Once a layout is found it returns true even when
     * validation rejects the rite, so the attempt counts as handled.
     */
    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        java.util.Optional<Match> match = match(level, focusPos);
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
     * Flattens the search result into a Match holding positions for all eight layout points, the
     * first detected shape and the layout shape. Each axis tray entity is null when result.tray
     * finds none, and validateAndExecute rejects that case.
     */
    private static java.util.Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus).map(result -> new Match(
                focus,
                result.context(),
                result.shapes().get(0),
                result.layoutShape(),
                result.componentPosition(RitualLayoutPoint.NORTH),
                result.componentPosition(RitualLayoutPoint.SOUTH),
                result.componentPosition(RitualLayoutPoint.EAST),
                result.componentPosition(RitualLayoutPoint.WEST),
                result.componentPosition(RitualLayoutPoint.NORTH_WEST),
                result.componentPosition(RitualLayoutPoint.NORTH_EAST),
                result.componentPosition(RitualLayoutPoint.SOUTH_WEST),
                result.componentPosition(RitualLayoutPoint.SOUTH_EAST),
                result.tray(level, RitualLayoutPoint.NORTH).orElse(null),
                result.tray(level, RitualLayoutPoint.SOUTH).orElse(null),
                result.tray(level, RitualLayoutPoint.EAST).orElse(null),
                result.tray(level, RitualLayoutPoint.WEST).orElse(null)));
    }

    private static void validateAndExecute(ServerLevel level, Player player, Match match) {
        // Each tray check fails on a missing tray or a wrong item and returns before anything is
        // consumed; all four checks share one message.
        if (match.northTray() == null
                || !match.northTray().getStoredItem().m_150930_(Items.f_42448_)) {
            reject(player, "Dehydration trays must sit on the four axis lines exactly 7 blocks from the Rite Anchor: lava north, ash south, weird coin east, metal ingot west.");
            return;
        }
        if (match.southTray() == null
                || !match.southTray().getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            reject(player, "Dehydration trays must sit on the four axis lines exactly 7 blocks from the Rite Anchor: lava north, ash south, weird coin east, metal ingot west.");
            return;
        }
        if (match.eastTray() == null
                || !match.eastTray().getStoredItem().m_150930_(ModItems.WEIRD_COIN.get())) {
            reject(player, "Dehydration trays must sit on the four axis lines exactly 7 blocks from the Rite Anchor: lava north, ash south, weird coin east, metal ingot west.");
            return;
        }
        if (match.westTray() == null
                || !isMetalIngot(match.westTray().getStoredItem())) {
            reject(player, "Dehydration trays must sit on the four axis lines exactly 7 blocks from the Rite Anchor: lava north, ash south, weird coin east, metal ingot west.");
            return;
        }
        // Braziers are tested only after all four trays pass, so a player with a wrong offering
        // sees the tray message first.
        if (!hasNormalFireAt(level, match.northWestBrazierPos())
                || !hasNormalFireAt(level, match.northEastBrazierPos())
                || !hasNormalFireAt(level, match.southWestBrazierPos())
                || !hasNormalFireAt(level, match.southEastBrazierPos())) {
            reject(player, "Dehydration braziers must sit where tray lines meet: x/z +/-7 from the Rite Anchor.");
            return;
        }
        // When preflight fails, nothing is drained and the trays keep their items.
        if (!preflight(level, match.focus(), player, ID, match.context())) {
            return;
        }

        // The radius is read before the m_8606_ call below, so the flags at activation set the
        // drained area.
        int removed = removeWater(level, match.focus(), weatherAdjustedWaterRadius(level));
        // m_8606_ is called only when either flag read by weatherAdjustedWaterRadius is set.
        if (level.m_46471_() || level.m_46470_()) {
            level.m_8606_(6000, 0, false, false);
        }

        // Offerings are taken only after the drain has run, so every earlier return leaves all
        // four trays untouched.
        match.northTray().removeStoredItem();
        match.southTray().removeStoredItem();
        match.eastTray().removeStoredItem();
        match.westTray().removeStoredItem();
        // The count from removeWater is put into the success text, for example "... 42 blocks
        // vanished."
        finish(level, match.focus(), player, ID, match.context(), "The water is drawn away: " + removed + " blocks vanished.");
    }

    /**
     * Scans a box that is (2*radius+1) columns square and at most 2*VERTICAL_REACH+1 layers tall,
     * and counts each position it changes. With radius 25 that is 51 by 51 columns and up to 129
     * layers, or 335,529 positions per call.
     */
    private static int removeWater(ServerLevel level, BlockPos focus, int radius) {
        int removed = 0;
        // Y limits are clipped to the level's bounds and then turned back into deltas from the
        // focus height for the corners below. For a focus at y 10 and a level minimum of -64, minY
        // is max(-64, -54) = -54, and the delta is -64.
        int minY = Math.max(level.m_141937_(), focus.m_123342_() - VERTICAL_REACH);
        int maxY = Math.min(level.m_151558_() - 1, focus.m_123342_() + VERTICAL_REACH);
        for (BlockPos pos : BlockPos.m_121940_(
                focus.m_7918_(-radius, minY - focus.m_123342_(), -radius),
                focus.m_7918_(radius, maxY - focus.m_123342_(), radius))) {
            BlockState state = level.m_8055_(pos);
            // Three cases are tested in order, so a position counts once. A block matching
            // Blocks.f_49990_ becomes the default state of Blocks.f_50016_. A state whose f_61362_
            // property is true keeps its block and only flips that property to false, with flags
            // 18 instead of 50. Any other state whose fluid matches FluidTags.f_13131_ is also
            // replaced by Blocks.f_50016_.
            if (state.m_60713_(Blocks.f_49990_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
                removed++;
            } else if (state.m_61138_(BlockStateProperties.f_61362_)
                    && Boolean.TRUE.equals(state.m_61143_(BlockStateProperties.f_61362_))) {
                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61362_, false), 18);
                removed++;
            } else if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
                removed++;
            }
        }
        return removed;
    }

    // Thunder and rain shrink the drained area.
    private static int weatherAdjustedWaterRadius(ServerLevel level) {
        // m_46470_ is tested first, so when both flags are set the smaller radius wins: 25 / 2 =
        // 12 by integer division. The floor of 8 only takes effect for an EFFECT_RADIUS below 16.
        if (level.m_46470_()) {
            return Math.max(8, EFFECT_RADIUS / 2);
        }
        if (level.m_46471_()) {
            // 25 * 0.65 = 16.25, which rounds to 16; here the floor of 8 only takes effect for an
            // EFFECT_RADIUS of 11 or less.
            return Math.max(8, (int) Math.round(EFFECT_RADIUS * 0.65D));
        }
        return EFFECT_RADIUS;
    }

    private static java.util.Optional<OfferingTrayBlockEntity> trayAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return java.util.Optional.empty();
        return level.m_7702_(pos) instanceof OfferingTrayBlockEntity tray ? java.util.Optional.of(tray) : java.util.Optional.empty();
    }

    private static boolean hasNormalFireAt(ServerLevel level, BlockPos pos) {
        // Any RitualBrazierBlockEntity reporting isBurning counts. A position for which m_46805_
        // is false gives false without reading a block entity.
        if (!level.m_46805_(pos)) return false;
        return level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier
                && brazier.isBurning();
    }

    private static boolean isMetalIngot(ItemStack stack) {
        // Accepts any of four item types. It backs both the signature's west choice offering and
        // the west tray check in validateAndExecute.
        return stack.m_150930_(Items.f_42416_)
                || stack.m_150930_(Items.f_42417_)
                || stack.m_150930_(Items.f_151052_)
                || stack.m_150930_(Items.f_42418_);
    }

    private static void reject(Player player, String message) {
        // Sends RitualFeedback.rejected and then the message in red; trays, blocks and cooldown
        // are left as they were.
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, net.minecraft.ChatFormatting.RED);
    }

    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    private static void finish(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context, String message) {
        // Sets the cooldown from RitualBalance for this rite's id at the focus. It then spawns 50
        // particles centred half a block into the focus block and one block above it, before the
        // success message.
        RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
        level.m_8767_(ParticleTypes.f_123762_, focus.m_123341_() + 0.5, focus.m_123342_() + 1, focus.m_123343_() + 0.5, 50, 2.0, 1.0, 2.0, 0.05);
        RitualFeedback.succeeded(player, message);
    }

    /**
     * Snapshot of one successful search; the four tray entity fields are null when no tray was
     * found at that point.
     */
    private record Match(
            BlockPos focus,
            RitualContext context,
            DetectedRitualShape inner,
            DetectedRitualShape outer,
            BlockPos northTrayPos,
            BlockPos southTrayPos,
            BlockPos eastTrayPos,
            BlockPos westTrayPos,
            BlockPos northWestBrazierPos,
            BlockPos northEastBrazierPos,
            BlockPos southWestBrazierPos,
            BlockPos southEastBrazierPos,
            OfferingTrayBlockEntity northTray,
            OfferingTrayBlockEntity southTray,
            OfferingTrayBlockEntity eastTray,
            OfferingTrayBlockEntity westTray
    ) {
    }
}
