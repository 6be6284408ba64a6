/*
 * Runs the Coal Mining rite. SIGNATURE finds a circle glyph with trays and braziers around the
 * focus, and match resolves their positions and tray block entities. validateAndExecute checks
 * both braziers, both tray contents, the danger-zone ore unlock and the shared preflight in that
 * order, stopping at the first failure. Once all pass, it claims the components in
 * ActiveRitualRegistry, snapshots their integrity, empties both trays, and starts the rite in
 * MiningRitualManager with a cooldown.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.difficulty.OreProgression;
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

/**
 * Coal Mining uses a circle glyph, west coal, east pickaxe and north/south normal brazier fire.
 */
public final class CoalMiningRitual implements Ritual {
    private static final String ID = "coal_mining";
    private static final int SCAN_RADIUS = 32;
    private static final int SHAPE_SIZE = 3;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Coal Mining")
            .bookEntry("Rite Book I")
            .priority(240)
            .shape("cyan", RitualShape.CIRCLE, SHAPE_SIZE)
            .layoutShape(0)
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(Items.f_42413_), "Coal west")
            .choiceOffering(RitualLayoutPoint.EAST, stack -> stack.m_41720_() instanceof PickaxeItem, "Pickaxe east")
            .normalFire(RitualLayoutPoint.NORTH)
            .normalFire(RitualLayoutPoint.SOUTH)
            .build();

    @Override
    public String getName() {
        return "Coal Mining";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    /**
     * Returns true for any matched pattern, even when validation then rejects it, so false means
     * only that no pattern was found.
     */
    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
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

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> {
                    DetectedRitualShape circle = result.layoutShape();
                    BlockPos northBrazier = result.componentPosition(RitualLayoutPoint.NORTH);
                    BlockPos southBrazier = result.componentPosition(RitualLayoutPoint.SOUTH);
                    BlockPos westTrayPos = result.componentPosition(RitualLayoutPoint.WEST);
                    BlockPos eastTrayPos = result.componentPosition(RitualLayoutPoint.EAST);
                    // A tray lookup can come back empty, so these fields may hold null;
                    // validateAndExecute checks both before use.
                    OfferingTrayBlockEntity westTray = result.tray(level, RitualLayoutPoint.WEST).orElse(null);
                    OfferingTrayBlockEntity eastTray = result.tray(level, RitualLayoutPoint.EAST).orElse(null);
                    return new Match(focus, result.context(), circle, northBrazier, southBrazier,
                            westTrayPos, eastTrayPos, westTray, eastTray);
                });
    }

    private static void validateAndExecute(ServerLevel level, Player player, Match match) {
        // The first failing check sends only its own red message and returns; no tray is touched
        // before the claim attempt.
        if (!hasNormalFireAt(level, match.northBrazier())) {
            reject(player, "Coal Mining needs a lit brazier north of the circle.");
            return;
        }
        if (!hasNormalFireAt(level, match.southBrazier())) {
            reject(player, "Coal Mining needs a lit brazier south of the circle.");
            return;
        }
        // A missing tray and a stored stack that fails the f_42413_ check both give the same
        // rejection.
        if (match.westTray() == null || !match.westTray().getStoredItem().m_150930_(Items.f_42413_)) {
            reject(player, "Coal Mining needs coal on the west tray.");
            return;
        }
        if (match.eastTray() == null || !(match.eastTray().getStoredItem().m_41720_() instanceof PickaxeItem)) {
            reject(player, "Coal Mining needs a pickaxe on the east tray.");
            return;
        }

        // The unlock depends on the zone at the focus, and the message names the zone from
        // OreProgression.COAL.unlockZone().
        int zone = DifficultyZoneManager.getZone(level, match.focus());
        if (!OreProgression.COAL.isUnlocked(zone)) {
            reject(player, "Coal is forbidden in this danger zone. Travel to zone "
                    + OreProgression.COAL.unlockZone() + " or beyond.");
            return;
        }

        if (!preflight(level, match.focus(), player, ID, match.context())) {
            return;
        }

        match.eastTray().getStoredItem().m_41777_();
        // The mining radius is fixed at SCAN_RADIUS, 32, whatever pickaxe sits on the east tray.
        int radius = SCAN_RADIUS;
        List<BlockPos> glyphs = List.copyOf(match.circle().getUsedGlyphPositions());
        List<BlockPos> trays = List.of(match.eastTrayPos(), match.westTrayPos());
        List<BlockPos> braziers = List.of(match.northBrazier(), match.southBrazier());
        // Glyphs, trays and braziers are claimed as one group. tryClaim adds the focus itself and
        // merges any repeated position.
        List<BlockPos> components = new ArrayList<>(glyphs);
        components.addAll(trays);
        components.addAll(braziers);
        // The key joins the rite ID, the dimension's m_135782_ value and the focus's m_121878_
        // value with pipes, so one focus in one dimension always gives the same key.
        // ActiveRitualRegistry.clearDimension relies on the pipe-wrapped middle part.
        String key = ID + "|" + level.m_46472_().m_135782_() + "|" + match.focus().m_121878_();
        // If another rite holds any component, both trays are still emptied and the cooldown is
        // still set, just as for a started rite.
        if (!ActiveRitualRegistry.tryClaim(key, level.m_46472_(), match.focus(), components)) {
            match.eastTray().removeStoredItem();
            match.westTray().removeStoredItem();
            RitualCooldownManager.setCooldown(level, ID, match.focus(), RitualBalance.cooldownTicks(ID));
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, "Those ritual components are already claimed by another active rite.", ChatFormatting.RED);
            return;
        }
        // Captured only after the claim succeeds and before the trays are emptied.
        RitualIntegritySnapshot integrity = RitualIntegritySnapshot.capture(level, match.focus(), glyphs, trays, braziers);
        match.eastTray().removeStoredItem();
        match.westTray().removeStoredItem();
        // The key used for the claim is passed on, together with the player's m_20148_ value and
        // the radius.
        MiningRitualManager.start(level, key, match.focus(), player.m_20148_(), radius, false, integrity);
        RitualCooldownManager.setCooldown(level, ID, match.focus(), RitualBalance.cooldownTicks(ID));
        RitualFeedback.started(player, "Coal Mining");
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
     * Positions that fail m_46805_ return false without reading the block entity; otherwise the
     * block entity must be a RitualBrazierBlockEntity that is burning.
     */
    private static boolean hasNormalFireAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        return level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier && brazier.isBurning();
    }

    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, ChatFormatting.RED);
    }

    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    private static int pickaxeRadius(ItemStack stack) {
        if (stack.m_41720_() instanceof PickaxeItem pickaxe) {
            Tier tier = pickaxe.m_43314_();
            if (tier == Tiers.NETHERITE) return 100;
            if (tier == Tiers.DIAMOND) return 80;
            if (tier == Tiers.IRON) return 60;
            if (tier == Tiers.STONE) return 45;
            return 30;
        }
        return 30;
    }

    /**
     * Bundles the focus, context, detected circle and each component position for
     * validateAndExecute; the two tray fields can be null.
     */
    public record Match(
            BlockPos focus,
            RitualContext context,
            DetectedRitualShape circle,
            BlockPos northBrazier,
            BlockPos southBrazier,
            BlockPos westTrayPos,
            BlockPos eastTrayPos,
            OfferingTrayBlockEntity westTray,
            OfferingTrayBlockEntity eastTray
    ) {
    }
}
