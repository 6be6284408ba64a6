/*
 * Sends short coloured ritual messages to a player through one action method, which hands delivery
 * to RitualInvocationSystem.deferFeedback when that call accepts it. Every helper except started
 * and succeeded calls markRejected first, so sending one of those messages also flags the current
 * attempt as rejected.
 */
package com.nortevia.ritual;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class RitualFeedback {
    private RitualFeedback() {
    }

    /**
     * A null player gets nothing; if deferFeedback returns false, the message is delivered
     * immediately instead.
     */
    public static void action(@Nullable Player player, Component message) {
        if (player != null) {
            Runnable delivery = () -> player.m_5661_(message, true);
            if (!RitualInvocationSystem.deferFeedback(delivery)) {
                delivery.run();
            }
        }
    }

    public static void action(@Nullable Player player, String message, ChatFormatting color) {
        action(player, Component.m_237113_(message).m_130940_(color));
    }

    public static void unresponsive(@Nullable Player player) {
        RitualInvocationSystem.markRejected();
        action(player, "The rite remains silent.", ChatFormatting.DARK_GRAY);
    }

    public static void rejected(@Nullable Player player) {
        RitualInvocationSystem.markRejected();
        action(player, "The rite rejects the offering.", ChatFormatting.RED);
    }

    public static void componentMismatch(@Nullable Player player) {
        RitualInvocationSystem.markRejected();
        action(player, "The form answers, but a ritual component is missing or misplaced.", ChatFormatting.RED);
    }

    public static void started(@Nullable Player player, String ritualName) {
        action(player, ritualName + " begins to resonate.", ChatFormatting.LIGHT_PURPLE);
    }

    public static void collapsed(@Nullable Player player) {
        RitualInvocationSystem.markRejected();
        action(player, "The ritual collapses.", ChatFormatting.RED);
    }

    public static void succeeded(@Nullable Player player, String message) {
        action(player, message, ChatFormatting.AQUA);
    }

    /**
     * A negative remaining time is clamped, so -3 shows as 0s.
     */
    public static void cooldown(@Nullable Player player, int remainingSeconds) {
        RitualInvocationSystem.markRejected();
        action(player, "The Rite Anchor is dormant for " + Math.max(0, remainingSeconds) + "s.", ChatFormatting.YELLOW);
    }
}
