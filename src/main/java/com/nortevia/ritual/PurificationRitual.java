/*
 * Runs a purification rite at a yellow chalk cross. The signature finds the cross, and match()
 * resolves from it the north offering tray and the east, west and south brazier positions.
 * validateAndExecute then checks the coin offering and the lit braziers before handing over to
 * RitualSupport.preflight. Once all of these pass, it chooses a target, strips effects, clears
 * ExorcismFailureData, grants a new effect, consumes the coin, broadcasts a client effect and sets
 * the per-focus cooldown. The layout checks stop before anything is consumed.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.item.BloodboundCoinItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.PurificationEffectS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PurificationRitual implements Ritual {
    private static final String ID = "purification";

    private static final int SCAN_RADIUS = 32;
    private static final int CROSS_SIZE = 3;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Purification")
            .bookEntry("Rite Book II")
            .priority(310)
            .shape("yellow", RitualShape.CROSS, CROSS_SIZE)
            .layoutShape(0)
            .choiceOffering(
                    RitualLayoutPoint.NORTH,
                    stack -> stack.m_150930_(ModItems.WEIRD_COIN.get()) || stack.m_150930_(ModItems.BLOODBOUND_COIN.get()),
                    "Weird Coin or Bloodbound Coin north"
            )
            .normalFire(RitualLayoutPoint.EAST)
            .normalFire(RitualLayoutPoint.WEST)
            .normalFire(RitualLayoutPoint.SOUTH)
            .build();

    @Override
public String getName() {
        return "Purification";
    }

    @Override
public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    /**
     * Returns true as soon as the layout matches, even when validateAndExecute then rejects the
     * attempt, so true means the rite was attempted, not that it succeeded.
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

    /**
     * Only the signature decides whether a match exists. The tray and braziers are located here
     * but not checked, so hasPattern is true even with no coin or with unlit braziers. northTray
     * is null when the north position fails the m_46805_ check or holds no offering tray.
     */
    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        Optional<RitualMatchResult> signatureMatch = SIGNATURE.find(level, focus);
        if (signatureMatch.isEmpty()) return Optional.empty();
        RitualContext context = signatureMatch.get().context();
        DetectedRitualShape cross = signatureMatch.get().layoutShape();
        BlockPos northTrayPos = RitualLayoutValidator.getTargetPosition(context, cross, RitualLayoutPoint.NORTH);
        BlockPos eastBrazier = RitualLayoutValidator.getTargetPosition(context, cross, RitualLayoutPoint.EAST);
        BlockPos westBrazier = RitualLayoutValidator.getTargetPosition(context, cross, RitualLayoutPoint.WEST);
        BlockPos southBrazier = RitualLayoutValidator.getTargetPosition(context, cross, RitualLayoutPoint.SOUTH);

        return Optional.of(new Match(
                focus, context, cross, northTrayPos, eastBrazier, westBrazier, southBrazier,
                trayAt(level, northTrayPos).orElse(null)
        ));
    }

    /**
     * Checks run in a fixed order: coin first, then the east, west and south fires, then
     * preflight. The first failure sends its own red message and returns.
     */
    private static void validateAndExecute(ServerLevel level, Player player, Match match) {
        if (match.northTray() == null
                || (!match.northTray().getStoredItem().m_150930_(ModItems.WEIRD_COIN.get())
                && !match.northTray().getStoredItem().m_150930_(ModItems.BLOODBOUND_COIN.get()))) {
            reject(player, "Purification needs a weird coin or bloodbound coin north of the cross.");
            return;
        }
        if (!hasNormalFireAt(level, match.eastBrazier())) {
            reject(player, "Purification needs a lit brazier east of the cross.");
            return;
        }
        if (!hasNormalFireAt(level, match.westBrazier())) {
            reject(player, "Purification needs a lit brazier west of the cross.");
            return;
        }
        if (!hasNormalFireAt(level, match.southBrazier())) {
            reject(player, "Purification needs a lit brazier south of the cross.");
            return;
        }
        if (!preflight(level, match.focus(), player, ID, match.context())) {
            return;
        }

        // A bloodbound coin redirects the purification to its bound player when that player is online.
        LivingEntity target = player;
        // Only an online bound player takes over as target. An unbound coin or an offline holder
        // leaves the invoking player as target, and the coin is consumed either way.
        if (match.northTray().getStoredItem().m_150930_(ModItems.BLOODBOUND_COIN.get())) {
            java.util.UUID id = BloodboundCoinItem.getBoundPlayerId(match.northTray().getStoredItem()).orElse(null);
            ServerPlayer bound = id == null ? null : level.m_7654_().m_6846_().m_11259_(id);
            if (bound != null) {
                target = bound;
            }
        }

        // The effects are copied first so that removing them does not change the collection being
        // iterated. Each effect whose type fails the m_19486_ check is removed, and the rest stay.
        List<MobEffectInstance> active = new ArrayList<>(target.m_21220_());
        for (MobEffectInstance effect : active) {
            if (!effect.m_19544_().m_19486_()) {
                target.m_21195_(effect.m_19544_());
            }
        }
        // Whether an exorcism failure was cleared is kept so that the extra message below is sent
        // only in that case.
        boolean cleansedExorcismFailure = ExorcismFailureData.clear(target);
        // Applied after the removal pass, so the removal pass does not strip this new effect; it
        // lasts 100 ticks at amplifier 1.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1,
                false, true, true));
        match.northTray().removeStoredItem();
        net.minecraft.world.phys.Vec3 purificationPos = target.m_20182_().m_82520_(0.0, 1.0, 0.0);
        // A bound player may be in a different level from the ritual. The packet and particles
        // therefore follow the target's own level, while the cooldown stays on the ritual's level
        // and focus.
        ServerLevel purificationLevel = target instanceof ServerPlayer targetPlayer
                ? targetPlayer.m_284548_()
                : level;
        IModeNetworking.sendToAllNear(
                purificationLevel,
                target.m_20183_(),
                96.0,
                new PurificationEffectS2CPacket(purificationPos)
        );
        RitualCooldownManager.setCooldown(level, ID, match.focus(), RitualBalance.cooldownTicks(ID));

        purificationLevel.m_8767_(
                ParticleTypes.f_123810_,
                purificationPos.f_82479_, purificationPos.f_82480_, purificationPos.f_82481_,
                50, 1.2, 1.0, 1.2, 0.04
        );
        // Feedback goes to the invoking player even when the coin redirected the effect to someone
        // else.
        if (cleansedExorcismFailure) {
            RitualFeedback.action(player, "The haunting is cleansed.", net.minecraft.ChatFormatting.AQUA);
        }
        RitualFeedback.succeeded(player, "The body is purified.");
    }

    /**
     * Checks m_46805_ before reading the block entity, and returns empty for any other kind of
     * block entity.
     */
    private static Optional<OfferingTrayBlockEntity> trayAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return Optional.empty();
        return level.m_7702_(pos) instanceof OfferingTrayBlockEntity tray ? Optional.of(tray) : Optional.empty();
    }

    /**
     * A brazier counts only if its block entity is a RitualBrazierBlockEntity that reports
     * isBurning; any other block fails.
     */
    private static boolean hasNormalFireAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return false;
        return level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier && brazier.isBurning();
    }

    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, net.minecraft.ChatFormatting.RED);
    }

    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    public record Match(
            BlockPos focus,
            RitualContext context,
            DetectedRitualShape cross,
            BlockPos northTrayPos,
            BlockPos eastBrazier,
            BlockPos westBrazier,
            BlockPos southBrazier,
            OfferingTrayBlockEntity northTray
    ) {
    }
}
