/*
 * Runs the teleport ritual family, from recognising the chalk pattern around a focus block through
 * a timed channel to one of five outcomes: coordinate travel, land transport, summoning a player,
 * resurrecting one, or travelling to one. tryStart scans the area, validates and reserves
 * offerings, braziers and a coordinate stone, claims the components in ActiveRitualRegistry, and
 * records the rite in ACTIVE_RITUALS. Repeated calls to tick re-check each recorded rite, consume
 * the reserved offerings once the consume time is reached, and finish it at the completion time.
 * Every path that drops an entry from ACTIVE_RITUALS also completes or fails its key in
 * ActiveRitualRegistry, so the map and the registry stay in step.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.item.CoordinateStoneItem;
import com.nortevia.item.CoordinateStoneMode;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.TeleportRitualStartPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;
import com.nortevia.ritual.target.CoordinateRitualTarget;
import com.nortevia.ritual.target.CuboidRitualTarget;
import com.nortevia.ritual.target.PlayerRitualTarget;
import com.nortevia.ritual.target.RitualTarget;
import com.nortevia.ritual.target.RitualTargetResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class TeleportRitual {
    /**
     * Half-width of every scan around the focus. The tray and brazier scans also span two blocks
     * above and below, giving a 49 by 5 by 49 box of 12005 positions.
     */
    private static final int SCAN_RADIUS = 24;
    /**
     * Offsets added to the start game time. Offerings are taken 80 ticks after the start and the
     * rite resolves at 160. The consume check runs before the completion check in tick, so
     * consumption still comes first even when both times have passed.
     */
    private static final int OFFERING_CONSUME_TICK = 80;
    private static final int COMPLETE_TICK = 160;
    /**
     * Squared before use (3.5 * 3.5 = 12.25) and compared with the activator's squared distance to
     * the centre of the focus block.
     */
    private static final double MAX_PLAYER_DISTANCE_FROM_FOCUS = 3.5D;

    /**
     * Signature used by the shared matching system, and by tryStart for the instability check. Its
     * custom matcher does not use a fixed layout; it defers to TeleportRitualPattern.
     */
    public static final RitualSignature SIGNATURE =
            RitualSignature.builder("teleport", SCAN_RADIUS)
                    .debugName("Teleport Ritual Family")
                    .bookEntry("Rite Book II / III")
                    .priority(430)
                    .customMatcher((level, focus) -> {
                        // A fresh scan on every match attempt, so the answer reflects the blocks
                        // as they are when find is called.
                        RitualContext context = RitualScanner.scan(level, focus, SCAN_RADIUS);
                        return TeleportRitualPattern.identify(context).isPresent();
                    })
                    .build();

    /**
     * Rites currently channelling, keyed by createRitualKey, so there is at most one per dimension
     * and focus. tick and failForChunkUnload remove entries through the entry-set iterator while
     * walking it.
     */
    private static final Map<String, ActiveTeleportRitual> ACTIVE_RITUALS = new HashMap<>();

    /**
     * Large purple dust used for the departure cloud, the arrival wave and the focus burst.
     */
    private static final DustParticleOptions VOID_PURPLE =
            new DustParticleOptions(new Vector3f(0.45F, 0.05F, 0.85F), 2.5F);

    /**
     * Smaller violet dust, used only by the arrival wave.
     */
    private static final DustParticleOptions VOID_VIOLET =
            new DustParticleOptions(new Vector3f(0.80F, 0.30F, 1.00F), 1.5F);

    /**
     * Static-only holder; no instances are created.
     */
    private TeleportRitual() {
    }

    /**
     * Reports only whether some teleport pattern is identified around the focus. Offerings,
     * braziers, access and cooldown are not checked, so true does not mean tryStart would start a
     * rite.
     */
    public static boolean hasRecognizablePattern(ServerLevel level, BlockPos focusPos) {
        RitualContext context = RitualScanner.scan(level, focusPos, SCAN_RADIUS);
        return TeleportRitualPattern.identify(context).isPresent();
    }

    /**
     * Returns false only for a non-server player, an already active rite at this focus, or no
     * identified pattern. Once a pattern is found it returns true even when validation, access,
     * cooldown, instability or the component claim stops the rite; those paths send their own
     * feedback.
     */
    public static boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        // The key is built first so a second activation of a running rite is turned away before
        // any scanning.
        String ritualKey = createRitualKey(level, focusPos);

        if (ACTIVE_RITUALS.containsKey(ritualKey)) {
            RitualFeedback.action(player, Component.m_237113_("The rite is already awake."));
            return false;
        }

        // This scan's context is reused by validateStart, so the pattern is matched against the
        // same snapshot the type was identified from.
        RitualContext context = RitualScanner.scan(level, focusPos, SCAN_RADIUS);
        Optional<TeleportRitualPattern.Match> firstMatch = TeleportRitualPattern.identify(context);

        if (firstMatch.isEmpty()) {
            return false;
        }

        TeleportRitualPattern.Match patternMatch = firstMatch.get();
        // An empty result means validateStart has already reported the failure through fail, so
        // nothing more is sent here.
        Optional<TeleportAttempt> attemptOptional = validateStart(level, focusPos, serverPlayer, context, patternMatch);

        if (attemptOptional.isEmpty()) {
            return true;
        }

        TeleportAttempt attempt = attemptOptional.get();

        // Returning true without starting still marks the interaction as handled by a recognised
        // pattern.
        if (!RitualZoneRequirement.checkRitualAccess(serverPlayer, attempt.type().ritualId(), true)) {
            return true;
        }

        // Cooldowns are tracked per ritual id and focus position, so the same focus can run
        // another ritual id while this one cools down.
        if (RitualCooldownManager.isOnCooldown(level, attempt.type().ritualId(), focusPos)) {
            RitualFeedback.cooldown(
                    player,
                    RitualCooldownManager.getRemainingSeconds(level, attempt.type().ritualId(), focusPos)
            );
            return true;
        }

        // A second scan through the signature. If it finds nothing, the instability check below is
        // skipped and the rite proceeds.
        RitualMatchResult matchResult = SIGNATURE.find(level, focusPos).orElse(null);

        // Within this method the mana figure and power tier are used only to build the instability
        // profile.
        int requiredMana = RitualManaCosts.requiredMana(attempt.type().ritualId());

        RitualInstabilityProfile instabilityProfile = RitualInstabilityProfile.builder()
                .requiredMana(requiredMana)
                .powerTier(RitualManaCosts.powerTier(attempt.type().ritualId()))
                .build();

        if (matchResult != null) {
            // The callback lets the instability check take the reserved offerings, through the
            // same all-or-nothing consumption used when the rite runs. A false result ends the
            // attempt before anything is claimed.
            boolean canContinue = RitualSupport.checkInstability(
                    level,
                    focusPos,
                    player,
                    attempt.type().ritualId(),
                    matchResult,
                    instabilityProfile,
                    () -> consumeFailedAttemptOfferings(level, focusPos, attempt.consumptions())
            );

            if (!canContinue) {
                return true;
            }
        }

        // This runs before the claim below, so it has already happened even if the claim is
        // refused.
        RitualInvocationSystem.pauseUntilAfterGreen(attempt.type().ritualId());

        // The claim covers only what this rite uses: the focus, the glyphs of the matched circles,
        // the stone tray, the trays being drawn from and the selected braziers. Other trays and
        // braziers in range remain free for other rites.
        Set<BlockPos> claimedComponents = collectClaimedComponents(
                focusPos,
                patternMatch,
                attempt.stoneTrayPos(),
                attempt.consumptions(),
                attempt.requiredBraziers()
        );

        // A refused claim still costs the reserved offerings and starts the full cooldown, as if
        // the rite had been attempted.
        if (!ActiveRitualRegistry.tryClaim(ritualKey, level.m_46472_(), focusPos, claimedComponents)) {
            consumeFailedAttemptOfferings(level, focusPos, attempt.consumptions());
            RitualCooldownManager.setCooldown(level, attempt.type().ritualId(), focusPos, RitualBalance.cooldownTicks(attempt.type().ritualId()));
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, Component.m_237113_("A ritual component is already bound to another active rite."));
            return true;
        }

        // Both scheduled times are absolute game times of this level, compared later against the
        // same level's clock in tick.
        long now = level.m_46467_();

        // Stores everything tick needs to re-validate without rescanning for offerings: the
        // expected pattern sizes, the stone copy and tray, the offering snapshots, the
        // reservations, the braziers whose fire must persist, and the positions land transport
        // must not move.
        ACTIVE_RITUALS.put(ritualKey, new ActiveTeleportRitual(
                level.m_46472_(),
                focusPos.m_7949_(),
                serverPlayer.m_20148_(),
                attempt.type(),
                attempt.patternSizes(),
                attempt.target(),
                attempt.stoneSnapshot().m_41777_(),
                attempt.stoneTrayPos(),
                attempt.offeringSnapshots(),
                List.copyOf(attempt.consumptions()),
                List.copyOf(attempt.requiredBraziers()),
                Set.copyOf(attempt.protectedRitualPositions()),
                now + OFFERING_CONSUME_TICK,
                now + COMPLETE_TICK
        ));

        RitualFeedback.started(player, "The passage");

        level.m_5594_(
                null,
                focusPos,
                SoundEvents.f_12376_,
                SoundSource.BLOCKS,
                1.0F,
                0.85F
        );

        // Nearby clients receive the focus and the outer circle size for the start effect; nothing
        // else about the rite is sent.
        IModeNetworking.sendToAllNear(
                level,
                focusPos,
                new TeleportRitualStartPacket(focusPos, patternMatch.outerCircle().getSize())
        );

        return true;
    }

    /**
     * For each active rite, checks run in a fixed order, and the first failure ends it: dimension
     * loaded, activator online, claimed chunks loaded, activator still in the dimension and near
     * the focus, offerings unchanged, pattern intact (every 10 ticks), fire and stone intact
     * (every 20 ticks). After that it consumes offerings when due and completes when due.
     */
    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<String, ActiveTeleportRitual>> iterator = ACTIVE_RITUALS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, ActiveTeleportRitual> entry = iterator.next();
            String ritualKey = entry.getKey();
            ActiveTeleportRitual active = entry.getValue();

            // If the dimension is no longer available, the claim is released and the entry dropped
            // without any failure feedback.
            ServerLevel ritualLevel = server.m_129880_(active.dimension);

            if (ritualLevel == null) {
                ActiveRitualRegistry.complete(ritualKey);
                iterator.remove();
                continue;
            }

            // An activator who is offline or fails the m_213877_ check collapses the channel; fail
            // receives a null player in that case.
            ServerPlayer activator = server.m_6846_().m_11259_(active.activatorId);

            if (activator == null || activator.m_213877_()) {
                failAndRemove(iterator, ritualKey, ritualLevel, active, null, RitualFailureType.CHANNEL_COLLAPSE);
                continue;
            }

            // Checked before any block entity is read, so the checks below never read positions in
            // chunks that are not loaded.
            if (!ActiveRitualRegistry.allClaimedChunksLoaded(ritualKey, ritualLevel)) {
                failAndRemove(iterator, ritualKey, ritualLevel, active, activator, RitualFailureType.MISSING_COMPONENT);
                continue;
            }

            long now = ritualLevel.m_46467_();

            // The activator must stay in the ritual's dimension and within 3.5 blocks of the focus
            // centre for the whole channel, not only at the start.
            if (!activator.m_284548_().m_46472_().equals(active.dimension)
                    || !isPlayerStillAtFocus(activator, active.focusPos)) {
                failAndRemove(iterator, ritualKey, ritualLevel, active, activator, RitualFailureType.CHANNEL_COLLAPSE);
                continue;
            }

            // Runs every tick. Before consumption every snapshotted tray must match exactly;
            // afterwards only the stone tray must.
            if (!offeringsRemainValid(ritualLevel, active)) {
                failAndRemove(iterator, ritualKey, ritualLevel, active, activator, RitualFailureType.OFFERING_REMOVED);
                continue;
            }

            // The modulo is taken on absolute game time, not on time since the start. A rite
            // started at 1003 is first rescanned at 1010, then at 1020, and so on.
            if (now % 10L == 0L && !patternStillIntact(ritualLevel, active)) {
                failAndRemove(iterator, ritualKey, ritualLevel, active, activator, RitualFailureType.SHAPE_BROKEN);
                continue;
            }

            // Every 20 game ticks by the same absolute rule. A missing stone or a changed brazier
            // is reported as a removed offering.
            if (now % 20L == 0L && !requiredPersistentComponentsRemain(ritualLevel, active)) {
                failAndRemove(iterator, ritualKey, ritualLevel, active, activator, RitualFailureType.OFFERING_REMOVED);
                continue;
            }

            // offeringsConsumed makes this run once. consumeReserved verifies every tray before
            // shrinking any, so a failure here has taken nothing.
            if (!active.offeringsConsumed && now >= active.consumeGameTime) {
                if (!consumeReserved(ritualLevel, active.consumptions)) {
                    failAndRemove(iterator, ritualKey, ritualLevel, active, activator, RitualFailureType.OFFERING_REMOVED);
                    continue;
                }

                // Set before the effects so later ticks switch the non-stone trays to an
                // existence-only check, since their stacks have just shrunk.
                active.offeringsConsumed = true;

                RitualOfferingConsumer.playOfferingPop(ritualLevel, active.focusPos);

                RitualOfferingConsumer.spawnOfferingConsumedParticles(ritualLevel, active.focusPos);
            }

            // Rites still channelling stop here each tick and stay in the map.
            if (now < active.completeGameTime) {
                continue;
            }

            // Any false result from the outcome is reported as a channel collapse. By this point
            // the offerings have already been consumed, since the consume time comes earlier.
            boolean completed = complete(server, ritualLevel, active, activator);

            if (!completed) {
                failAndRemove(iterator, ritualKey, ritualLevel, active, activator, RitualFailureType.CHANNEL_COLLAPSE);
                continue;
            }

            // Outside a refused claim, this success path is the only place a cooldown is set;
            // failures during the channel leave the focus off cooldown.
            int cooldownTicks = RitualBalance.cooldownTicks(active.type.ritualId());
            RitualCooldownManager.setCooldown(ritualLevel, active.type.ritualId(), active.focusPos, cooldownTicks);

            RitualFeedback.succeeded(activator, "The passage closes.");

            ActiveRitualRegistry.complete(ritualKey);
            iterator.remove();
        }
    }

    /**
     * Works out the concrete rite type and checks requirements in this order: pattern, coordinate
     * stone mode, target, stabilised pearls, the type's extra item and fire, brazier selection,
     * and for land whether the ritual would move itself. Items are only recorded as Consumption
     * entries here; no tray is changed. Each failure is reported through fail before the empty
     * result.
     */
    private static Optional<TeleportAttempt> validateStart(
            ServerLevel ritualLevel,
            BlockPos focusPos,
            ServerPlayer activator,
            RitualContext context,
            TeleportRitualPattern.Match initialPattern
    ) {
        // Both lists hold what the scan saw at this moment. Later steps pick from them in scan
        // order.
        List<OfferingSlot> trays = scanTrays(ritualLevel, focusPos);
        List<BrazierSlot> braziers = scanBraziers(ritualLevel, focusPos);

        TeleportRitualType selectedType = initialPattern.type();

        // The summon pattern is shared with the travel-to-player rite; offerings and fire decide which one runs.
        if (selectedType == TeleportRitualType.SUMMON_PLAYER) {
            // Each flag needs at least one item summed over all trays plus at least one burning
            // brazier of the matching fire, for example one MOB_SOUL tray and one soul brazier.
            boolean resurrection =
                    countItem(trays, ModItems.MOB_SOUL.get()) >= 1
                            && countBraziers(braziers, FireRequirement.SOUL) >= 1;

            boolean summon =
                    countItem(trays, Items.f_42417_) >= 1
                            && countBraziers(braziers, FireRequirement.NORMAL) >= 1;

            // Having both sets of offerings is ambiguous and fails rather than choosing one.
            if (resurrection && summon) {
                fail(ritualLevel, focusPos, activator, TeleportRitualType.SUMMON_PLAYER, RitualFailureType.MISSING_COMPONENT, RitualFailureSeverity.MEDIUM);
                return Optional.empty();
            }

            // Only the f_42417_-and-normal-fire set switches to TO_PLAYER. With only the soul set
            // the type stays SUMMON_PLAYER, and with neither the attempt fails.
            if (summon) {
                selectedType = TeleportRitualType.TO_PLAYER;
            } else if (!resurrection) {
                fail(ritualLevel, focusPos, activator, TeleportRitualType.SUMMON_PLAYER, RitualFailureType.MISSING_COMPONENT, RitualFailureSeverity.MEDIUM);
                return Optional.empty();
            }
        }

        // The pattern is matched again for the chosen type. A shape that identified as the shared
        // summon pattern can still be the wrong chalk for TO_PLAYER.
        Optional<TeleportRitualPattern.Match> correctPattern =
                TeleportRitualPattern.match(context, selectedType);

        if (correctPattern.isEmpty()) {
            fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.WRONG_CHALK, severityFor(selectedType));
            return Optional.empty();
        }

        TeleportRitualPattern.Match patternMatch = correctPattern.get();

        // Each rite reads one stone mode: purple for coordinates, cyan for land, red for all three
        // player rites.
        CoordinateStoneMode requiredMode = switch (selectedType) {
            case COORDINATE -> CoordinateStoneMode.PURPLE;
            case LAND -> CoordinateStoneMode.CYAN;
            case SUMMON_PLAYER, RESURRECT_PLAYER, TO_PLAYER -> CoordinateStoneMode.RED;
        };

        // The first tray in scan order holding a coordinate stone in the required mode; stones in
        // other modes or on later trays are ignored.
        Optional<OfferingSlot> stone = trays.stream()
                .filter(slot -> slot.stack().m_41720_() instanceof CoordinateStoneItem)
                .filter(slot -> CoordinateStoneItem.getMode(slot.stack()) == requiredMode)
                .findFirst();

        if (stone.isEmpty()) {
            fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.MISSING_OFFERING, severityFor(selectedType));
            return Optional.empty();
        }

        // The stone must yield a target of the class the rite expects, and that target must pass
        // targetUsableAtStart; any miss counts as a missing offering.
        Optional<RitualTarget> targetOptional =
                RitualTargetResolver.fromTeleportStone(stone.get().stack(), stone.get().pos());

        if (targetOptional.isEmpty()
                || !targetMatchesType(targetOptional.get(), selectedType)
                || !targetUsableAtStart(ritualLevel, targetOptional.get(), selectedType)) {
            fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.MISSING_OFFERING, severityFor(selectedType));
            return Optional.empty();
        }

        List<Consumption> consumptions = new ArrayList<>();

        // Land reserves two stabilised pearls and every other rite one, possibly split across
        // several trays.
        boolean pearlsReserved = reserve(
                trays,
                ModItems.STABILIZED_ENDER_PEARL.get(),
                selectedType == TeleportRitualType.LAND ? 2 : 1,
                consumptions
        );

        if (!pearlsReserved) {
            fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.MISSING_OFFERING, severityFor(selectedType));
            return Optional.empty();
        }

        // Brazier counts here are totals over every burning brazier found. COORDINATE needs two
        // normal, LAND needs one f_42415_ plus any four, the summon rites need one MOB_SOUL plus
        // one soul, and TO_PLAYER needs one f_42417_ plus one normal.
        switch (selectedType) {
            case COORDINATE -> {
                if (countBraziers(braziers, FireRequirement.NORMAL) < 2) {
                    fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.WRONG_FIRE_MODE, severityFor(selectedType));
                    return Optional.empty();
                }
            }
            case LAND -> {
                boolean enderEyeReserved = reserve(trays, Items.f_42415_, 1, consumptions);

                if (!enderEyeReserved || countBraziers(braziers, FireRequirement.ANY) < 4) {
                    fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.MISSING_COMPONENT, severityFor(selectedType));
                    return Optional.empty();
                }
            }
            case SUMMON_PLAYER, RESURRECT_PLAYER -> {
                boolean resurrectionReserved = reserve(trays, ModItems.MOB_SOUL.get(), 1, consumptions);

                if (!resurrectionReserved || countBraziers(braziers, FireRequirement.SOUL) < 1) {
                    fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.MISSING_COMPONENT, severityFor(selectedType));
                    return Optional.empty();
                }
            }
            case TO_PLAYER -> {
                boolean enderPearlReserved = reserve(trays, Items.f_42417_, 1, consumptions);

                if (!enderPearlReserved || countBraziers(braziers, FireRequirement.NORMAL) < 1) {
                    fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.MISSING_COMPONENT, severityFor(selectedType));
                    return Optional.empty();
                }
            }
        }

        // Picks the exact braziers whose fire is watched during the channel. The size check
        // rejects a selection shorter than requiredBrazierCount.
        List<BrazierSlot> requiredBraziers = selectRequiredBraziers(braziers, selectedType);

        if (requiredBraziers.size() != requiredBrazierCount(selectedType)) {
            fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.MISSING_COMPONENT, severityFor(selectedType));
            return Optional.empty();
        }

        // Wider than the claimed set. It also takes every glyph in the scan context and every
        // scanned tray and brazier, whether used or not, so land transport leaves all of them in
        // place.
        Set<BlockPos> protected_ = collectProtectedPositions(
                focusPos,
                context,
                patternMatch,
                trays,
                braziers
        );

        // For land only, if transporting the marked cuboid would carry the active ritual along,
        // the attempt fails with MAJOR severity rather than the type's usual MEDIUM.
        if (selectedType == TeleportRitualType.LAND
                && targetOptional.get() instanceof CuboidRitualTarget cuboidTarget
                && StructureTransporter.wouldTransportActiveRitual(
                ritualLevel,
                cuboidTarget,
                focusPos,
                protected_
        )) {
            fail(ritualLevel, focusPos, activator, selectedType, RitualFailureType.MISSING_COMPONENT, RitualFailureSeverity.MAJOR);
            return Optional.empty();
        }

        // The stone tray comes first, then each tray an item is taken from, so tick can compare
        // them against the world later.
        List<RitualOfferingSnapshot> offeringSnapshots = captureRequiredOfferings(
                trays,
                stone.get(),
                consumptions
        );

        return Optional.of(new TeleportAttempt(
                selectedType,
                patternMatch.sizes(),
                targetOptional.get(),
                stone.get().stack().m_41777_(),
                stone.get().pos(),
                offeringSnapshots,
                consumptions,
                requiredBraziers,
                protected_
        ));
    }

    /**
     * Routes to the outcome for the stored type. Land moves blocks, not the activator, and both
     * summon variants move the target player to the focus rather than the activator.
     */
    private static boolean complete(
            MinecraftServer server,
            ServerLevel ritualLevel,
            ActiveTeleportRitual active,
            ServerPlayer activator
    ) {
        return switch (active.type) {
            case COORDINATE -> completeCoordinate(server, ritualLevel, active, activator);
            case LAND -> completeLand(ritualLevel, active);
            case SUMMON_PLAYER -> completeSummon(server, ritualLevel, active, false);
            case RESURRECT_PLAYER -> completeSummon(server, ritualLevel, active, true);
            case TO_PLAYER -> completeToPlayer(server, ritualLevel, active, activator);
        };
    }

    /**
     * Sends the activator to the stone's coordinates. Failing when the target dimension is
     * unavailable or has no safe spot leads tick to report a channel collapse.
     */
    private static boolean completeCoordinate(
            MinecraftServer server,
            ServerLevel ritualLevel,
            ActiveTeleportRitual active,
            ServerPlayer activator
    ) {
        if (!(active.target instanceof CoordinateRitualTarget coordinateTarget)) {
            return false;
        }

        ServerLevel targetLevel = server.m_129880_(coordinateTarget.targetDimension());

        if (targetLevel == null) {
            return false;
        }

        // Called on the target position before the safe-spot search reads blocks there.
        targetLevel.m_46745_(coordinateTarget.targetPos());

        Optional<BlockPos> safeDestination = findSafeDestination(
                targetLevel,
                coordinateTarget.targetPos()
        );

        if (safeDestination.isEmpty()) {
            return false;
        }

        // The activator is known to be at the focus in the ritual level, because tick checked that
        // this tick, so the ritual level serves as both origin and focus level.
        finishPlayerTeleport(
                ritualLevel,
                targetLevel,
                ritualLevel,
                active.focusPos,
                safeDestination.get(),
                activator
        );

        return true;
    }

    /**
     * Sends the activator to the target player's current level and position. The target must be
     * online and fail the m_21224_ check when the rite completes, not just when it started.
     */
    private static boolean completeToPlayer(
            MinecraftServer server,
            ServerLevel ritualLevel,
            ActiveTeleportRitual active,
            ServerPlayer activator
    ) {
        if (!(active.target instanceof PlayerRitualTarget playerTarget)) {
            return false;
        }

        Optional<ServerPlayer> targetPlayer =
                RitualTargetResolver.resolvePlayer(server, playerTarget);

        if (targetPlayer.isEmpty() || targetPlayer.get().m_21224_()) {
            return false;
        }

        Optional<BlockPos> safeDestination = findSafeDestination(
                targetPlayer.get().m_284548_(),
                targetPlayer.get().m_20183_()
        );

        if (safeDestination.isEmpty()) {
            return false;
        }

        finishPlayerTeleport(
                ritualLevel,
                targetPlayer.get().m_284548_(),
                ritualLevel,
                active.focusPos,
                safeDestination.get(),
                activator
        );

        return true;
    }

    /**
     * Brings the target player to the focus. A target that passes the m_21224_ check is rejected
     * unless resurrection is set; in that case it is replaced by the player returned from m_11236_
     * before the move.
     */
    private static boolean completeSummon(
            MinecraftServer server,
            ServerLevel ritualLevel,
            ActiveTeleportRitual active,
            boolean resurrection
    ) {
        if (!(active.target instanceof PlayerRitualTarget playerTarget)) {
            return false;
        }

        ServerPlayer target = server.m_6846_().m_11259_(playerTarget.playerId());

        if (target == null) {
            return false;
        }

        if (target.m_21224_()) {
            if (!resurrection) {
                return false;
            }

            target = server.m_6846_().m_11236_(
                    target,
                    false
            );
        }

        // The search starts from focusPos.m_7494_() in the ritual level, so the arrival point
        // depends on the focus and not on the target's old position.
        Optional<BlockPos> safeDestination = findSafeDestination(
                ritualLevel,
                active.focusPos.m_7494_()
        );

        if (safeDestination.isEmpty()) {
            return false;
        }

        // The target's own current level is the origin for departure effects, which may differ
        // from the ritual level.
        finishPlayerTeleport(
                target.m_284548_(),
                ritualLevel,
                ritualLevel,
                active.focusPos,
                safeDestination.get(),
                target
        );

        return true;
    }

    /**
     * Hands the cuboid to StructureTransporter with the focus, the value 5 and the protected
     * positions, and plays the success burst and sound only when it reports success.
     */
    private static boolean completeLand(
            ServerLevel ritualLevel,
            ActiveTeleportRitual active
    ) {
        if (!(active.target instanceof CuboidRitualTarget cuboidTarget)) {
            return false;
        }

        StructureTransporter.Result result =
                StructureTransporter.transport(
                        ritualLevel,
                        cuboidTarget,
                        active.focusPos,
                        5,
                        active.protectedRitualPositions
                );

        if (!result.success()) {
            return false;
        }

        spawnSuccessFocusBurst(ritualLevel, active.focusPos);

        ritualLevel.m_5594_(
                null,
                active.focusPos,
                SoundEvents.f_11852_,
                SoundSource.BLOCKS,
                1.2F,
                0.75F
        );

        return true;
    }

    /**
     * The shape is matched again for the stored type, and its size array must equal the one
     * recorded at start element by element. For example, a recorded [5, 9] against a current [5,
     * 11] returns false, so resizing a circle mid-channel breaks the rite even when the shape
     * still matches.
     */
    private static boolean patternStillIntact(
            ServerLevel ritualLevel,
            ActiveTeleportRitual active
    ) {
        RitualContext context = RitualScanner.scan(ritualLevel, active.focusPos, SCAN_RADIUS);
        Optional<TeleportRitualPattern.Match> match =
                TeleportRitualPattern.match(context, active.type);

        if (match.isEmpty()) {
            return false;
        }

        int[] sizes = match.get().sizes();

        if (sizes.length != active.patternSizes.length) {
            return false;
        }

        for (int index = 0; index < sizes.length; index++) {
            if (sizes[index] != active.patternSizes[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * The stone tray must still hold a stack passing m_150942_ against the stone copy. After
     * consumption the drawn trays need only remain trays, since they may now be empty. Each
     * selected brazier must still burn with the same soul and normal flags it had at start.
     */
    private static boolean requiredPersistentComponentsRemain(
            ServerLevel ritualLevel,
            ActiveTeleportRitual active
    ) {
        BlockEntity stoneBlockEntity = ritualLevel.m_7702_(active.stoneTrayPos);

        if (!(stoneBlockEntity instanceof OfferingTrayBlockEntity stoneTray)
                || !stoneTray.hasStoredItem()
                || !ItemStack.m_150942_(
                stoneTray.getStoredItem(),
                active.stoneSnapshot
        )) {
            return false;
        }

        if (active.offeringsConsumed) {
            for (Consumption consumption : active.consumptions) {
                BlockEntity blockEntity = ritualLevel.m_7702_(consumption.trayPos());

                if (!(blockEntity instanceof OfferingTrayBlockEntity)) {
                    return false;
                }
            }
        }

        for (BrazierSlot required : active.requiredBraziers) {
            BlockEntity blockEntity = ritualLevel.m_7702_(required.pos());

            if (!(blockEntity instanceof RitualBrazierBlockEntity brazier)
                    || !brazier.isBurning()
                    || brazier.isSoulFire() != required.soul()
                    || brazier.isNormalFire() != required.normal()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keyed by position in insertion order, so each tray appears once and the stone tray stays
     * first. A consumption whose tray is not among the scanned slots adds no snapshot.
     */
    private static List<RitualOfferingSnapshot> captureRequiredOfferings(
            List<OfferingSlot> currentOfferings,
            OfferingSlot teleportStone,
            List<Consumption> consumptions
    ) {
        LinkedHashMap<BlockPos, RitualOfferingSnapshot> snapshots = new LinkedHashMap<>();

        snapshots.put(
                teleportStone.pos(),
                new RitualOfferingSnapshot(teleportStone.pos(), teleportStone.stack())
        );

        for (Consumption consumption : consumptions) {
            currentOfferings.stream()
                    .filter(slot -> slot.pos().equals(consumption.trayPos()))
                    .findFirst()
                    .ifPresent(slot -> snapshots.put(
                            slot.pos(),
                            new RitualOfferingSnapshot(slot.pos(), slot.stack())
                    ));
        }

        return List.copyOf(snapshots.values());
    }

    /**
     * Before consumption every snapshot must match exactly. Afterwards a drawn tray only has to
     * exist: one that held 3 pearls and gave 1 now holds 2, which would fail an exact match. The
     * stone tray is held to an exact match throughout.
     */
    private static boolean offeringsRemainValid(
            ServerLevel ritualLevel,
            ActiveTeleportRitual active
    ) {
        for (RitualOfferingSnapshot snapshot : active.offeringSnapshots) {
            if (snapshot.trayPos().equals(active.stoneTrayPos)) {
                if (!snapshot.matchesExactly(ritualLevel)) {
                    return false;
                }

                continue;
            }

            if (active.offeringsConsumed) {
                if (!snapshot.trayStillExists(ritualLevel)) {
                    return false;
                }

                continue;
            }

            if (!snapshot.matchesExactly(ritualLevel)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Start-time checks per target class. A coordinate target needs its dimension available. A
     * player target must be online and, unless the rite is RESURRECT_PLAYER, fail the m_21224_
     * check. Any other target class is refused.
     */
    private static boolean targetUsableAtStart(
            ServerLevel ritualLevel,
            RitualTarget target,
            TeleportRitualType type
    ) {
        MinecraftServer server = ritualLevel.m_7654_();

        if (target instanceof CoordinateRitualTarget coordinate) {
            return server.m_129880_(coordinate.targetDimension()) != null;
        }

        if (target instanceof PlayerRitualTarget playerTarget) {
            ServerPlayer targetPlayer = server.m_6846_().m_11259_(playerTarget.playerId());

            if (targetPlayer == null) {
                return false;
            }

            return type == TeleportRitualType.RESURRECT_PLAYER || !targetPlayer.m_21224_();
        }

        // A cuboid must be in this dimension and fit within 32 blocks on each axis, counted
        // inclusively, with a volume of at most 4096. For example, 16 by 16 by 16 gives 4096 and
        // passes, while 32 by 32 by 5 gives 5120 and fails even though each side fits.
        if (target instanceof CuboidRitualTarget cuboid) {
            BlockPos min = cuboid.min();
            BlockPos max = cuboid.max();

            int sizeX = max.m_123341_() - min.m_123341_() + 1;
            int sizeY = max.m_123342_() - min.m_123342_() + 1;
            int sizeZ = max.m_123343_() - min.m_123343_() + 1;

            return cuboid.targetDimension().equals(ritualLevel.m_46472_())
                    && cuboid.volume() <= 4096L
                    && sizeX <= 32
                    && sizeY <= 32
                    && sizeZ <= 32;
        }

        return false;
    }

    /**
     * Pairs each rite with the target class its completion method casts to, so those casts succeed
     * for any rite that started.
     */
    private static boolean targetMatchesType(
            RitualTarget target,
            TeleportRitualType type
    ) {
        return switch (type) {
            case COORDINATE -> target instanceof CoordinateRitualTarget;
            case LAND -> target instanceof CuboidRitualTarget;
            case SUMMON_PLAYER,
                 RESURRECT_PLAYER,
                 TO_PLAYER -> target instanceof PlayerRitualTarget;
        };
    }

    /**
     * Only trays holding an item are listed, each with its position and a stack taken via
     * m_41777_. List order follows the iteration order of m_121940_, which decides the stone and
     * reservation choices later.
     */
    private static List<OfferingSlot> scanTrays(ServerLevel level, BlockPos focusPos) {
        List<OfferingSlot> slots = new ArrayList<>();

        Iterable<BlockPos> positions = BlockPos.m_121940_(
                focusPos.m_7918_(-SCAN_RADIUS, -2, -SCAN_RADIUS),
                focusPos.m_7918_(SCAN_RADIUS, 2, SCAN_RADIUS)
        );

        for (BlockPos pos : positions) {
            BlockEntity blockEntity = level.m_7702_(pos);

            if (blockEntity instanceof OfferingTrayBlockEntity tray && tray.hasStoredItem()) {
                slots.add(new OfferingSlot(pos.m_7949_(), tray.getStoredItem().m_41777_()));
            }
        }

        return slots;
    }

    /**
     * Unlit braziers are skipped entirely, so they count toward no requirement.
     */
    private static List<BrazierSlot> scanBraziers(ServerLevel level, BlockPos focusPos) {
        List<BrazierSlot> braziers = new ArrayList<>();

        Iterable<BlockPos> positions = BlockPos.m_121940_(
                focusPos.m_7918_(-SCAN_RADIUS, -2, -SCAN_RADIUS),
                focusPos.m_7918_(SCAN_RADIUS, 2, SCAN_RADIUS)
        );

        for (BlockPos pos : positions) {
            BlockEntity blockEntity = level.m_7702_(pos);

            if (blockEntity instanceof RitualBrazierBlockEntity brazier && brazier.isBurning()) {
                braziers.add(new BrazierSlot(
                        pos.m_7949_(),
                        brazier.isSoulFire(),
                        brazier.isNormalFire()
                ));
            }
        }

        return braziers;
    }

    /**
     * Counts burning braziers accepted by the requirement; ANY accepts every listed brazier.
     */
    private static int countBraziers(
            List<BrazierSlot> braziers,
            FireRequirement requirement
    ) {
        return (int) braziers.stream()
                .filter(slot -> switch (requirement) {
                    case ANY -> true;
                    case NORMAL -> slot.normal();
                    case SOUL -> slot.soul();
                })
                .count();
    }

    /**
     * Sums stack sizes over all matching trays. For example, trays holding 1 and 3 give 4, so one
     * tray alone need not hold enough.
     */
    private static int countItem(List<OfferingSlot> slots, net.minecraft.world.item.Item item) {
        return slots.stream()
                .filter(slot -> slot.stack().m_150930_(item))
                .mapToInt(slot -> slot.stack().m_41613_())
                .sum();
    }

    /**
     * Greedily takes from matching slots in list order, min(remaining, stack size) each, and
     * appends one Consumption per slot used. For example, needing 2 from trays holding 1 and 5
     * records (A, 1) and (B, 1). The slots themselves are untouched. On a shortfall, the partial
     * entries stay in output and the method returns false.
     */
    private static boolean reserve(
            List<OfferingSlot> slots,
            net.minecraft.world.item.Item item,
            int needed,
            List<Consumption> output
    ) {
        int remaining = needed;

        for (OfferingSlot slot : slots) {
            if (!slot.stack().m_150930_(item) || remaining <= 0) {
                continue;
            }

            int used = Math.min(remaining, slot.stack().m_41613_());
            output.add(new Consumption(slot.pos(), item, used));
            remaining -= used;
        }

        return remaining == 0;
    }

    /**
     * Two passes: the first checks every tray's item and count, the second shrinks them. A failure
     * therefore removes nothing, and the cast in the second loop only meets trays the first loop
     * accepted.
     */
    private static boolean consumeReserved(
            ServerLevel ritualLevel,
            List<Consumption> consumptions
    ) {
        for (Consumption consumption : consumptions) {
            BlockEntity blockEntity = ritualLevel.m_7702_(consumption.trayPos());

            if (!(blockEntity instanceof OfferingTrayBlockEntity tray)
                    || !tray.hasStoredItem()
                    || !tray.getStoredItem().m_150930_(consumption.item())
                    || tray.getStoredItem().m_41613_() < consumption.count()) {
                return false;
            }
        }

        for (Consumption consumption : consumptions) {
            OfferingTrayBlockEntity tray = (OfferingTrayBlockEntity) ritualLevel.m_7702_(consumption.trayPos());
            ItemStack stored = tray.getStoredItem().m_41777_();
            stored.m_41774_(consumption.count());

            // A stack shrunk to nothing is removed from the tray rather than stored back.
            if (stored.m_41619_()) {
                tray.removeStoredItem();
            } else {
                tray.setStoredItem(stored);
            }
        }

        return true;
    }

    /**
     * Takes the reserved items as the price of an attempt that did not run. Effects play only if
     * the consumption actually happened; an empty list or a changed tray leaves everything as it
     * is.
     */
    private static void consumeFailedAttemptOfferings(
            ServerLevel ritualLevel,
            BlockPos focusPos,
            List<TeleportRitual.Consumption> consumptions
    ) {
        if (consumptions.isEmpty()) {
            return;
        }

        if (!consumeReserved(ritualLevel, consumptions)) {
            return;
        }

        RitualOfferingConsumer.playOfferingPop(
                ritualLevel,
                focusPos
        );

        RitualOfferingConsumer.spawnOfferingConsumedParticles(
                ritualLevel,
                focusPos
        );
    }

    /**
     * Must agree with the count checks in validateStart, because selectRequiredBraziers stops at
     * this number and the result's size is compared against it.
     */
    private static int requiredBrazierCount(TeleportRitualType type) {
        return switch (type) {
            case COORDINATE -> 2;
            case LAND -> 4;
            case SUMMON_PLAYER,
                 RESURRECT_PLAYER,
                 TO_PLAYER -> 1;
        };
    }

    /**
     * Fire kind used when selecting the braziers to watch, matching the kinds counted in
     * validateStart's switch.
     */
    private static FireRequirement requiredFire(TeleportRitualType type) {
        return switch (type) {
            case COORDINATE, TO_PLAYER -> FireRequirement.NORMAL;
            case LAND -> FireRequirement.ANY;
            case SUMMON_PLAYER, RESURRECT_PLAYER -> FireRequirement.SOUL;
        };
    }

    /**
     * Takes the first matching braziers in scan order until the required count is reached. It may
     * return fewer, which validateStart treats as a failure.
     */
    private static List<BrazierSlot> selectRequiredBraziers(
            List<BrazierSlot> braziers,
            TeleportRitualType type
    ) {
        FireRequirement requirement = requiredFire(type);
        int required = requiredBrazierCount(type);

        List<BrazierSlot> output = new ArrayList<>(required);

        for (BrazierSlot brazier : braziers) {
            boolean accepted = switch (requirement) {
                case ANY -> true;
                case NORMAL -> brazier.normal();
                case SOUL -> brazier.soul();
            };

            if (!accepted) {
                continue;
            }

            output.add(brazier);

            if (output.size() >= required) {
                break;
            }
        }

        return List.copyOf(output);
    }

    /**
     * These positions are what ActiveRitualRegistry locks to this rite, so another active rite
     * using any of them makes tryClaim fail.
     */
    private static Set<BlockPos> collectClaimedComponents(
            BlockPos focusPos,
            TeleportRitualPattern.Match patternMatch,
            BlockPos stoneTrayPos,
            List<Consumption> consumptions,
            List<BrazierSlot> requiredBraziers
    ) {
        Set<BlockPos> output = new HashSet<>();

        output.add(focusPos.m_7949_());

        patternMatch.circles().forEach(circle ->
                circle.getUsedGlyphPositions().forEach(pos -> output.add(pos.m_7949_()))
        );

        output.add(stoneTrayPos.m_7949_());
        consumptions.forEach(consumption -> output.add(consumption.trayPos().m_7949_()));
        requiredBraziers.forEach(brazier -> output.add(brazier.pos().m_7949_()));

        return output;
    }

    /**
     * Positions land transport must leave alone. It includes every glyph found by the scan, not
     * only the matched ones, plus all scanned trays and braziers.
     */
    private static Set<BlockPos> collectProtectedPositions(
            BlockPos focusPos,
            RitualContext context,
            TeleportRitualPattern.Match patternMatch,
            List<OfferingSlot> trays,
            List<TeleportRitual.BrazierSlot> braziers
    ) {
        Set<BlockPos> output = new HashSet<>();

        output.add(focusPos.m_7949_());

        context.getGlyphs().forEach(glyph ->
                output.add(glyph.getPos().m_7949_())
        );

        for (DetectedRitualShape circle : patternMatch.circles()) {
            output.addAll(circle.getUsedGlyphPositions());
        }

        trays.forEach(tray ->
                output.add(tray.pos())
        );

        braziers.forEach(brazier ->
                output.add(brazier.pos())
        );

        return output;
    }

    private static boolean isPlayerStillAtFocus(
            ServerPlayer activator,
            BlockPos focusPos
    ) {
        double maxDistanceSquared = MAX_PLAYER_DISTANCE_FROM_FOCUS
                * MAX_PLAYER_DISTANCE_FROM_FOCUS;

        // The m_20275_ result is compared against the squared limit, so no square root is taken.
        return activator.m_20275_(
                focusPos.m_123341_() + 0.5D,
                focusPos.m_123342_() + 0.5D,
                focusPos.m_123343_() + 0.5D
        ) <= maxDistanceSquared;
    }

    /**
     * Searches square rings of radius 0 to 4 around the desired feet position. At each radius it
     * tries heights from 2 below to 4 above, visiting only the ring's edge cells. This gives 1, 8,
     * 16, 24 and 32 columns, for at most 567 checks. Radius is the outer loop, so a spot 2 blocks
     * below the desired position wins over one 1 block to the side.
     */
    private static Optional<BlockPos> findSafeDestination(
            ServerLevel level,
            BlockPos desiredFeetPos
    ) {
        for (int radius = 0; radius <= 4; radius++) {
            for (int yOffset = -2; yOffset <= 4; yOffset++) {
                for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                    for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                        // Interior cells were already visited at smaller radii, so only cells with
                        // |x| or |z| equal to the radius are tried.
                        if (radius > 0
                                && Math.abs(xOffset) != radius
                                && Math.abs(zOffset) != radius) {
                            continue;
                        }

                        BlockPos candidateFeet = desiredFeetPos.m_7918_(
                                xOffset,
                                yOffset,
                                zOffset
                        );

                        if (isSafeArrivalBlock(level, candidateFeet)) {
                            return Optional.of(candidateFeet.m_7949_());
                        }
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * A position passes if it passes the level.m_6857_() check and the block below fails the
     * m_83281_ test on its shape, while the feet and head blocks pass it and both of their fluid
     * states pass m_76178_.
     */
    private static boolean isSafeArrivalBlock(
            ServerLevel level,
            BlockPos feetPos
    ) {
        if (!level.m_6857_().m_61937_(feetPos)) {
            return false;
        }

        BlockPos groundPos = feetPos.m_7495_();
        BlockPos headPos = feetPos.m_7494_();

        BlockState ground = level.m_8055_(groundPos);
        BlockState feet = level.m_8055_(feetPos);
        BlockState head = level.m_8055_(headPos);

        return !ground.m_60812_(level, groundPos).m_83281_()
                && feet.m_60812_(level, feetPos).m_83281_()
                && level.m_6425_(feetPos).m_76178_()
                && head.m_60812_(level, headPos).m_83281_()
                && level.m_6425_(headPos).m_76178_();
    }

    /**
     * The origin position is read before the move, so the departure sound and cloud stay where the
     * player stood. Arrival effects play in the target level, and the focus burst plays in the
     * focus level, which may be a third place for summons.
     */
    private static void finishPlayerTeleport(
            ServerLevel originLevel,
            ServerLevel targetLevel,
            ServerLevel focusLevel,
            BlockPos focusPos,
            BlockPos safeDestination,
            ServerPlayer player
    ) {
        Vec3 originPosition = player.m_20182_();

        originLevel.m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_11852_,
                SoundSource.PLAYERS,
                1.2F,
                0.60F
        );

        originLevel.m_8767_(
                VOID_PURPLE,
                originPosition.f_82479_,
                originPosition.f_82480_ + 1.0D,
                originPosition.f_82481_,
                45,
                0.60D,
                0.90D,
                0.60D,
                0.08D
        );

        // The player lands at the centre of the destination block at its exact height, keeping the
        // current rotation.
        player.m_8999_(
                targetLevel,
                safeDestination.m_123341_() + 0.5D,
                safeDestination.m_123342_(),
                safeDestination.m_123343_() + 0.5D,
                player.m_146908_(),
                player.m_146909_()
        );

        // Set right after the move.
        player.f_19789_ = 0.0F;

        spawnArrivalVoidWave(targetLevel, safeDestination);

        targetLevel.m_5594_(
                null,
                safeDestination,
                SoundEvents.f_11852_,
                SoundSource.PLAYERS,
                1.2F,
                1.40F
        );

        spawnSuccessFocusBurst(focusLevel, focusPos);
    }

    /**
     * Centred one block above the destination floor. It spreads 120 purple particles over 4 blocks
     * horizontally, 80 violet over 3, and adds one f_123747_ particle.
     */
    private static void spawnArrivalVoidWave(
            ServerLevel level,
            BlockPos destination
    ) {
        double x = destination.m_123341_() + 0.5D;
        double y = destination.m_123342_() + 1.0D;
        double z = destination.m_123343_() + 0.5D;

        level.m_8767_(
                VOID_PURPLE,
                x,
                y,
                z,
                120,
                4.0D,
                0.50D,
                4.0D,
                0.25D
        );

        level.m_8767_(
                VOID_VIOLET,
                x,
                y,
                z,
                80,
                3.0D,
                0.30D,
                3.0D,
                0.35D
        );

        level.m_8767_(
                ParticleTypes.f_123747_,
                x,
                y,
                z,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );
    }

    /**
     * Marks success at the focus with 30 purple particles just under a block above it.
     */
    private static void spawnSuccessFocusBurst(
            ServerLevel level,
            BlockPos focusPos
    ) {
        level.m_8767_(
                VOID_PURPLE,
                focusPos.m_123341_() + 0.5D,
                focusPos.m_123342_() + 0.90D,
                focusPos.m_123343_() + 0.5D,
                30,
                0.80D,
                0.40D,
                0.80D,
                0.02D
        );
    }

    /**
     * Default severity per type. RESURRECT_PLAYER is the only MAJOR and COORDINATE the only MINOR.
     * Land's self-transport check overrides this with MAJOR.
     */
    private static RitualFailureSeverity severityFor(TeleportRitualType type) {
        return switch (type) {
            case COORDINATE -> RitualFailureSeverity.MINOR;
            case LAND -> RitualFailureSeverity.MEDIUM;
            case SUMMON_PLAYER -> RitualFailureSeverity.MEDIUM;
            case TO_PLAYER -> RitualFailureSeverity.MEDIUM;
            case RESURRECT_PLAYER -> RitualFailureSeverity.MAJOR;
        };
    }

    /**
     * Fails and drops every rite in this level whose claims touch the unloading chunk. failOnce
     * goes through the registry, which tick's failAndRemove also uses for the same key. The
     * activator may be offline, in which case fail receives null.
     */
    public static void failForChunkUnload(
            ServerLevel level,
            ChunkPos chunkPos
    ) {
        Iterator<Map.Entry<String, ActiveTeleportRitual>> iterator =
                ACTIVE_RITUALS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, ActiveTeleportRitual> entry = iterator.next();
            ActiveTeleportRitual active = entry.getValue();

            if (!active.dimension.equals(level.m_46472_())) {
                continue;
            }

            if (!ActiveRitualRegistry.touchesChunk(
                    entry.getKey(),
                    level.m_46472_(),
                    chunkPos
            )) {
                continue;
            }

            ServerPlayer activator = level.m_7654_().m_6846_().m_11259_(active.activatorId);
            String key = entry.getKey();

            ActiveRitualRegistry.failOnce(key, () ->
                    fail(
                            level,
                            active.focusPos,
                            activator,
                            active.type,
                            RitualFailureType.MISSING_COMPONENT,
                            severityFor(active.type)
                    )
            );

            iterator.remove();
        }
    }

    /**
     * Drops every rite in the dimension and releases its claims without sending failure feedback.
     */
    public static void clearDimension(ResourceKey<Level> dimension) {
        ACTIVE_RITUALS.entrySet().removeIf(entry -> {
            if (!entry.getValue().dimension.equals(dimension)) {
                return false;
            }

            ActiveRitualRegistry.complete(entry.getKey());
            return true;
        });
    }

    /**
     * Releases each key from a copy of the key set, then empties the map, again without failure
     * feedback.
     */
    public static void clearAll() {
        for (String key : List.copyOf(ACTIVE_RITUALS.keySet())) {
            ActiveRitualRegistry.complete(key);
        }

        ACTIVE_RITUALS.clear();
    }

    /**
     * Forwards to RitualFailureSystem with the type's ritual id and a fixed message, so all
     * teleport failures share one text.
     */
    private static void fail(
            ServerLevel level,
            BlockPos focusPos,
            Player player,
            TeleportRitualType type,
            RitualFailureType failureType,
            RitualFailureSeverity severity
    ) {
        RitualFailureSystem.fail(
                level,
                focusPos,
                player,
                type.ritualId(),
                failureType,
                severity,
                "Teleport ritual validation failed."
        );
    }

    /**
     * The iterator must be positioned on this rite's entry, since its remove call is what drops
     * the rite from ACTIVE_RITUALS.
     */
    private static void failAndRemove(
            Iterator<Map.Entry<String, ActiveTeleportRitual>> iterator,
            String ritualKey,
            ServerLevel level,
            ActiveTeleportRitual active,
            Player player,
            RitualFailureType failureType
    ) {
        ActiveRitualRegistry.failOnce(ritualKey, () ->
                fail(
                        level,
                        active.focusPos,
                        player,
                        active.type,
                        failureType,
                        severityFor(active.type)
                )
        );

        iterator.remove();
    }

    /**
     * One string per dimension and focus, built from the dimension's location and
     * focusPos.m_121878_(). It is used both as the map key and as the ActiveRitualRegistry key.
     */
    private static String createRitualKey(ServerLevel level, BlockPos focusPos) {
        return "teleport|" + level.m_46472_().m_135782_() + "|" + focusPos.m_121878_();
    }

    /**
     * Fire kind a rite asks of its braziers. ANY accepts any burning brazier.
     */
    private enum FireRequirement {
        ANY,
        NORMAL,
        SOUL
    }

    /**
     * A non-empty tray as seen by scanTrays, with its position and the stack taken at that moment.
     */
    private record OfferingSlot(BlockPos pos, ItemStack stack) {
    }

    /**
     * Fire flags recorded at start. requiredPersistentComponentsRemain demands that both flags are
     * unchanged.
     */
    private record BrazierSlot(BlockPos pos, boolean soul, boolean normal) {
    }

    /**
     * The number of one item to take from the tray at trayPos. consumeReserved re-checks the item
     * and count before removing anything.
     */
    private record Consumption(
            BlockPos trayPos,
            net.minecraft.world.item.Item item,
            int count
    ) {
    }

    /**
     * The validated plan handed from validateStart to tryStart, holding everything needed to
     * record an active rite.
     */
    private record TeleportAttempt(
            TeleportRitualType type,
            int[] patternSizes,
            RitualTarget target,
            ItemStack stoneSnapshot,
            BlockPos stoneTrayPos,
            List<RitualOfferingSnapshot> offeringSnapshots,
            List<Consumption> consumptions,
            List<BrazierSlot> requiredBraziers,
            Set<BlockPos> protectedRitualPositions
    ) {
    }

    /**
     * Mutable state for one channelling rite. Times are absolute game times of its own dimension.
     * Every field except offeringsConsumed is fixed at construction, and the collections are
     * stored via List.copyOf and Set.copyOf.
     */
    private static final class ActiveTeleportRitual {
        private final ResourceKey<Level> dimension;
        private final BlockPos focusPos;
        private final UUID activatorId;
        private final TeleportRitualType type;
        private final int[] patternSizes;
        private final RitualTarget target;
        private final ItemStack stoneSnapshot;
        private final BlockPos stoneTrayPos;
        private final List<RitualOfferingSnapshot> offeringSnapshots;
        private final List<Consumption> consumptions;
        private final List<BrazierSlot> requiredBraziers;
        private final Set<BlockPos> protectedRitualPositions;
        private final long consumeGameTime;
        private final long completeGameTime;
        /**
         * Starts false and is set to true once, in tick, after the reserved items are taken. It
         * switches the checks for drawn trays from an exact match to existence only.
         */
        private boolean offeringsConsumed;

        private ActiveTeleportRitual(
                ResourceKey<Level> dimension,
                BlockPos focusPos,
                UUID activatorId,
                TeleportRitualType type,
                int[] patternSizes,
                RitualTarget target,
                ItemStack stoneSnapshot,
                BlockPos stoneTrayPos,
                List<RitualOfferingSnapshot> offeringSnapshots,
                List<Consumption> consumptions,
                List<BrazierSlot> requiredBraziers,
                Set<BlockPos> protectedRitualPositions,
                long consumeGameTime,
                long completeGameTime
        ) {
            this.dimension = dimension;
            this.focusPos = focusPos;
            this.activatorId = activatorId;
            this.type = type;
            this.patternSizes = patternSizes;
            this.target = target;
            this.stoneSnapshot = stoneSnapshot;
            this.stoneTrayPos = stoneTrayPos.m_7949_();
            this.offeringSnapshots = List.copyOf(offeringSnapshots);
            this.consumptions = List.copyOf(consumptions);
            this.requiredBraziers = List.copyOf(requiredBraziers);
            this.protectedRitualPositions = Set.copyOf(protectedRitualPositions);
            this.consumeGameTime = consumeGameTime;
            this.completeGameTime = completeGameTime;
        }
    }
}
