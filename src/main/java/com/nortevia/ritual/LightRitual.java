/*
 * Runs the Light rite, which needs a yellow circle, a glowstone-labelled north tray, a
 * light-source offering on the south tray and lit braziers east and west. It places copies of one
 * block state on a 7 by 7 grid of surface spots around the focus. torchStateForOffering serves
 * both the south predicate in SIGNATURE and validateAndExecute, so the south item both decides the
 * match and picks the block that is placed. match builds a private Match record.
 * validateAndExecute then checks the trays, braziers and preflight, places the blocks, empties
 * both trays and calls finish for the cooldown, particles and success message.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LightRitual implements Ritual {
    private static final String ID = "light";
    private static final int SCAN_RADIUS = 32;
    /**
     * The size 3 circle is the only shape and also the layout, since layoutShape(0) selects it.
     * Only the two trays are emptied after a run; the braziers are checked but left unchanged.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Light")
            .bookEntry("Rite Book I")
            .priority(120)
            .shape("yellow", RitualShape.CIRCLE, 3)
            .layoutShape(0)
            .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(Items.f_42054_), "Glowstone north")
            .choiceOffering(RitualLayoutPoint.SOUTH, stack -> torchStateForOffering(stack) != null,
                    "Torch/lantern/light south")
            .normalFire(RitualLayoutPoint.EAST)
            .normalFire(RitualLayoutPoint.WEST)
            .build();

    @Override
    public String getName() {
        return "Light";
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

    private static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> new Match(
                        focus,
                        result.context(),
                        result.layoutShape(),
                        result.componentPosition(RitualLayoutPoint.NORTH),
                        result.componentPosition(RitualLayoutPoint.SOUTH),
                        result.componentPosition(RitualLayoutPoint.EAST),
                        result.componentPosition(RitualLayoutPoint.WEST),
                        result.tray(level, RitualLayoutPoint.NORTH).orElse(null),
                        result.tray(level, RitualLayoutPoint.SOUTH).orElse(null)));
    }

    private static void validateAndExecute(ServerLevel level, Player player, Match match) {
        // torchState is worked out before the tray checks. A missing south tray is replaced by a
        // stack constant from ItemStack, so the lookup always gets a stack instead of null.
        BlockState torchState = torchStateForOffering(match.southTray() == null
                ? ItemStack.f_41583_
                : match.southTray().getStoredItem());
        if (match.northTray() == null || !match.northTray().getStoredItem().m_150930_(Items.f_42054_)) {
            reject(player, "Light needs glowstone on the north tray.");
            return;
        }
        // A null torchState means the south item matched none of the five branches in
        // torchStateForOffering.
        if (match.southTray() == null || torchState == null) {
            reject(player, "Light needs a torch, soul torch, lantern, soul lantern, or glowstone on the south tray.");
            return;
        }
        if (!hasNormalFireAt(level, match.eastBrazierPos()) || !hasNormalFireAt(level, match.westBrazierPos())) {
            reject(player, "Light needs lit braziers east and west of the circle.");
            return;
        }
        if (!preflight(level, match.focus(), player, ID, match.context())) {
            return;
        }

        // With side 30 the radius is 15. Stepping by 5 from -15 gives -15, -10, -5, 0, 5, 10, 15:
        // seven offsets per axis and 49 candidate columns, so placed ends between 0 and 49.
        int side = 30;
        int radius = side / 2;
        int placed = 0;
        for (int dx = -radius; dx <= radius; dx += 5) {
            for (int dz = -radius; dz <= radius; dz += 5) {
                // Each candidate takes its position from the MOTION_BLOCKING_NO_LEAVES heightmap,
                // so the blocks follow the terrain surface instead of the focus height.
                BlockPos place = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        match.focus().m_7918_(dx, 0, dz));
                // A spot is used only when the block already there passes the replaceable check
                // and the chosen state passes its own check at that spot. Spots that fail are
                // skipped without a message.
                if (level.m_8055_(place).m_247087_() && torchState.m_60710_(level, place)) {
                    level.m_7731_(place, torchState, 3);
                    placed++;
                }
            }
        }

        // Both trays are emptied after placement even when placed ends at 0, because preflight has
        // already passed.
        match.northTray().removeStoredItem();
        match.southTray().removeStoredItem();
        finish(level, match.focus(), player, ID, match.context(),
                "The rite lights the land with " + placed + " torches.");
    }

    private static Optional<OfferingTrayBlockEntity> trayAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return Optional.empty();
        }
        return level.m_7702_(pos) instanceof OfferingTrayBlockEntity tray
                ? Optional.of(tray)
                : Optional.empty();
    }

    private static boolean hasNormalFireAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        return level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier && brazier.isBurning();
    }

    /**
     * Five item tests map to five block states in order, and the first match wins. The fifth test
     * uses the same item as the north offering, so that item can fill either tray. Any other stack
     * gives null, which both callers read as no usable light offering.
     */
    private static BlockState torchStateForOffering(ItemStack stack) {
        if (stack.m_150930_(Items.f_42000_)) {
            return Blocks.f_50081_.m_49966_();
        }
        if (stack.m_150930_(Items.f_42053_)) {
            return Blocks.f_50139_.m_49966_();
        }
        if (stack.m_150930_(Items.f_42778_)) {
            return Blocks.f_50681_.m_49966_();
        }
        if (stack.m_150930_(Items.f_42779_)) {
            return Blocks.f_50682_.m_49966_();
        }
        if (stack.m_150930_(Items.f_42054_)) {
            return Blocks.f_50141_.m_49966_();
        }
        return null;
    }

    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, ChatFormatting.RED);
    }

    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    /**
     * Sets the cooldown directly through RitualCooldownManager with
     * RitualBalance.cooldownTicks(id), spawns 50 particles centred one block above the focus and
     * reports success.
     */
    private static void finish(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context,
            String message) {
        RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
        level.m_8767_(ParticleTypes.f_123810_,
                focus.m_123341_() + 0.5, focus.m_123342_() + 1, focus.m_123343_() + 0.5, 50, 2.0, 1.0, 2.0, 0.05);
        RitualFeedback.succeeded(player, message);
    }

    /**
     * Tray block entities may be null; validateAndExecute checks each one before use.
     */
    private record Match(
            BlockPos focus,
            RitualContext context,
            DetectedRitualShape circle,
            BlockPos northTrayPos,
            BlockPos southTrayPos,
            BlockPos eastBrazierPos,
            BlockPos westBrazierPos,
            OfferingTrayBlockEntity northTray,
            OfferingTrayBlockEntity southTray) {
    }
}
