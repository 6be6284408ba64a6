/*
 * Ritual that checks a layout of three circles around the focus, with blood to the north, blood or
 * a bound familiar charm to the south, coins east and west, and fire on the four diagonals. It
 * then resolves two living entities and hands them to SoulLinkEvents.establish. tryStart validates
 * in order: trays, first target, second target, distinctness, existing links, then preflight. Only
 * once all of these pass does it consume offerings, link the pair, set the cooldown and play
 * effects. It returns false only when the signature is not found; every later rejection tells the
 * player and still returns true.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.item.BloodIdentityData;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class SoulLinkRitual implements Ritual {
    public static final String ID = "soul_link";
    /**
     * Radius handed to the signature builder for the layout search.
     */
    private static final int SCAN_RADIUS = 32;

    /**
     * The south point uses choiceOffering with isBloodOrBoundCharm, so either item type matches;
     * the north point accepts blood only.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(
            ID, SCAN_RADIUS)
            .debugName("Soul Link")
            .bookEntry("Rite Book II")
            .priority(465)
            .shape("black", RitualShape.CIRCLE, 3)
            .shape("red", RitualShape.CIRCLE, 5)
            .shape("red", RitualShape.CIRCLE, 7)
            .layoutShape(2)
            .choiceOffering(RitualLayoutPoint.NORTH, SoulLinkRitual::isBlood, "Entity 1 blood north")
            .choiceOffering(RitualLayoutPoint.SOUTH, SoulLinkRitual::isBloodOrBoundCharm,
                    "Entity 2 blood or bound familiar charm south")
            .offering(RitualLayoutPoint.EAST, stack -> stack.m_150930_(ModItems.WEIRD_COIN.get()), "Weird Coin east")
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(ModItems.WEIRD_COIN.get()), "Weird Coin west")
            .anyFire(RitualLayoutPoint.NORTH_WEST)
            .anyFire(RitualLayoutPoint.NORTH_EAST)
            .anyFire(RitualLayoutPoint.SOUTH_WEST)
            .anyFire(RitualLayoutPoint.SOUTH_EAST)
            .build();

    @Override
    public String getName() {
        return "Soul Link";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(final ServerLevel level, final BlockPos focus, final Player player) {
        final Optional<RitualMatchResult> matchResult = SIGNATURE.find(level, focus);
        if (matchResult.isEmpty()) {
            return false;
        }
        final RitualMatchResult match = matchResult.get();
        final OfferingTrayBlockEntity north =
                match.tray(level, RitualLayoutPoint.NORTH).orElse(null);
        final OfferingTrayBlockEntity south =
                match.tray(level, RitualLayoutPoint.SOUTH).orElse(null);
        final OfferingTrayBlockEntity east =
                match.tray(level, RitualLayoutPoint.EAST).orElse(null);
        final OfferingTrayBlockEntity west =
                match.tray(level, RitualLayoutPoint.WEST).orElse(null);
        // A match can still lack a tray entity at one of the four points, so all four are checked
        // before anything is read from them.
        if (north == null || south == null || east == null || west == null) {
            RitualSupport.reject(player, "Soul Link requires all four offering trays.");
            return true;
        }

        final LivingEntity first = resolveBloodTarget(level.m_7654_(), north.getStoredItem()).orElse(null);
        if (first == null) {
            RitualSupport.reject(player, "Entity 1's blood does not resolve to a living, loaded entity.");
            return true;
        }
        // The south item decides both how the second entity is found and whether the south tray is
        // consumed.
        final boolean southUsesFamiliarCharm = FamiliarData.isBoundCharm(south.getStoredItem());
        final LivingEntity second;
        if (southUsesFamiliarCharm) {
            // A charm stands in for blood only when the first entity is a ServerPlayer that owns
            // the charm, and its familiar must be found through findSummonedEntity and pass
            // m_6084_.
            if (!(first instanceof ServerPlayer firstPlayer)) {
                RitualSupport.reject(player, "A Familiar Charm may replace Entity 2's blood only when "
                        + "Entity 1 is that familiar's player owner.");
                return true;
            }
            final ItemStack charm = south.getStoredItem();
            if (!FamiliarData.isOwnedBy(charm, firstPlayer)) {
                RitualSupport.reject(player, "The Familiar Charm must belong to Entity 1.");
                return true;
            }
            second = FamiliarData.findSummonedEntity(level.m_7654_(), charm)
                    .filter(LivingEntity::m_6084_)
                    .orElse(null);
            if (second == null) {
                RitualSupport.reject(player, "The familiar bound to that charm must be summoned and alive.");
                return true;
            }
        } else {
            second = resolveBloodTarget(level.m_7654_(), south.getStoredItem()).orElse(null);
            if (second == null) {
                RitualSupport.reject(player, "Entity 2's blood does not resolve to a living, loaded entity.");
                return true;
            }
        }
        // Identity and UUID equality are both checked; for example, two blood items that name the
        // same owner resolve to the same entity and are rejected.
        if (first == second || first.m_20148_().equals(second.m_20148_())) {
            RitualSupport.reject(player, "Soul Link requires two different entities.");
            return true;
        }
        // Either side already linked blocks the ritual, so each entity takes part in at most one
        // link.
        if (SoulLinkEvents.isLinked(first) || SoulLinkEvents.isLinked(second)) {
            RitualSupport.reject(player, "One of these entities is already bound by a Soul Link.");
            return true;
        }

        // Preflight runs before any consumption, so a failed preflight leaves every offering on
        // its tray.
        if (!RitualSupport.preflight(level, focus, player, ID, match.context())) {
            return true;
        }
        match.consumeTray(level, RitualLayoutPoint.NORTH);
        // A familiar charm is kept; only blood on the south tray is consumed.
        if (!southUsesFamiliarCharm) {
            match.consumeTray(level, RitualLayoutPoint.SOUTH);
        }
        match.consumeTray(level, RitualLayoutPoint.EAST);
        match.consumeTray(level, RitualLayoutPoint.WEST);
        // The link is made only after offerings are consumed; the cooldown is set after that, and
        // effects play at both entities and at the focus.
        SoulLinkEvents.establish(first, second);
        RitualSupport.setCooldown(level, focus, ID, match.context());
        level.m_8767_(ParticleTypes.f_123745_,
                first.m_20185_(), first.m_20186_() + first.m_20206_() * 0.5D, first.m_20189_(),
                28, 0.45D, 0.70D, 0.45D, 0.04D);
        level.m_8767_(ParticleTypes.f_123745_,
                second.m_20185_(), second.m_20186_() + second.m_20206_() * 0.5D, second.m_20189_(),
                28, 0.45D, 0.70D, 0.45D, 0.04D);
        level.m_5594_(null, focus, SoundEvents.f_12404_, SoundSource.BLOCKS, 1.0F, 0.8F);
        RitualFeedback.action(player, first.m_5446_().getString() + " and "
                        + second.m_5446_().getString() + " now share one life.",
                ChatFormatting.DARK_PURPLE);
        return true;
    }

    /**
     * Either blood item counts only if BloodIdentityData records an owner for it.
     */
    private static boolean isBlood(final ItemStack stack) {
        return (stack.m_150930_(ModItems.PLAYER_BLOOD.get()) || stack.m_150930_(ModItems.CURSED_BLOOD.get()))
                && BloodIdentityData.hasOwner(stack);
    }

    private static boolean isBloodOrBoundCharm(final ItemStack stack) {
        return isBlood(stack) || FamiliarData.isBoundCharm(stack);
    }

    /**
     * The server's player lookup is tried first, then each level from m_129785_ by UUID; the first
     * match passing m_6084_ is returned, and empty means no such loaded entity was found.
     */
    private static Optional<LivingEntity> resolveBloodTarget(final MinecraftServer server,
                                                             final ItemStack blood) {
        if (!isBlood(blood)) {
            return Optional.empty();
        }
        final UUID ownerId = BloodIdentityData.getOwnerId(blood).orElse(null);
        if (ownerId == null) {
            return Optional.empty();
        }
        final ServerPlayer player = server.m_6846_().m_11259_(ownerId);
        if (player != null && player.m_6084_()) {
            return Optional.of(player);
        }
        for (final ServerLevel level : server.m_129785_()) {
            final Entity entity = level.m_8791_(ownerId);
            if (entity instanceof LivingEntity living && living.m_6084_()) {
                return Optional.of(living);
            }
        }
        return Optional.empty();
    }
}
