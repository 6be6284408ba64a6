/*
 * Holds the orders given to a commanded entity as an immutable record and moves them to and from a
 * tag compound. load and fromEntity read each field with fallbacks, and writeTo, save and
 * applyToEntity write the fields back. The with and without methods return changed copies, so a
 * caller must pass the copy to applyToEntity for it to persist. Guard radii are limited to four
 * allowed values on both read and write by normalizeRadius. The dimension fields hold dimension
 * ids as text, and a blank value matches any dimension.
 */
package com.nortevia.necromancy;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * forcedTargetDimension, forcedTargetIssuedAt and forcedTargetDirect only carry meaning while
 * forcedTarget is present, and each copy method that drops the target resets them to "", 0 and
 * false.
 */
public record NecromancyCommandState(
        NecromancyMovementOrder movementOrder,
        NecromancyCombatStance combatStance,
        String guardDimension,
        BlockPos guardCenter,
        int guardRadius,
        boolean rallyPending,
        BlockPos rallyDestination,
        Optional<UUID> forcedTarget,
        String forcedTargetDimension,
        long forcedTargetIssuedAt,
        boolean forcedTargetDirect,
        boolean destroyPending
) {
    /**
     * Fallback radius, and also one of the four values normalizeRadius keeps, so it passes through
     * normalisation unchanged.
     */
    public static final int DEFAULT_GUARD_RADIUS = 12;
    /**
     * Keys under which each field is stored, shared by load and writeTo; renaming one means load
     * no longer finds values written under the old key.
     */
    public static final String MOVEMENT_ORDER_TAG = "iModeNecromancyMovementOrder";
    public static final String COMBAT_STANCE_TAG = "iModeNecromancyCombatStance";
    public static final String GUARD_DIMENSION_TAG = "iModeNecromancyGuardDimension";
    public static final String GUARD_POS_TAG = "iModeNecromancyGuardPos";
    public static final String GUARD_RADIUS_TAG = "iModeNecromancyGuardRadius";
    public static final String RALLY_PENDING_TAG = "iModeNecromancyRallyPending";
    public static final String RALLY_POS_TAG = "iModeNecromancyRallyPos";
    public static final String FORCED_TARGET_TAG = "iModeNecromancyForcedTarget";
    public static final String FORCED_TARGET_DIMENSION_TAG = "iModeNecromancyForcedTargetDimension";
    public static final String FORCED_TARGET_ISSUED_TAG = "iModeNecromancyForcedTargetIssued";
    public static final String FORCED_TARGET_DIRECT_TAG = "iModeNecromancyForcedTargetDirect";
    public static final String DESTROY_PENDING_TAG = "iModeNecromancyDestroyPending";

    /**
     * Starting orders are follow and defensive, with no guard dimension, so guardDimensionMatches
     * accepts any dimension. Both positions use the f_121853_ constant, and there is no target,
     * rally or destroy request.
     */
    public static NecromancyCommandState defaultState() {
        return new NecromancyCommandState(
                NecromancyMovementOrder.FOLLOW,
                NecromancyCombatStance.DEFENSIVE,
                "",
                BlockPos.f_121853_,
                DEFAULT_GUARD_RADIUS,
                false,
                BlockPos.f_121853_,
                Optional.empty(),
                "",
                0L,
                false,
                false
        );
    }

    public static NecromancyCommandState fromEntity(LivingEntity entity) {
        // Reads straight from the entity's persistent data, the same compound that applyToEntity
        // writes into.
        return load(entity.getPersistentData());
    }

    public static NecromancyCommandState load(CompoundTag data) {
        NecromancyMovementOrder movementOrder = NecromancyMovementOrder.byId(data.m_128461_(MOVEMENT_ORDER_TAG));
        NecromancyCombatStance combatStance = NecromancyCombatStance.byId(data.m_128461_(COMBAT_STANCE_TAG));
        // A stored STAY order always yields a passive stance, whatever stance was saved; the raw
        // text is compared case-insensitively, so "stay" also counts.
        if ("STAY".equalsIgnoreCase(data.m_128461_(MOVEMENT_ORDER_TAG))) {
            combatStance = NecromancyCombatStance.PASSIVE;
        }
        String guardDimension = data.m_128461_(GUARD_DIMENSION_TAG);
        // If no guard position passes the tag check, the center falls back to the f_121853_
        // constant.
        BlockPos guardCenter = data.m_128425_(GUARD_POS_TAG, 4) ? BlockPos.m_122022_(data.m_128454_(GUARD_POS_TAG)) : BlockPos.f_121853_;
        // A missing radius becomes the default, and a stored radius outside the allowed set also
        // becomes 12; for example, 15 reads back as 12 while 20 stays 20.
        int guardRadius = normalizeRadius(data.m_128425_(GUARD_RADIUS_TAG, 99) ? data.m_128451_(GUARD_RADIUS_TAG) : DEFAULT_GUARD_RADIUS);
        // A stored GO_THERE order turns the rally flag on even when the flag itself was saved as
        // false.
        boolean rallyPending = data.m_128471_(RALLY_PENDING_TAG) || "GO_THERE".equalsIgnoreCase(data.m_128461_(MOVEMENT_ORDER_TAG));
        // With no rally position stored, the rally point is the guard center just read, so the two
        // coincide.
        BlockPos rallyDestination = data.m_128425_(RALLY_POS_TAG, 4) ? BlockPos.m_122022_(data.m_128454_(RALLY_POS_TAG)) : guardCenter;
        // The remaining forced-target fields are read whether or not a target was found.
        Optional<UUID> forcedTarget = data.m_128403_(FORCED_TARGET_TAG) ? Optional.of(data.m_128342_(FORCED_TARGET_TAG)) : Optional.empty();
        String forcedTargetDimension = data.m_128461_(FORCED_TARGET_DIMENSION_TAG);
        long forcedTargetIssuedAt = data.m_128454_(FORCED_TARGET_ISSUED_TAG);
        boolean forcedTargetDirect = data.m_128471_(FORCED_TARGET_DIRECT_TAG);
        boolean destroyPending = data.m_128471_(DESTROY_PENDING_TAG);
        return new NecromancyCommandState(
                movementOrder,
                combatStance,
                guardDimension,
                guardCenter,
                guardRadius,
                rallyPending,
                rallyDestination,
                forcedTarget,
                forcedTargetDimension,
                forcedTargetIssuedAt,
                forcedTargetDirect,
                destroyPending
        );
    }

    /**
     * Builds a fresh compound, so only the keys written by writeTo are present.
     */
    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        writeTo(data);
        return data;
    }

    public void applyToEntity(LivingEntity entity) {
        // Writes into the entity's existing compound, and keys not named in writeTo are left as
        // they are.
        writeTo(entity.getPersistentData());
    }

    public void writeTo(CompoundTag data) {
        data.m_128359_(MOVEMENT_ORDER_TAG, movementOrder.id());
        data.m_128359_(COMBAT_STANCE_TAG, combatStance.id());
        // A null dimension is stored as an empty string, and guardDimensionMatches treats empty as
        // matching any dimension.
        data.m_128359_(GUARD_DIMENSION_TAG, guardDimension == null ? "" : guardDimension);
        data.m_128356_(GUARD_POS_TAG, guardCenter.m_121878_());
        // Normalised again on write, so a radius passed straight to the constructor cannot reach
        // storage outside the allowed set.
        data.m_128405_(GUARD_RADIUS_TAG, normalizeRadius(guardRadius));
        data.m_128379_(RALLY_PENDING_TAG, rallyPending);
        data.m_128356_(RALLY_POS_TAG, rallyDestination.m_121878_());
        if (forcedTarget.isPresent()) {
            data.m_128362_(FORCED_TARGET_TAG, forcedTarget.get());
            data.m_128359_(FORCED_TARGET_DIMENSION_TAG, forcedTargetDimension == null ? "" : forcedTargetDimension);
            data.m_128356_(FORCED_TARGET_ISSUED_TAG, forcedTargetIssuedAt);
            data.m_128379_(FORCED_TARGET_DIRECT_TAG, forcedTargetDirect);
        } else {
            data.m_128473_(FORCED_TARGET_TAG);
            data.m_128473_(FORCED_TARGET_DIMENSION_TAG);
            data.m_128473_(FORCED_TARGET_ISSUED_TAG);
            data.m_128473_(FORCED_TARGET_DIRECT_TAG);
        }
        data.m_128379_(DESTROY_PENDING_TAG, destroyPending);
    }

    /**
     * A new movement order cancels any pending rally and forced target. The stance, guard area,
     * rally point and destroy request are kept.
     */
    public NecromancyCommandState withMovement(NecromancyMovementOrder nextMovement) {
        return new NecromancyCommandState(
                nextMovement,
                combatStance,
                guardDimension,
                guardCenter,
                guardRadius,
                false,
                rallyDestination,
                Optional.empty(),
                "",
                0L,
                false,
                destroyPending
        );
    }

    public NecromancyCommandState withStance(NecromancyCombatStance nextStance) {
        // The target survives a stance change unless the new stance is passive and the target is
        // not direct. For example, switching to PASSIVE keeps a direct target but drops one that
        // is not direct, and a dropped target also resets its dimension, time and direct flag.
        boolean keepForcedTarget = forcedTarget.isPresent()
                && (nextStance != NecromancyCombatStance.PASSIVE || forcedTargetDirect);
        return new NecromancyCommandState(
                movementOrder,
                nextStance,
                guardDimension,
                guardCenter,
                guardRadius,
                rallyPending,
                rallyDestination,
                keepForcedTarget ? forcedTarget : Optional.empty(),
                keepForcedTarget ? forcedTargetDimension : "",
                keepForcedTarget ? forcedTargetIssuedAt : 0L,
                keepForcedTarget && forcedTargetDirect,
                destroyPending
        );
    }

    /**
     * Sets the GUARD order and records the dimension id as text. The center after m_7949_ becomes
     * both the guard center and the rally point, the rally flag is turned off, and any forced
     * target is cleared.
     */
    public NecromancyCommandState withGuard(ResourceKey<Level> dimension, BlockPos center, int radius) {
        return new NecromancyCommandState(
                NecromancyMovementOrder.GUARD,
                combatStance,
                dimension.m_135782_().toString(),
                center.m_7949_(),
                normalizeRadius(radius),
                false,
                center.m_7949_(),
                Optional.empty(),
                "",
                0L,
                false,
                destroyPending
        );
    }

    /**
     * Like withGuard, but with the rally flag on and a rally point separate from the guard center,
     * so the order stays GUARD while the rally is pending.
     */
    public NecromancyCommandState withRally(ResourceKey<Level> dimension, BlockPos guardCenter, BlockPos rallyTarget, int radius) {
        return new NecromancyCommandState(
                NecromancyMovementOrder.GUARD,
                combatStance,
                dimension.m_135782_().toString(),
                guardCenter.m_7949_(),
                normalizeRadius(radius),
                true,
                rallyTarget.m_7949_(),
                Optional.empty(),
                "",
                0L,
                false,
                destroyPending
        );
    }

    /**
     * Only the target fields change, so movement, stance, guard and rally stay as they are; the
     * target's dimension is stored as its id text.
     */
    public NecromancyCommandState withForcedTarget(ResourceKey<Level> dimension, UUID targetUuid, long issuedAt, boolean direct) {
        return new NecromancyCommandState(
                movementOrder,
                combatStance,
                guardDimension,
                guardCenter,
                guardRadius,
                rallyPending,
                rallyDestination,
                Optional.of(targetUuid),
                dimension.m_135782_().toString(),
                issuedAt,
                direct,
                destroyPending
        );
    }

    public NecromancyCommandState withoutForcedTarget() {
        // With no target there is nothing to clear, so the same instance is returned.
        if (forcedTarget.isEmpty()) {
            return this;
        }
        return new NecromancyCommandState(
                movementOrder,
                combatStance,
                guardDimension,
                guardCenter,
                guardRadius,
                rallyPending,
                rallyDestination,
                Optional.empty(),
                "",
                0L,
                false,
                destroyPending
        );
    }

    public NecromancyCommandState withoutRally() {
        // Returns the same instance when no rally is pending; otherwise only the flag drops, and
        // the rally point and target are kept.
        if (!rallyPending) {
            return this;
        }
        return new NecromancyCommandState(
                movementOrder,
                combatStance,
                guardDimension,
                guardCenter,
                guardRadius,
                false,
                rallyDestination,
                forcedTarget,
                forcedTargetDimension,
                forcedTargetIssuedAt,
                forcedTargetDirect,
                destroyPending
        );
    }

    /**
     * Either value of pending also clears the rally flag and any forced target.
     */
    public NecromancyCommandState withDestroyPending(boolean pending) {
        return new NecromancyCommandState(
                movementOrder,
                combatStance,
                guardDimension,
                guardCenter,
                guardRadius,
                false,
                rallyDestination,
                Optional.empty(),
                "",
                0L,
                false,
                pending
        );
    }

    public boolean guardDimensionMatches(ResourceKey<Level> dimension) {
        // A null or blank guard dimension matches every dimension; otherwise the stored text must
        // equal the given key's id text exactly.
        return guardDimension == null || guardDimension.isBlank() || Objects.equals(guardDimension, dimension.m_135782_().toString());
    }

    public boolean forcedTargetDimensionMatches(ResourceKey<Level> dimension) {
        // Applies the same rule to the forced target's dimension, which the copy methods set blank
        // whenever they drop a target.
        return forcedTargetDimension == null || forcedTargetDimension.isBlank() || Objects.equals(forcedTargetDimension, dimension.m_135782_().toString());
    }

    /**
     * Only 6, 12, 20 and 32 pass through unchanged; any other value, including 0 and negatives,
     * becomes DEFAULT_GUARD_RADIUS.
     */
    public static int normalizeRadius(int radius) {
        return switch (radius) {
            case 6, 12, 20, 32 -> radius;
            default -> DEFAULT_GUARD_RADIUS;
        };
    }

    public static boolean isValidDimensionId(String id) {
        // Null is rejected before m_135820_ is called; otherwise validity depends only on that
        // call returning non-null.
        return id != null && ResourceLocation.m_135820_(id) != null;
    }
}
