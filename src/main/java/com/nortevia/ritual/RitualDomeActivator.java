/*
 * Runs the dome-activation step of a ritual. It finds the nearest Defense Dome Core around the
 * context's origin brazier and refuses if an active dome would not grow. Otherwise it consumes the
 * powered offerings on the ritual's trays and activates the core with the context's total power.
 * Each failure path except a missing block entity tells the player why and returns false, while
 * success plays a sound and reports the radius.
 */
package com.nortevia.ritual;

import com.nortevia.block.DefenseDomeCoreBlock;
import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.block.entity.OfferingTrayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RitualDomeActivator {

    private static final int SEARCH_RADIUS = 3;

    public static boolean tryActivateNearestDomeCore(
            Level level,
            RitualContext context,
            Player player
    ) {
        // The core is searched for from the origin brazier, not from the player.
        BlockPos domeCorePos = findNearestDomeCore(level, context.getOriginBrazierPos(), SEARCH_RADIUS);

        if (domeCorePos == null) {
            player.m_213846_(Component.m_237113_(
                    "The cyan triangle has no Defense Dome Core nearby."
            ));
            return false;
        }

        BlockEntity blockEntity = level.m_7702_(domeCorePos);

        // A core block without the expected block entity fails with no message.
        if (!(blockEntity instanceof DefenseDomeCoreBlockEntity domeCore)) {
            return false;
        }

        int activationPower = context.getTotalPower();
        int newRadius = domeCore.previewRadiusFromPower(activationPower);

        // Upgrades must strictly grow the dome: at an active radius of 8, a preview of 8 is
        // rejected and 9 proceeds. This check runs before consumption, so rejected offerings stay
        // on their trays.
        if (domeCore.isActive() && newRadius <= domeCore.getDomeRadius()) {
            player.m_213846_(Component.m_237113_(
                    "The active Dome rejects the offering. New radius "
                            + newRadius
                            + " is not stronger than current radius "
                            + domeCore.getDomeRadius()
                            + "."
            ));

            // A null player means no listener is excluded from the rejection sound.
            level.m_5594_(
                    null,
                    domeCorePos,
                    SoundEvents.f_11738_,
                    SoundSource.BLOCKS,
                    0.5F,
                    1.6F
            );

            return false;
        }

        int consumedPower = consumePoweredOfferings(level, context);

        // consumedPower only gates activation, and its sum is not what activate receives.
        if (consumedPower <= 0) {
            player.m_213846_(Component.m_237113_(
                    "The Dome ritual found no usable powered offering."
            ));
            return false;
        }

        // These are captured before activate so the message can show the radius before and after.
        boolean wasActive = domeCore.isActive();
        int oldRadius = domeCore.getDomeRadius();

        // Activation uses the context's total power, read before consumption, rather than the
        // power of the items just removed.
        domeCore.activate(activationPower);

        level.m_5594_(
                null,
                domeCorePos,
                SoundEvents.f_11736_,
                SoundSource.BLOCKS,
                1.0F,
                1.0F
        );

        if (wasActive) {
            player.m_213846_(Component.m_237113_(
                    "The Defense Dome expands. Radius: "
                            + oldRadius
                            + " -> "
                            + domeCore.getDomeRadius()
                            + " | Power: "
                            + domeCore.getRitualPower()
            ));
        } else {
            player.m_213846_(Component.m_237113_(
                    "The Defense Dome awakens. Radius: "
                            + domeCore.getDomeRadius()
                            + " | Power: "
                            + domeCore.getRitualPower()
            ));
        }

        return true;
    }

    private static BlockPos findNearestDomeCore(Level level, BlockPos origin, int radius) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        // Scans a box of plus or minus radius horizontally and from one below to two above the
        // origin, which with radius 3 is 7 × 4 × 7 = 196 positions.
        for (BlockPos checkPos : BlockPos.m_121940_(
                origin.m_7918_(-radius, -1, -radius),
                origin.m_7918_(radius, 2, radius)
        )) {
            if (!(level.m_8055_(checkPos).m_60734_() instanceof DefenseDomeCoreBlock)) {
                continue;
            }

            BlockEntity blockEntity = level.m_7702_(checkPos);

            if (!(blockEntity instanceof DefenseDomeCoreBlockEntity)) {
                continue;
            }

            double distance = checkPos.m_123331_(origin);

            // The strict comparison keeps the first core found among equally distant ones. m_7949_
            // copies the position because the iterated position object is reused.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = checkPos.m_7949_();
            }
        }

        return nearest;
    }

    private static int consumePoweredOfferings(Level level, RitualContext context) {
        int consumedPower = 0;

        for (BlockPos trayPos : context.getTrayPositions()) {
            BlockEntity blockEntity = level.m_7702_(trayPos);

            if (!(blockEntity instanceof OfferingTrayBlockEntity tray)) {
                continue;
            }

            ItemStack storedItem = tray.getStoredItem();

            if (storedItem.m_41619_()) {
                continue;
            }

            int itemPower = RitualPowerCalculator.getItemPower(storedItem);

            if (itemPower <= 0) {
                continue;
            }

            // A tray's item is removed only once its power is known to be positive, and trays
            // without a powered item keep theirs.
            tray.removeStoredItem();
            consumedPower += itemPower;
        }

        return consumedPower;
    }
}
