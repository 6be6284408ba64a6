/*
 * Runs a timed rite that, once a player starts it at a focus, watches the surrounding layout and
 * finally activates a DefenseDomeCoreBlockEntity with a computed power. tryStart scans and
 * validates the layout through validate, claims every component position in ActiveRitualRegistry
 * and records an ActiveDefenseCoreRitual in ACTIVE_RITUALS, the static map that tryStart, tick and
 * the clear and unload handlers all share. tick must be called repeatedly with the server; it
 * rechecks each active entry, removes the four corner offerings once OFFERING_CONSUME_TICK ticks
 * have passed and calls finish at DOME_ACTIVATION_TICK. Any check that fails routes through
 * failActive and drops the entry, while clearDimension and clearAll drop entries by completing
 * them in the registry without reporting a failure.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.RitualStartPacket;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Defense dome ritual.
 *
 * Requires three nested cyan squares around the focus, four lit normal-fire
 * braziers on the sides, a filled offering tray on every corner and a nearby
 * defense dome core. The corner offerings are consumed partway through the
 * channel, after which the core is activated with a power derived from the
 * offering tiers.
 */
public final class DefenseCoreRitual {
    /**
     * Serves as the access, cooldown, instability and failure id for this rite, and as the first
     * part of each ACTIVE_RITUALS key.
     */
    private static final String RITUAL_ID = "defense_core";
    /**
     * Radius passed to both RitualScanner.scan and the core search; findNearestDefenseCore walks a
     * cube 49 blocks wide for this value.
     */
    private static final int SCAN_RADIUS = 24;
    /**
     * Minimum count of cyan squares that getRequiredCyanSquares must return in validate and
     * postConsumptionComponentsRemain.
     */
    private static final int REQUIRED_CYAN_SQUARES = 3;

    /**
     * Offsets from the start tick. With a start of 1000, the offerings are removed on the first
     * tick at or after 1120, and finish runs at or after 1360, both measured with the same clock
     * value that tick reads each pass.
     */
    private static final int OFFERING_CONSUME_TICK = 120;
    private static final int DOME_ACTIVATION_TICK = 360;

    /**
     * Declarative form of the layout, used by hasRecognizablePattern. Its custom component passes
     * only when findNearestDefenseCore finds a core within SCAN_RADIUS of the scan's origin
     * brazier position. The corner predicates accept any stack for which m_41619_ returns false.
     */
    public static final com.nortevia.ritual.matching.RitualSignature SIGNATURE =
            com.nortevia.ritual.matching.RitualSignature.builder(RITUAL_ID, SCAN_RADIUS)
            .debugName("Defense Dome")
            .bookEntry("Rite Book I")
            .priority(210)
            .shape("cyan", RitualShape.SQUARE, 3)
            .shape("cyan", RitualShape.SQUARE, 5)
            .shape("cyan", RitualShape.SQUARE, 7)
            .layoutShape(2)
            .choiceOffering(RitualLayoutPoint.NORTH_EAST, s -> !s.m_41619_(), "Corner offering northeast")
            .choiceOffering(RitualLayoutPoint.NORTH_WEST, s -> !s.m_41619_(), "Corner offering northwest")
            .choiceOffering(RitualLayoutPoint.SOUTH_EAST, s -> !s.m_41619_(), "Corner offering southeast")
            .choiceOffering(RitualLayoutPoint.SOUTH_WEST, s -> !s.m_41619_(), "Corner offering southwest")
            .normalFire(RitualLayoutPoint.NORTH)
            .normalFire(RitualLayoutPoint.SOUTH)
            .normalFire(RitualLayoutPoint.EAST)
            .normalFire(RitualLayoutPoint.WEST)
            .customComponent((level, context, layout) ->
                    findNearestDefenseCore(level, context.getOriginBrazierPos(), SCAN_RADIUS).isPresent())
            .build();

    /**
     * Side points that need a burning brazier. Every check below resolves them through
     * domeComponentPos, so they sit at the fixed size 7 around the focus.
     */
    private static final RitualLayoutPoint[] NORMAL_FIRE_BRAZIER_POINTS = new RitualLayoutPoint[]{
            RitualLayoutPoint.NORTH,
            RitualLayoutPoint.SOUTH,
            RitualLayoutPoint.EAST,
            RitualLayoutPoint.WEST
    };

    /**
     * Corner points for offering trays. validate requires one snapshot for each of these four, so
     * this array's length is the required offering count.
     */
    private static final RitualLayoutPoint[] OFFERING_TRAY_POINTS = new RitualLayoutPoint[]{
            RitualLayoutPoint.NORTH_EAST,
            RitualLayoutPoint.NORTH_WEST,
            RitualLayoutPoint.SOUTH_EAST,
            RitualLayoutPoint.SOUTH_WEST
    };

    /**
     * Holds one entry per running rite, keyed by createRitualKey, so a second start at the same
     * focus and dimension is rejected. Entries leave only through tick, failForChunkUnload,
     * clearDimension or clearAll.
     */
    private static final Map<String, ActiveDefenseCoreRitual> ACTIVE_RITUALS = new HashMap<>();

    private DefenseCoreRitual() {
    }

    /**
     * Asks only the declarative SIGNATURE for a match. It does not consult cooldowns, the active
     * map or the hand-written checks in validate.
     */
    public static boolean hasRecognizablePattern(ServerLevel level, BlockPos focusPos) {
        return SIGNATURE.find(level, focusPos).isPresent();
    }

    private static boolean hasAnyNormalFireBrazier(ServerLevel level, BlockPos focus) {
        for (var point : NORMAL_FIRE_BRAZIER_POINTS) {
            if (findNormalFireBrazierAt(level, domeComponentPos(focus, point)).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyCornerOffering(ServerLevel level, RitualContext context, DetectedRitualShape mainShape) {
        for (var point : OFFERING_TRAY_POINTS) {
            if (hasOfferingTrayAtLayoutPoint(level, context, mainShape, point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs its checks in order: duplicate rite, zone access, cooldown, full layout validation,
     * then instability. Only after all of them pass does it pause the invocation system, claim
     * components and store the active entry. Returns true only when the rite is registered and the
     * start effects have been sent.
     */
    public static boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        String key = createRitualKey(level, focusPos);

        if (ACTIVE_RITUALS.containsKey(key)) {
            RitualFeedback.action(player, Component.m_237113_("The rite is already awake."));
            return false;
        }

        if (!RitualZoneRequirement.checkRitualAccess(player, RITUAL_ID, true)) {
            return false;
        }

        if (RitualCooldownManager.isOnCooldown(level, RITUAL_ID, focusPos)) {
            RitualFeedback.cooldown(player, RitualCooldownManager.getRemainingSeconds(level, RITUAL_ID, focusPos));
            return false;
        }

        // requireDiamonds and reportFailure are both true here. Every corner tray must hold an
        // item, and each rejection is reported to the player with MINOR severity inside validate.
        Optional<RitualAttempt> attempt = validate(level, focusPos, player, true, null, true);
        if (attempt.isEmpty()) {
            return false;
        }

        RitualAttempt valid = attempt.get();

        if (!RitualSupport.checkInstability(level, focusPos, player, RITUAL_ID)) {
            return false;
        }

        RitualInvocationSystem.pauseUntilAfterGreen(RITUAL_ID);

        long start = level.m_46467_();
        // The detected square sizes are kept so tick can recheck exactly these squares each tick
        // without rescanning. The first entry also goes into the start packet.
        int[] sizes = valid.requiredSquares().stream()
                .mapToInt(DetectedRitualShape::getSize)
                .toArray();

        Set<BlockPos> claimedComponents = collectClaimedComponents(level, focusPos, valid);

        // If another active rite already holds any of these positions, the start is refused. The
        // matching corner offerings are still removed, and the full cooldown is still set.
        if (!ActiveRitualRegistry.tryClaim(
                key,
                level.m_46472_(),
                focusPos,
                claimedComponents
        )) {
            // consumeAllCornerOfferings removes nothing unless all four snapshots still match, so
            // the pop sound and particles play only when items were actually taken.
            if (consumeAllCornerOfferings(level, valid.offeringSnapshots())) {
                RitualOfferingConsumer.playOfferingPop(level, focusPos);
                RitualOfferingConsumer.spawnOfferingConsumedParticles(level, focusPos);
            }
            RitualCooldownManager.setCooldown(level, RITUAL_ID, focusPos, RitualBalance.cooldownTicks(RITUAL_ID));
            RitualFeedback.action(player, Component.m_237113_("A ritual component is already bound to another active rite."));
            return false;
        }

        // Positions are stored as m_7949_ copies. The player is stored by UUID so tick can look
        // them up again on each pass.
        ACTIVE_RITUALS.put(key, new ActiveDefenseCoreRitual(
                level.m_46472_(),
                focusPos.m_7949_(),
                valid.core().m_58899_().m_7949_(),
                player.m_20148_(),
                valid.domePower(),
                sizes,
                valid.offeringSnapshots(),
                start + OFFERING_CONSUME_TICK,
                start + DOME_ACTIVATION_TICK
        ));

        RitualFeedback.started(player, "The three cyan squares");
        spawnChargingBurst(level, focusPos);
        IModeNetworking.sendToAllNear(level, focusPos, new RitualStartPacket(focusPos, sizes[0]));
        return true;
    }

    /**
     * Meant to be called once per server tick. For each entry the checks run in a fixed order:
     * dimension, player, loaded chunks, offerings, cyan squares, then every 20 ticks the wider
     * component check, then offering consumption and finally finish. The first failing check ends
     * that entry. Removal goes through the iterator so the map can shrink mid-loop.
     */
    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<String, ActiveDefenseCoreRitual>> iterator = ACTIVE_RITUALS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, ActiveDefenseCoreRitual> entry = iterator.next();
            String key = entry.getKey();
            ActiveDefenseCoreRitual active = entry.getValue();

            ServerLevel level = server.m_129880_(active.dimension);
            // A missing dimension completes the claim silently, with no failure effects and no
            // player message.
            if (level == null) {
                ActiveRitualRegistry.complete(key);
                iterator.remove();
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(active.playerId);
            // A player who is gone or for whom m_213877_ is true collapses the channel. The
            // failure is reported with a null player.
            if (player == null || player.m_213877_()) {
                failActive(key, level, active.focusPos, null, RitualFailureType.CHANNEL_COLLAPSE, RitualFailureSeverity.MEDIUM);
                iterator.remove();
                continue;
            }

            if (!ActiveRitualRegistry.allClaimedChunksLoaded(key, level)) {
                failActive(key, level, active.focusPos, player, RitualFailureType.MISSING_COMPONENT, RitualFailureSeverity.MEDIUM);
                iterator.remove();
                continue;
            }

            if (!offeringsRemainValid(level, active)) {
                failActive(key, level, active.focusPos, player, RitualFailureType.OFFERING_REMOVED, RitualFailureSeverity.MEDIUM);
                iterator.remove();
                continue;
            }

            // The squares are rechecked every tick against the sizes captured at start, so a
            // broken glyph fails the rite on the next tick rather than at the next 20-tick check.
            if (!areStartedCyanSquaresStillIntact(level, active.focusPos, active.squareSizes)) {
                failActive(key, level, active.focusPos, player, RitualFailureType.SHAPE_BROKEN, RitualFailureSeverity.MEDIUM);
                iterator.remove();
                continue;
            }

            long now = level.m_46467_();

            // The heavier check, which rescans the area, runs only when the clock is a multiple of
            // 20, for example at 1020 and 1040 but not at 1021. Before consumption it also demands
            // the exact offerings; afterwards it needs only the squares, braziers and core.
            if (now % 20L == 0L) {
                spawnLowChargingParticles(level, active.focusPos);

                boolean componentsValid = active.diamondsConsumed
                        ? postConsumptionComponentsRemain(level, active)
                        : preConsumptionComponentsRemain(level, active);

                if (!componentsValid) {
                    failActive(key, level, active.focusPos, player, RitualFailureType.CHANNEL_COLLAPSE, RitualFailureSeverity.MEDIUM);
                    iterator.remove();
                    continue;
                }
            }

            // Consumption happens once. diamondsConsumed flips to true after a successful removal,
            // and from then on offeringsRemainValid only checks that each tray still exists.
            if (!active.diamondsConsumed && now >= active.consumeDiamondsGameTime) {
                if (!consumeAllCornerOfferings(level, active.offeringSnapshots)) {
                    failActive(key, level, active.focusPos, player, RitualFailureType.OFFERING_REMOVED, RitualFailureSeverity.MEDIUM);
                    iterator.remove();
                    continue;
                }

                active.diamondsConsumed = true;
                RitualOfferingConsumer.playOfferingPop(level, active.focusPos);
                RitualOfferingConsumer.spawnOfferingConsumedParticles(level, active.focusPos);
            }

            // Entries stay in the map until the clock reaches finishGameTime. finish then either
            // activates the core or fails, and the entry is removed either way.
            if (now < active.finishGameTime) {
                continue;
            }

            finish(key, level, active, player);
            iterator.remove();
        }
    }

    /**
     * Rechecks consumption, the squares and the core one last time, because the core must accept
     * domePower now and not only at start. On success it activates the core, starts the cooldown,
     * reports the remaining time from the core and completes the registry claim. Each failure
     * instead goes through failActive.
     */
    private static void finish(String key, ServerLevel level, ActiveDefenseCoreRitual active, ServerPlayer player) {
        if (!active.diamondsConsumed) {
            failActive(key, level, active.focusPos, player, RitualFailureType.MISSING_OFFERING, RitualFailureSeverity.MEDIUM);
            return;
        }

        if (!areStartedCyanSquaresStillIntact(level, active.focusPos, active.squareSizes)) {
            failActive(key, level, active.focusPos, player, RitualFailureType.SHAPE_BROKEN, RitualFailureSeverity.MEDIUM);
            return;
        }

        BlockEntity blockEntity = level.m_7702_(active.corePos);
        if (!(blockEntity instanceof DefenseDomeCoreBlockEntity core)) {
            failActive(key, level, active.focusPos, player, RitualFailureType.CORE_REMOVED, RitualFailureSeverity.MEDIUM);
            return;
        }

        // A core that refuses the power at this point fails with MINOR severity, unlike the MEDIUM
        // severity used for the other failures here.
        if (!core.canAcceptRitual(active.domePower)) {
            failActive(key, level, active.focusPos, player, RitualFailureType.CHANNEL_COLLAPSE, RitualFailureSeverity.MINOR);
            return;
        }

        core.activate(active.domePower);

        // The cooldown is set only after activation; none of the failure paths in this method set
        // one.
        int cooldownTicks = RitualBalance.cooldownTicks(RITUAL_ID);
        RitualCooldownManager.setCooldown(
                level,
                RITUAL_ID,
                active.focusPos,
                cooldownTicks
        );

        RitualFeedback.action(player, Component.m_237113_(
                "The dome awakens \u2014 " + formatTime(core.getRemainingSeconds()) + " remaining."));
        spawnSuccessParticles(level, active.focusPos);
        ActiveRitualRegistry.complete(key);
    }

    /**
     * Fails, with MISSING_COMPONENT, every active rite in level's dimension whose claim the
     * registry reports as touching chunkPos. The player lookup may return null, and the failure is
     * still reported.
     */
    public static void failForChunkUnload(ServerLevel level, ChunkPos chunkPos) {
        Iterator<Map.Entry<String, ActiveDefenseCoreRitual>> iterator = ACTIVE_RITUALS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, ActiveDefenseCoreRitual> entry = iterator.next();
            ActiveDefenseCoreRitual active = entry.getValue();

            if (!active.dimension.equals(level.m_46472_())) {
                continue;
            }

            if (ActiveRitualRegistry.touchesChunk(entry.getKey(), level.m_46472_(), chunkPos)) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(active.playerId);
                failActive(entry.getKey(), level, active.focusPos, player, RitualFailureType.MISSING_COMPONENT, RitualFailureSeverity.MEDIUM);
                iterator.remove();
            }
        }
    }

    /**
     * Drops every entry in the given dimension and completes its claim, with no failure effects,
     * cooldown or feedback.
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
     * Completes every claim and then empties the map. The keys are copied first so the loop works
     * on a fixed list.
     */
    public static void clearAll() {
        for (String key : List.copyOf(ACTIVE_RITUALS.keySet())) {
            ActiveRitualRegistry.complete(key);
        }

        ACTIVE_RITUALS.clear();
    }

    /**
     * Builds a RitualAttempt only if each of these is found, in order: three exact cyan squares,
     * four burning side braziers, four filled corner trays when requireDiamonds is set, four
     * offering snapshots, and a core that accepts the computed power. A null requiredCorePos means
     * the nearest core within SCAN_RADIUS; otherwise only a core at exactly that position counts.
     * The first failed step returns empty and, when reportFailure is set, reports its own failure
     * type.
     */
    private static Optional<RitualAttempt> validate(
            ServerLevel level,
            BlockPos focusPos,
            Player player,
            boolean requireDiamonds,
            BlockPos requiredCorePos,
            boolean reportFailure
    ) {
        RitualContext context = RitualScanner.scan(level, focusPos, SCAN_RADIUS);

        List<DetectedRitualShape> squares = getRequiredCyanSquares(context);
        if (squares.size() < REQUIRED_CYAN_SQUARES) {
            if (reportFailure) {
                fail(level, focusPos, player, RitualFailureType.WRONG_CHALK, RitualFailureSeverity.MINOR);
            }

            return Optional.empty();
        }

        // Picks the largest detected square by size. squares is non-empty here because the size
        // check above passed.
        DetectedRitualShape mainShape = squares.stream()
                .max(java.util.Comparator.comparingInt(DetectedRitualShape::getSize))
                .orElse(squares.get(0));

        if (!validateRealLayout(level, context, mainShape, requireDiamonds)) {
            if (reportFailure) {
                fail(level, focusPos, player, RitualFailureType.MISSING_COMPONENT, RitualFailureSeverity.MINOR);
            }

            return Optional.empty();
        }

        List<RitualOfferingSnapshot> offeringSnapshots = captureCornerOfferings(level, context, mainShape);

        if (offeringSnapshots.size() != OFFERING_TRAY_POINTS.length) {
            if (reportFailure) {
                fail(level, focusPos, player, RitualFailureType.MISSING_OFFERING, RitualFailureSeverity.MINOR);
            }

            return Optional.empty();
        }

        Optional<DefenseDomeCoreBlockEntity> core = requiredCorePos == null
                ? findNearestDefenseCore(level, focusPos, SCAN_RADIUS)
                : getDefenseCoreAt(level, requiredCorePos);

        // Power is computed before the core check because canAcceptRitual needs it. With four
        // COMMON offerings it is 70 + 8 * 2 = 86.
        int domePower = calculateDomePower(level, context, mainShape);

        if (core.isEmpty() || !core.get().canAcceptRitual(domePower)) {
            if (reportFailure) {
                fail(level, focusPos, player, RitualFailureType.CORE_REMOVED, RitualFailureSeverity.MINOR);
            }

            return Optional.empty();
        }

        return Optional.of(new RitualAttempt(domePower, core.get(), squares, offeringSnapshots));
    }

    /**
     * Component positions come from the focus at the fixed size 7 through domeComponentPos, not
     * from mainShape. Each side needs a burning brazier. With requireDiamonds, each corner also
     * needs a tray holding an item.
     */
    private static boolean validateRealLayout(ServerLevel level, RitualContext context, DetectedRitualShape mainShape, boolean requireDiamonds) {
        BlockPos focus = context.getOriginBrazierPos();

        for (var point : NORMAL_FIRE_BRAZIER_POINTS) {
            if (findNormalFireBrazierAt(level, domeComponentPos(focus, point)).isEmpty()) {
                return false;
            }
        }

        if (requireDiamonds) {
            for (var point : OFFERING_TRAY_POINTS) {
                var tray = findOfferingTrayAt(level, domeComponentPos(focus, point));
                if (tray.isEmpty() || !tray.get().hasStoredItem()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the exact cyan squares of sizes 3, 5 and 7 stacked at the focus, or an empty list
     * when that stack is not found, so callers can test the count against REQUIRED_CYAN_SQUARES.
     */
    private static List<DetectedRitualShape> getRequiredCyanSquares(RitualContext context) {
        return RitualExactShapeMatcher.exactStackAtFocus(context,
                RitualExactShapeMatcher.Requirement.of("cyan", RitualShape.SQUARE, 3),
                RitualExactShapeMatcher.Requirement.of("cyan", RitualShape.SQUARE, 5),
                RitualExactShapeMatcher.Requirement.of("cyan", RitualShape.SQUARE, 7))
                .orElse(List.of());
    }

    private static boolean hasOfferingTrayAtLayoutPoint(
            ServerLevel level,
            RitualContext context,
            DetectedRitualShape shape,
            RitualLayoutPoint point
    ) {
        BlockPos target = RitualLayoutValidator.getTargetPosition(context, shape, point);
        Optional<OfferingTrayBlockEntity> tray = findOfferingTrayAt(level, target);
        return tray.isPresent() && tray.get().hasStoredItem();
    }
    private static boolean hasNormalFireAtLayoutPoint(
            ServerLevel level,
            RitualContext context,
            DetectedRitualShape shape,
            RitualLayoutPoint point
    ) {
        BlockPos target = RitualLayoutValidator.getTargetPosition(context, shape, point);
        Optional<BlockPos> fire = findNormalFireBrazierAt(level, target);
        return fire.isPresent();
    }

    /**
     * Every brazier and tray lookup in this class goes through here with size 7, so component
     * positions do not follow the detected square sizes.
     */
    private static BlockPos domeComponentPos(BlockPos focus, RitualLayoutPoint point) {
        return RitualLayoutValidator.getTargetPosition(focus, 7, point);
    }

    /**
     * Searches the target column from one block below to one block above and returns the first
     * position holding a burning ritual brazier. A brazier placed a block higher or lower still
     * counts.
     */
    private static Optional<BlockPos> findNormalFireBrazierAt(ServerLevel level, BlockPos target) {
        for (BlockPos checkPos : BlockPos.m_121940_(
                target.m_7918_(0, -1, 0),
                target.m_7918_(0, 1, 0)
        )) {
            if (level.m_7702_(checkPos) instanceof RitualBrazierBlockEntity brazier && brazier.isBurning()) {
                return Optional.of(checkPos.m_7949_());
            }
        }

        return Optional.empty();
    }

    /**
     * Sums each filled corner tray's tier contribution, caps the sum at 48 and returns 70 + sum *
     * 2. Four LEGENDARY offerings give 64, capped to 48, for a power of 166. One RARE and three
     * MUNDANE give 7 + 3 = 10, for 90. An empty or missing tray adds nothing.
     */
    private static int calculateDomePower(ServerLevel level, RitualContext context, DetectedRitualShape shape) {
        int radiusContribution = 0;
        BlockPos focus = context.getOriginBrazierPos();

        for (var point : OFFERING_TRAY_POINTS) {
            Optional<OfferingTrayBlockEntity> tray = findOfferingTrayAt(level, domeComponentPos(focus, point));
            if (tray.isPresent() && tray.get().hasStoredItem()) {
                radiusContribution += domeTierContribution(tray.get().getStoredItem());
            }
        }

        return 70 + Math.min(48, radiusContribution) * 2;
    }

    /**
     * The weights rise faster than linearly, so one LEGENDARY (16) equals four UNCOMMON (4 each).
     * The switch expression has no default, so it must cover every tier the registry can return.
     */
    private static int domeTierContribution(ItemStack stack) {
        return switch (RitualOfferingTierRegistry.getOfferingTier(stack)) {
            case MUNDANE -> 1;
            case COMMON -> 2;
            case UNCOMMON -> 4;
            case RARE -> 7;
            case EPIC -> 11;
            case LEGENDARY -> 16;
        };
    }

    /**
     * Returns one snapshot per corner in OFFERING_TRAY_POINTS order. As soon as any corner lacks a
     * filled tray it returns an empty list, so callers see either zero or four entries.
     */
    private static List<RitualOfferingSnapshot> captureCornerOfferings(ServerLevel level, RitualContext context, DetectedRitualShape shape) {
        ArrayList<RitualOfferingSnapshot> snapshots = new ArrayList<>();
        BlockPos focus = context.getOriginBrazierPos();

        for (var point : OFFERING_TRAY_POINTS) {
            Optional<OfferingTrayBlockEntity> tray = findOfferingTrayAt(level, domeComponentPos(focus, point));
            if (tray.isEmpty() || !tray.get().hasStoredItem()) {
                return List.of();
            }

            snapshots.add(new RitualOfferingSnapshot(tray.get().m_58899_(), tray.get().getStoredItem()));
        }

        return List.copyOf(snapshots);
    }

    /**
     * Before consumption, each snapshot must match its tray exactly. Afterwards the trays have
     * been emptied, so only their continued existence is checked.
     */
    private static boolean offeringsRemainValid(ServerLevel level, ActiveDefenseCoreRitual active) {
        for (RitualOfferingSnapshot snapshot : active.offeringSnapshots) {
            if (active.diamondsConsumed) {
                if (!snapshot.trayStillExists(level)) {
                    return false;
                }
                continue;
            }

            if (!snapshot.matchesExactly(level)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first loop requires every snapshot to match before the second loop removes anything. A
     * single mismatch therefore leaves all four trays untouched and returns false.
     */
    private static boolean consumeAllCornerOfferings(ServerLevel level, List<RitualOfferingSnapshot> snapshots) {
        for (RitualOfferingSnapshot snapshot : snapshots) {
            if (!snapshot.matchesExactly(level)) {
                return false;
            }
        }

        for (RitualOfferingSnapshot snapshot : snapshots) {
            OfferingTrayBlockEntity tray = (OfferingTrayBlockEntity) level.m_7702_(snapshot.trayPos());
            tray.removeStoredItem();
        }

        return true;
    }

    /**
     * Uses the same one-block vertical tolerance as the brazier search. Returns the first tray
     * found from below to above, whether or not it holds an item.
     */
    private static Optional<OfferingTrayBlockEntity> findOfferingTrayAt(ServerLevel level, BlockPos target) {
        for (BlockPos checkPos : BlockPos.m_121940_(
                target.m_7918_(0, -1, 0),
                target.m_7918_(0, 1, 0)
        )) {
            if (level.m_7702_(checkPos) instanceof OfferingTrayBlockEntity tray) {
                return Optional.of(tray);
            }
        }

        return Optional.empty();
    }

    /**
     * Pre-consumption check, run every 20 ticks. It requires the started squares, the core at its
     * recorded position, the exact offerings, a fresh exact cyan stack from a new scan, and a
     * burning brazier on each side.
     */
    private static boolean preConsumptionComponentsRemain(ServerLevel level, ActiveDefenseCoreRitual active) {
        if (!areStartedCyanSquaresStillIntact(level, active.focusPos, active.squareSizes)) {
            return false;
        }

        if (getDefenseCoreAt(level, active.corePos).isEmpty()) {
            return false;
        }

        for (RitualOfferingSnapshot snapshot : active.offeringSnapshots) {
            if (!snapshot.matchesExactly(level)) {
                return false;
            }
        }

        RitualContext context = RitualScanner.scan(level, active.focusPos, SCAN_RADIUS);
        DetectedRitualShape mainShape = getRequiredCyanSquares(context).stream()
                .max(java.util.Comparator.comparingInt(DetectedRitualShape::getSize))
                .orElse(null);

        if (mainShape == null) {
            return false;
        }

        for (var point : NORMAL_FIRE_BRAZIER_POINTS) {
            if (findNormalFireBrazierAt(level, domeComponentPos(active.focusPos, point)).isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Post-consumption check. A fresh scan must still yield the three exact cyan squares, every
     * side needs a burning brazier, and a core must still sit at the recorded position. Offerings
     * are checked separately by offeringsRemainValid.
     */
    private static boolean postConsumptionComponentsRemain(ServerLevel level, ActiveDefenseCoreRitual active) {
        RitualContext context = RitualScanner.scan(level, active.focusPos, SCAN_RADIUS);
        List<DetectedRitualShape> squares = getRequiredCyanSquares(context);

        if (squares.size() < REQUIRED_CYAN_SQUARES) {
            return false;
        }

        DetectedRitualShape mainShape = squares.stream()
                .max(java.util.Comparator.comparingInt(DetectedRitualShape::getSize))
                .orElse(squares.get(0));

        for (var point : NORMAL_FIRE_BRAZIER_POINTS) {
            if (findNormalFireBrazierAt(level, domeComponentPos(active.focusPos, point)).isEmpty()) {
                return false;
            }
        }

        return getDefenseCoreAt(level, active.corePos).isPresent();
    }

    /**
     * Exact-position lookup with no vertical tolerance, unlike the tray and brazier searches.
     */
    private static Optional<DefenseDomeCoreBlockEntity> getDefenseCoreAt(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof DefenseDomeCoreBlockEntity core ? Optional.of(core) : Optional.empty();
    }

    /**
     * Walks every position in the cube of half-width radius and keeps those whose m_123331_ value
     * from the focus is at most radius squared. It returns the core with the smallest such value.
     * For radius 24 that is 49 * 49 * 49 = 117,649 positions per call.
     */
    private static Optional<DefenseDomeCoreBlockEntity> findNearestDefenseCore(ServerLevel level, BlockPos focusPos, int radius) {
        int radiusSquared = radius * radius;

        return BlockPos.m_121990_(
                        focusPos.m_7918_(-radius, -radius, -radius),
                        focusPos.m_7918_(radius, radius, radius)
                )
                .filter(pos -> pos.m_123331_(focusPos) <= radiusSquared)
                .map(level::m_7702_)
                .filter(DefenseDomeCoreBlockEntity.class::isInstance)
                .map(DefenseDomeCoreBlockEntity.class::cast)
                .min(java.util.Comparator.comparingDouble(core -> core.m_58899_().m_123331_(focusPos)));
    }

    /**
     * All sizes must pass; an empty array passes trivially.
     */
    private static boolean areStartedCyanSquaresStillIntact(ServerLevel level, BlockPos focusPos, int[] sizes) {
        for (int size : sizes) {
            if (!isCyanSquareStillIntact(level, focusPos, size)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Treats shapeSize as the offset from the focus to each edge, so the square spans 2 * size + 1
     * blocks. The first loop walks the two rows at z = -size and z = size, including corners; the
     * second walks the two columns without them. For size 3 that is 14 plus 10, so 24 positions
     * are checked. Sizes below 1 are raised to 1.
     */
    private static boolean isCyanSquareStillIntact(ServerLevel level, BlockPos focusPos, int shapeSize) {
        int size = Math.max(1, shapeSize);

        for (int x = -size; x <= size; x++) {
            if (!hasCyanGlyphAtOrNear(level, focusPos.m_7918_(x, 0, -size))) {
                return false;
            }

            if (!hasCyanGlyphAtOrNear(level, focusPos.m_7918_(x, 0, size))) {
                return false;
            }
        }

        for (int z = -size + 1; z <= size - 1; z++) {
            if (!hasCyanGlyphAtOrNear(level, focusPos.m_7918_(-size, 0, z))) {
                return false;
            }

            if (!hasCyanGlyphAtOrNear(level, focusPos.m_7918_(size, 0, z))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the expected position and one block above and below it. A block counts when its
     * ResourceLocation has namespace "imode" and a path containing both "cyan" and "chalk_glyph".
     */
    private static boolean hasCyanGlyphAtOrNear(ServerLevel level, BlockPos expectedPos) {
        for (BlockPos checkPos : BlockPos.m_121940_(
                expectedPos.m_7918_(0, -1, 0),
                expectedPos.m_7918_(0, 1, 0)
        )) {
            ResourceLocation id = level.m_8055_(checkPos).m_60734_()
                    .m_204297_()
                    .m_205785_()
                    .m_135782_();

            String path = id.m_135815_();
            if ("imode".equals(id.m_135827_()) && path.contains("cyan") && path.contains("chalk_glyph")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects every position this rite claims: the focus, the core, each offering tray, every
     * glyph used by the detected squares, and each side position where a burning brazier is found.
     * Positions go into a set as m_7949_ copies, so duplicates collapse.
     */
    private static Set<BlockPos> collectClaimedComponents(ServerLevel level, BlockPos focusPos, RitualAttempt attempt) {
        Set<BlockPos> positions = new HashSet<>();

        positions.add(focusPos.m_7949_());
        positions.add(attempt.core().m_58899_().m_7949_());

        attempt.offeringSnapshots().forEach(snapshot -> positions.add(snapshot.trayPos().m_7949_()));
        attempt.requiredSquares().forEach(square ->
                square.getUsedGlyphPositions().forEach(position -> positions.add(position.m_7949_()))
        );

        for (var point : NORMAL_FIRE_BRAZIER_POINTS) {
            findNormalFireBrazierAt(level, domeComponentPos(focusPos, point))
                    .ifPresent(pos -> positions.add(pos.m_7949_()));
        }

        return positions;
    }

    /**
     * Passes the actual failure to ActiveRitualRegistry.failOnce as a callback under the ritual
     * key, instead of calling fail directly.
     */
    private static void failActive(
            String key,
            ServerLevel level,
            BlockPos focusPos,
            Player player,
            RitualFailureType type,
            RitualFailureSeverity severity
    ) {
        ActiveRitualRegistry.failOnce(
                key,
                () -> fail(level, focusPos, player, type, severity)
        );
    }

    /**
     * Single route to RitualFailureSystem for this rite, with a fixed message. player may be null
     * when called from tick.
     */
    private static void fail(
            ServerLevel level,
            BlockPos focusPos,
            Player player,
            RitualFailureType type,
            RitualFailureSeverity severity
    ) {
        RitualFailureSystem.fail(
                level,
                focusPos,
                player,
                RITUAL_ID,
                type,
                severity,
                "Defense ritual validation failed."
        );
    }

    /**
     * Sends 40 particles spread widely around the focus, once at start.
     */
    private static void spawnChargingBurst(ServerLevel level, BlockPos focusPos) {
        level.m_8767_(
                ParticleTypes.f_123809_,
                focusPos.m_123341_() + 0.5D,
                focusPos.m_123342_() + 0.8D,
                focusPos.m_123343_() + 0.5D,
                40,
                0.80D,
                0.25D,
                0.80D,
                0.05D
        );
    }

    /**
     * Sends eight particles on each 20-tick check while the rite channels.
     */
    private static void spawnLowChargingParticles(ServerLevel level, BlockPos focusPos) {
        level.m_8767_(
                ParticleTypes.f_123809_,
                focusPos.m_123341_() + 0.5D,
                focusPos.m_123342_() + 0.60D,
                focusPos.m_123343_() + 0.5D,
                8,
                0.70D,
                0.15D,
                0.70D,
                0.02D
        );
    }

    /**
     * Sends one particle above the focus plus a burst of 60, only on success.
     */
    private static void spawnSuccessParticles(ServerLevel level, BlockPos focusPos) {
        level.m_8767_(
                ParticleTypes.f_123747_,
                focusPos.m_123341_() + 0.5D,
                focusPos.m_123342_() + 1.0D,
                focusPos.m_123343_() + 0.5D,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        level.m_8767_(
                ParticleTypes.f_123810_,
                focusPos.m_123341_() + 0.5D,
                focusPos.m_123342_() + 0.8D,
                focusPos.m_123343_() + 0.5D,
                60,
                1.2D,
                0.35D,
                1.2D,
                0.08D
        );
    }

    /**
     * Clamps negative input to zero. 125 seconds gives "2m 5s"; seconds are not zero-padded.
     */
    private static String formatTime(int totalSeconds) {
        int safe = Math.max(0, totalSeconds);
        int minutes = safe / 60;
        int seconds = safe % 60;

        return minutes + "m " + seconds + "s";
    }

    /**
     * Joins RITUAL_ID, the dimension id and the m_121878_ value of the focus with '|', so each
     * focus in each dimension has one key.
     */
    private static String createRitualKey(ServerLevel level, BlockPos focusPos) {
        return RITUAL_ID + "|" + level.m_46472_().m_135782_() + "|" + focusPos.m_121878_();
    }

    /**
     * Mutable state of one running rite. Everything is fixed at start except diamondsConsumed,
     * which tick sets once after the corner items are removed.
     */
    private static final class ActiveDefenseCoreRitual {
        private final ResourceKey<Level> dimension;
        private final BlockPos focusPos;
        private final BlockPos corePos;
        private final UUID playerId;
        private final int domePower;
        /**
         * Holds the sizes of the squares detected at start, used for the per-tick intactness
         * checks; the array is stored as given.
         */
        private final int[] squareSizes;
        private final List<RitualOfferingSnapshot> offeringSnapshots;
        private final long consumeDiamondsGameTime;
        private final long finishGameTime;

        private boolean diamondsConsumed;

        private ActiveDefenseCoreRitual(
                ResourceKey<Level> dimension,
                BlockPos focusPos,
                BlockPos corePos,
                UUID playerId,
                int domePower,
                int[] squareSizes,
                List<RitualOfferingSnapshot> offeringSnapshots,
                long consumeDiamondsGameTime,
                long finishGameTime
        ) {
            this.dimension = dimension;
            this.focusPos = focusPos;
            this.corePos = corePos;
            this.playerId = playerId;
            this.domePower = domePower;
            this.squareSizes = squareSizes;
            this.offeringSnapshots = List.copyOf(offeringSnapshots);
            this.consumeDiamondsGameTime = consumeDiamondsGameTime;
            this.finishGameTime = finishGameTime;
        }
    }

    /**
     * Result of a successful validate, carrying what tryStart needs to claim components and build
     * the active entry.
     */
    private record RitualAttempt(
            int domePower,
            DefenseDomeCoreBlockEntity core,
            List<DetectedRitualShape> requiredSquares,
            List<RitualOfferingSnapshot> offeringSnapshots
    ) {
    }
}
