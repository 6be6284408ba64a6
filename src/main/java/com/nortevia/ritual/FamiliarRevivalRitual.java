/*
 * Runs the familiar revival rite. The signature requires a yellow circle of size 7, a yellow cross
 * of size 3 at the focus in any rotation, four offering trays and fires at the north-west and
 * north-east points. tryStart re-checks each tray and both braziers in turn so each failure gets
 * its own message, then requires a ServerPlayer who owns the dead charm and a passing preflight.
 * Only then is the revived charm built, the four trays consumed, the result dropped above the
 * focus and the cooldown set, followed by sound, particles and a message.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class FamiliarRevivalRitual implements Ritual {
    public static final String ID = "familiar_revival";

    private static final int SCAN_RADIUS = 32;
    /**
     * The cross goes through customComponent because it must sit at the focus and may be rotated;
     * layoutShape(0) selects the shape that tray and brazier points are measured from.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Familiar Revival")
            .bookEntry("Rite Book II")
            .priority(476)
            .shape("yellow", RitualShape.CIRCLE, 7)
            .customComponent((level, context, layout) -> RitualExactShapeMatcher.atFocusAnyRotation(context, "yellow", RitualShape.CROSS, 3).isPresent())
            .layoutShape(0)
            .offering(RitualLayoutPoint.NORTH, FamiliarData::isDeadCharm, "exact Dead Familiar Charm north")
            .offering(RitualLayoutPoint.SOUTH, stack -> stack.m_150930_(ModItems.WEIRD_COIN.get()), "exact Weird Coin south")
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(ModItems.WEIRD_COIN.get()), "exact Weird Coin west")
            .offering(RitualLayoutPoint.EAST, stack -> stack.m_150930_(ModItems.WEIRD_COIN.get()), "exact Weird Coin east")
            .anyFire(RitualLayoutPoint.NORTH_WEST)
            .anyFire(RitualLayoutPoint.NORTH_EAST)
            .build();

    @Override
    public String getName() {
        return "Familiar Revival";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // Gated before matching; no alternative arrangement is checked here, so a layout that does
        // not match simply returns false.
        if (!IModeFeatures.canUseFamiliarRituals()) {
            RitualInvocationSystem.markRejected();
            RitualFeedback.action(player, "Familiars are disabled in this world.", ChatFormatting.RED);
            return false;
        }
        Optional<Match> match = match(level, focus);
        if (match.isEmpty()) {
            return false;
        }
        Match m = match.get();
        // The ownership check needs a ServerPlayer, so any other Player is rejected once the
        // layout has matched, before the trays are inspected.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            RitualSupport.reject(player, "Only a player can revive a familiar.");
            return true;
        }
        OfferingTrayBlockEntity north = RitualSupport.trayAt(level, m.context, m.outer, RitualLayoutPoint.NORTH).orElse(null);
        OfferingTrayBlockEntity south = RitualSupport.trayAt(level, m.context, m.outer, RitualLayoutPoint.SOUTH).orElse(null);
        OfferingTrayBlockEntity west = RitualSupport.trayAt(level, m.context, m.outer, RitualLayoutPoint.WEST).orElse(null);
        OfferingTrayBlockEntity east = RitualSupport.trayAt(level, m.context, m.outer, RitualLayoutPoint.EAST).orElse(null);

        // Trays are checked north, south, west, east, then the braziers north-west and north-east;
        // the first failure is reported and claims the attempt by returning true.
        if (north == null || !FamiliarData.isDeadCharm(north.getStoredItem())) {
            RitualSupport.reject(player, "The rite needs a Dead Familiar Charm to the north.");
            return true;
        }
        if (south == null || !south.getStoredItem().m_150930_(ModItems.WEIRD_COIN.get())) {
            RitualSupport.reject(player, "The south tray needs a Weird Coin.");
            return true;
        }
        if (west == null || !west.getStoredItem().m_150930_(ModItems.WEIRD_COIN.get())) {
            RitualSupport.reject(player, "The west tray needs a Weird Coin.");
            return true;
        }
        if (east == null || !east.getStoredItem().m_150930_(ModItems.WEIRD_COIN.get())) {
            RitualSupport.reject(player, "The east tray needs a Weird Coin.");
            return true;
        }
        // Each brazier is checked through its block entity's burning state, so an unlit or missing
        // brazier gets its own message.
        if (!hasBurningBrazierAt(level, m.context, m.outer, RitualLayoutPoint.NORTH_WEST)) {
            RitualSupport.reject(player, "The northwest brazier must be lit.");
            return true;
        }
        if (!hasBurningBrazierAt(level, m.context, m.outer, RitualLayoutPoint.NORTH_EAST)) {
            RitualSupport.reject(player, "The northeast brazier must be lit.");
            return true;
        }

        ItemStack deadCharm = north.getStoredItem();
        // Ownership is checked after every tray and fire, so a non-owner only hears of it once the
        // layout and offerings are complete.
        if (!FamiliarData.isOwnedBy(deadCharm, serverPlayer)) {
            RitualSupport.reject(player, "Only the familiar owner can revive this charm.");
            return true;
        }
        if (!RitualSupport.preflight(level, focus, player, ID, m.context)) {
            return true;
        }
        // The revived stack is built from the charm still on the north tray, before that tray is
        // consumed.
        ItemStack revived = FamiliarData.reviveDeadCharm(deadCharm, level);

        // Consumption happens only after preflight succeeds, so every rejection above leaves the
        // offerings in place.
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.SOUTH);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.WEST);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.EAST);
        Block.m_49840_(level, focus.m_7494_(), revived);
        RitualSupport.setCooldown(level, focus, ID, m.context);
        // Sound plays at the focus and particles are spawned from the focus block's centre, 0.5
        // added on each axis.
        level.m_5594_(null, focus, SoundEvents.f_12513_, SoundSource.PLAYERS, 0.75f, 1.25f);
        level.m_8767_(ParticleTypes.f_123809_, focus.m_123341_() + 0.5D, focus.m_123342_() + 0.5D, focus.m_123343_() + 0.5D, 90, 0.7D, 0.5D, 0.7D, 0.05D);
        RitualFeedback.action(player, "The familiar charm is warm again.", ChatFormatting.AQUA);
        return true;
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> new Match(result.context(), result.layoutShape()));
    }

    // The brazier may stand one block above or below the layout point.
    private static boolean hasBurningBrazierAt(ServerLevel level, RitualContext context, DetectedRitualShape shape,
            RitualLayoutPoint point) {
        // Resolves the compass point against the detected layout shape, then scans the three
        // positions from one below to one above it, returning on the first burning brazier.
        BlockPos pos = RitualLayoutValidator.getTargetPosition(context, shape, point);
        for (BlockPos checkPos : BlockPos.m_121940_(pos.m_7918_(0, -1, 0), pos.m_7918_(0, 1, 0))) {
            // A position is inspected only when m_46805_ accepts it, and only a
            // RitualBrazierBlockEntity reporting isBurning counts; any other block entity or none
            // is skipped.
            if (level.m_46805_(checkPos) && level.m_7702_(checkPos) instanceof RitualBrazierBlockEntity brazier
                    && brazier.isBurning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * context is passed to preflight and setCooldown; outer is the layout shape that trayAt,
     * consumeTray and hasBurningBrazierAt resolve points against.
     */
    public record Match(RitualContext context, DetectedRitualShape outer) {
    }
}
