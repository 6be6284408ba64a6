/*
 * Defines the Mirror Exchange rite, which spends a magic mirror to swap an item for another.
 * SIGNATURE describes the required layout: three rings, the mirror on the north tray, any
 * non-empty item on the south tray, and soul fire east and west. tryStart matches that layout
 * first, and validateAndExecute then rechecks trays and braziers and runs the shared preflight.
 * Only after that does it replace the south item, take the mirror, set the cooldown and show
 * effects.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.MirrorExchangeEffectS2CPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;

public final class MirrorExchangeRitual implements Ritual {
    private static final String ID = "mirror_exchange";
    private static final int SCAN_RADIUS = 32;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Mirror Exchange")
            .bookEntry("Rite Book II")
            .priority(450)
            .shape("cyan", RitualShape.CIRCLE, 3)
            .shape("purple", RitualShape.CIRCLE, 5)
            .shape("cyan", RitualShape.CIRCLE, 7)
            .layoutShape(2)
            .offering(RitualLayoutPoint.NORTH, s -> s.m_150930_(ModBlocks.MAGIC_MIRROR.get().m_5456_()), "Magic Mirror north")
            .choiceOffering(RitualLayoutPoint.SOUTH, s -> !s.m_41619_(), "Traded item south")
            .soulFire(RitualLayoutPoint.EAST)
            .soulFire(RitualLayoutPoint.WEST)
            .build();

    @Override public String getName() { return "Mirror Exchange"; }
    @Override public Optional<RitualSignature> signature() { return Optional.of(SIGNATURE); }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // true is returned whenever the layout matches, even if validateAndExecute later rejects;
        // that way the player gets this rite's message rather than another rite's.
        Optional<Match> match = match(level, focus);
        if (match.isEmpty()) return false;
        validateAndExecute(level, focus, player, match.get());
        return true;
    }

    /**
     * Same layout test as tryStart, with no validation and no side effects.
     */
    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> new Match(result.context(), result.layoutShape()));
    }

    private static void validateAndExecute(ServerLevel level, BlockPos focus, Player player, Match match) {
        OfferingTrayBlockEntity mirrorTray = RitualSupport.trayAt(level, match.context(), match.layout(), RitualLayoutPoint.NORTH).orElse(null);
        OfferingTrayBlockEntity payloadTray = RitualSupport.trayAt(level, match.context(), match.layout(), RitualLayoutPoint.SOUTH).orElse(null);
        // The trays are read again here, so a missing tray or a wrong or empty item gives a
        // specific rejection message instead of a silent failure.
        if (mirrorTray == null || payloadTray == null
                || !mirrorTray.getStoredItem().m_150930_(ModBlocks.MAGIC_MIRROR.get().m_5456_())
                || payloadTray.getStoredItem().m_41619_()) {
            RitualSupport.reject(player, "Mirror Exchange needs a magic mirror north and the traded item south.");
            return;
        }
        if (!RitualSupport.hasSoulFireAt(level, match.context(), match.layout(), RitualLayoutPoint.EAST)
                || !RitualSupport.hasSoulFireAt(level, match.context(), match.layout(), RitualLayoutPoint.WEST)) {
            RitualSupport.reject(player, "Mirror Exchange needs soul-fire braziers east and west.");
            return;
        }
        // preflight may reject on its own terms; nothing has been changed yet, so returning here
        // leaves the trays intact.
        if (!RitualSupport.preflight(level, focus, player, ID, match.context())) return;

        // The reward is computed from this single-count value. setStoredItem then replaces the
        // whole south stack, so only one reward is given however many items were on the tray.
        ItemStack old = payloadTray.getStoredItem().m_41777_();
        old.m_41764_(1);
        ItemStack reward = equivalentTierItem(old, level.f_46441_);
        payloadTray.setStoredItem(reward);
        mirrorTray.removeStoredItem();
        IModeNetworking.sendToAllNear(level, focus, 128.0D, new MirrorExchangeEffectS2CPacket(focus));
        // The cooldown is set only after the swap succeeds, so rejected attempts do not start it.
        RitualSupport.setCooldown(level, focus, ID, match.context());
        level.m_8767_(ParticleTypes.f_123760_, focus.m_123341_() + 0.5, focus.m_123342_() + 1.0, focus.m_123343_() + 0.5, 60, 1.7, 0.9, 1.7, 0.05);
        RitualFeedback.succeeded(player, "The mirror trades equivalence for mystery.");
    }

    /**
     * Checks run in order and the first match wins; for example, an item in the tag checked first
     * never reaches the SwordItem test. The four items named in the last check trade for one of
     * two items picked by a random boolean. Any other item falls through to a stack sized by old's
     * m_41613_ value, with a minimum of one.
     */
    private static ItemStack equivalentTierItem(ItemStack old, RandomSource random) {
        if (old.m_204117_(ItemTags.f_13182_)) return new ItemStack(Items.f_41837_);
        if (old.m_41720_() instanceof SwordItem) return new ItemStack(Items.f_42383_);
        if (old.m_41720_() instanceof PickaxeItem) return new ItemStack(Items.f_42385_);
        if (old.m_150930_(Items.f_42415_)) return new ItemStack(Items.f_42616_);
        if (old.m_150930_(Items.f_42616_)) return new ItemStack(Items.f_42415_);
        if (!old.m_150930_(Items.f_42416_) && !old.m_150930_(Items.f_42417_) && !old.m_150930_(Items.f_151052_) && !old.m_150930_(Items.f_42418_)) {
            return new ItemStack(Items.f_151049_, Math.max(1, old.m_41613_()));
        }
        return new ItemStack(random.m_188499_() ? Items.f_42416_ : Items.f_42417_);
    }

    public record Match(RitualContext context, DetectedRitualShape layout) {}
}
