/*
 * Runs the familiar binding rite. A declarative signature describes three nested rings and four
 * offering trays. tryStart re-checks each tray to give a specific rejection message, then
 * findTarget resolves which nearby living entity the south tray's blood came from. When every
 * check and the shared preflight pass, the four trays are consumed and the target entity is
 * discarded. A pending contract is then dropped above the focus and the cooldown is set; the
 * contract is built from the entity, the blank charm and the summed mana of the caster and the
 * nearest altar. Target resolution is the branching part: an owner UUID on the blood pins one
 * exact entity, otherwise exactly one valid entity of the blood's type must be in range.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ContractData;
import com.nortevia.contract.ContractState;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.item.BloodIdentityData;
import com.nortevia.mana.AltarManaManager;
import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

public final class FamiliarBindingRitual implements Ritual {
    public static final String ID = "familiar_binding";

    /**
     * Radius given to the signature builder for the layout search; it is separate from
     * TARGET_RANGE, which bounds only the entity search in findTarget.
     */
    private static final int SCAN_RADIUS = 32;
    /**
     * Radius in blocks around the focus centre for target entities; the number 40 also appears
     * literally in several rejection texts, so changing one means changing the others.
     */
    private static final double TARGET_RANGE = 40.0D;

    /**
     * Requires a red circle of size 3, a purple circle of size 5 and a red square of size 7, with
     * each tray checked by the predicates given here; the south tray is declared through
     * choiceOffering rather than offering.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Familiar Binding")
            .bookEntry("Rite Book II")
            .priority(475)
            .shape("red", RitualShape.CIRCLE, 3)
            .shape("purple", RitualShape.CIRCLE, 5)
            .shape("red", RitualShape.SQUARE, 7)
            .layoutShape(2)
            .offering(RitualLayoutPoint.NORTH, FamiliarBindingRitual::isBlankContract, "exact Blank Contract north")
            .choiceOffering(RitualLayoutPoint.SOUTH, FamiliarBindingRitual::isBloodItem, "valid familiar-target blood south")
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(ModItems.WEIRD_COIN.get()), "exact Weird Coin west")
            .offering(RitualLayoutPoint.EAST, FamiliarData::isBlankCharm, "exact Blank Familiar Charm east")
            .build();

    /**
     * A second arrangement (purple circle, red square, white circle) with no offerings, used only
     * so tryStart can recognise it and reply with the required ring order instead of silently not
     * matching.
     */
    private static final RitualSignature OLD_SIGNATURE = RitualSignature.builder(ID + "_old_shape", SCAN_RADIUS)
            .debugName("Old Familiar Binding")
            .shape("purple", RitualShape.CIRCLE, 3)
            .shape("red", RitualShape.SQUARE, 5)
            .shape("white", RitualShape.CIRCLE, 7)
            .layoutShape(2)
            .build();

    @Override
    public String getName() {
        return "Familiar Binding";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // Checked before any layout matching; this path returns false after marking the invocation
        // rejected, while every rejection after a layout match returns true.
        if (!IModeFeatures.canUseFamiliarRituals()) {
            RitualInvocationSystem.markRejected();
            RitualFeedback.action(player, "Familiars are disabled in this world.", ChatFormatting.RED);
            return false;
        }
        Optional<Match> match = match(level, focus);
        if (match.isEmpty()) {
            // Only consulted when the current signature fails, so a layout matching both never
            // reaches this hint; finding this arrangement claims the attempt by returning true and
            // tells the player the required order.
            if (OLD_SIGNATURE.find(level, focus).isPresent()) {
                RitualSupport.reject(player, "Familiar Binding now uses Red Circle -> Purple Circle -> Red Square.");
                return true;
            }
            return false;
        }
        Match m = match.get();

        // Trays are located relative to the detected layout shape; a missing tray becomes null and
        // is reported by the matching check below, which is why each check starts with a null
        // test.
        OfferingTrayBlockEntity north = RitualSupport.trayAt(level, m.context, m.outer, RitualLayoutPoint.NORTH).orElse(null);
        OfferingTrayBlockEntity south = RitualSupport.trayAt(level, m.context, m.outer, RitualLayoutPoint.SOUTH).orElse(null);
        OfferingTrayBlockEntity west = RitualSupport.trayAt(level, m.context, m.outer, RitualLayoutPoint.WEST).orElse(null);
        OfferingTrayBlockEntity east = RitualSupport.trayAt(level, m.context, m.outer, RitualLayoutPoint.EAST).orElse(null);
        // These checks repeat the signature predicates so the player gets a message naming the
        // first failing tray, in the order north, south, west, east.
        if (north == null || !isBlankContract(north.getStoredItem())) {
            RitualSupport.reject(player, "The north tray needs a Blank Contract.");
            return true;
        }
        if (south == null || south.getStoredItem().m_41619_() || !isBloodItem(south.getStoredItem())) {
            RitualSupport.reject(player, "The south tray needs Mundane or Cursed Blood drawn from the familiar target.");
            return true;
        }
        if (west == null || !west.getStoredItem().m_150930_(ModItems.WEIRD_COIN.get())) {
            RitualSupport.reject(player, "The west tray needs a Weird Coin.");
            return true;
        }
        if (east == null || !FamiliarData.isBlankCharm(east.getStoredItem())) {
            RitualSupport.reject(player, "The east tray needs a Blank Familiar Charm.");
            return true;
        }

        ItemStack blood = south.getStoredItem();
        ItemStack blankCharm = east.getStoredItem();
        // Only the south tray's blood decides the target; an error from the search carries the
        // precise reason and is shown as is.
        TargetSearch target = findTarget(level, focus, blood);
        if (target.error().isPresent()) {
            RitualSupport.reject(player, target.error().get());
            return true;
        }
        LivingEntity familiar = target.entity().orElse(null);
        if (familiar == null) {
            RitualSupport.reject(player, "No valid familiar target is within 40 blocks.");
            return true;
        }
        if (!FamiliarData.isValidFamiliarSource(familiar)) {
            RitualSupport.reject(player, "That creature cannot become a familiar.");
            return true;
        }

        // The mana total is read before preflight runs and is later handed to makePendingContract.
        int rarityMana = availableRarityMana(level, focus, player);
        if (!RitualSupport.preflight(level, focus, player, ID, m.context)) {
            return true;
        }
        // Built while the east tray still holds the charm stack passed in and before the familiar
        // is discarded, since both are read here.
        ItemStack pendingContract = FamiliarData.makePendingContract(familiar, blankCharm, level.f_46441_, rarityMana);

        // Consumption, discard, drop and cooldown happen only after every check and preflight have
        // succeeded, so a rejection at any earlier step leaves the trays and the entity untouched.
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.SOUTH);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.WEST);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.EAST);
        FamiliarData.safeDiscard(familiar);
        Block.m_49840_(level, focus.m_7494_(), pendingContract);
        RitualSupport.setCooldown(level, focus, ID, m.context);

        RitualFeedback.action(player, "Familiar terms prepared. Sign the contract on two red wall circles.", ChatFormatting.AQUA);
        return true;
    }

    /**
     * Keeps the signature result's context together with its layout shape so later tray lookups
     * resolve against the same detected shape.
     */
    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> new Match(result.context(), result.layoutShape()));
    }

    /**
     * A contract item counts only in the BLANK state and when not reworked; a filled or reworked
     * contract fails even though it is the same item.
     */
    private static boolean isBlankContract(ItemStack stack) {
        return stack.m_150930_(ModItems.CONTRACT.get())
                && ContractData.getState(stack) == ContractState.BLANK
                && !ReworkedContractData.isReworked(stack);
    }

    private static boolean isBloodItem(ItemStack stack) {
        return FamiliarData.isEntityBloodItem(stack);
    }

    /**
     * Clamps each source to zero before summing; for example player 30 and altar -5 give 30 + 0 =
     * 30, and a caster that is not a ServerPlayer contributes 0.
     */
    private static int availableRarityMana(ServerLevel level, BlockPos focus, Player player) {
        int playerMana = player instanceof ServerPlayer serverPlayer ? ManaData.get(serverPlayer) : 0;
        int altarMana = AltarManaManager.nearestStoredMana(level, focus);
        return Math.max(0, playerMana) + Math.max(0, altarMana);
    }

    private static TargetSearch findTarget(ServerLevel level, BlockPos focus, ItemStack blood) {
        // Blood failing either check is rejected before any entity lookup.
        if (!blood.m_41782_() || !BloodIdentityData.isEntityBlood(blood)) {
            return TargetSearch.fail("This ritual requires blood drawn from the familiar target.");
        }
        Optional<UUID> bloodOwner = BloodIdentityData.getOwnerId(blood);
        Optional<String> bloodType = BloodIdentityData.getEntityTypeId(blood);
        // The entity type id is required even when an owner UUID is present, because
        // bloodMatchesEntity compares against it on the exact-owner path too.
        if (bloodType.isEmpty()) {
            return TargetSearch.fail("The blood is missing familiar entity source data.");
        }
        // The box bounds the query; the predicate then keeps entities within 40 * 40 = 1600
        // measured from the block centre, so focus (10, 64, 10) is measured from (10.5, 64.5,
        // 10.5).
        AABB area = new AABB(focus).m_82400_(TARGET_RANGE);
        double centerX = focus.m_123341_() + 0.5D;
        double centerY = focus.m_123342_() + 0.5D;
        double centerZ = focus.m_123343_() + 0.5D;
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, area, entity -> entity.m_20275_(centerX, centerY, centerZ) <= TARGET_RANGE * TARGET_RANGE);
        // An owner UUID pins the target to that one entity; other nearby entities of the same type
        // are not considered unless the werewolf fallback applies.
        if (bloodOwner.isPresent()) {
            Optional<LivingEntity> exactSource = nearby.stream()
                    .filter(entity -> entity.m_20148_().equals(bloodOwner.get()))
                    .findFirst();
            if (exactSource.isEmpty()) {
                // With the owner out of range, werewolf blood can still bind one compatible valid
                // target; two or more are ambiguous, and none falls through to the generic failure
                // below.
                if (BloodIdentityData.isWerewolfBlood(blood)) {
                    List<LivingEntity> werewolfMatches = compatibleWerewolfTargets(nearby, blood);
                    if (werewolfMatches.size() == 1) {
                        return TargetSearch.success(werewolfMatches.get(0));
                    }
                    if (werewolfMatches.size() > 1) {
                        return TargetSearch.fail("Multiple valid werewolf familiar targets match this blood.");
                    }
                }
                // The message tells a wrong entity apart from an empty area by whether any valid
                // familiar source is nearby at all.
                boolean anyValidTarget = nearby.stream().anyMatch(FamiliarData::isValidFamiliarSource);
                return TargetSearch.fail(anyValidTarget
                        ? "The blood does not belong to this entity."
                        : "No valid familiar target is within 40 blocks.");
            }
            LivingEntity entity = exactSource.get();
            // Finding the UUID is not enough: the type or werewolf compatibility must also agree,
            // and then the entity must be a valid source.
            if (!bloodMatchesEntity(entity, bloodType, blood)) {
                return TargetSearch.fail("The blood does not belong to this entity.");
            }
            if (!FamiliarData.isValidFamiliarSource(entity)) {
                return TargetSearch.fail("That creature cannot become a familiar.");
            }
            return TargetSearch.success(entity);
        }
        // Without an owner, candidates must be valid sources that match the blood; exactly one is
        // required, so two valid entities of the blood's type in range give the ambiguity error.
        List<LivingEntity> matches = nearby.stream()
                .filter(FamiliarData::isValidFamiliarSource)
                .filter(entity -> bloodMatchesEntity(entity, bloodType, blood))
                .toList();
        if (matches.isEmpty()) {
            boolean anyValidTarget = nearby.stream().anyMatch(FamiliarData::isValidFamiliarSource);
            return TargetSearch.fail(anyValidTarget
                    ? "The blood does not belong to this entity."
                    : "No valid familiar target is within 40 blocks.");
        }
        if (matches.size() > 1) {
            return TargetSearch.fail("Multiple valid familiar targets match this blood.");
        }
        return TargetSearch.success(matches.get(0));
    }

    private static List<LivingEntity> compatibleWerewolfTargets(List<LivingEntity> nearby, ItemStack blood) {
        return nearby.stream()
                .filter(FamiliarData::isValidFamiliarSource)
                .filter(entity -> BloodIdentityData.isCompatibleWerewolfBloodTarget(blood, entity))
                .toList();
    }

    /**
     * Equal type ids match first; otherwise werewolf compatibility decides, so blood compatible
     * with a werewolf target counts as a match whatever its recorded type.
     */
    private static boolean bloodMatchesEntity(LivingEntity entity, Optional<String> bloodType, ItemStack blood) {
        if (bloodType.isPresent() && bloodType.get().equals(FamiliarData.entityTypeId(entity))) {
            return true;
        }
        return BloodIdentityData.isCompatibleWerewolfBloodTarget(blood, entity);
    }

    /**
     * context is passed to preflight and setCooldown; outer is the layout shape that trayAt and
     * consumeTray resolve the compass points against.
     */
    public record Match(RitualContext context, DetectedRitualShape outer) {
    }

    /**
     * The two factories always set exactly one of entity and error, and tryStart checks error
     * first.
     */
    private record TargetSearch(Optional<LivingEntity> entity, Optional<String> error) {
        private static TargetSearch success(LivingEntity entity) {
            return new TargetSearch(Optional.of(entity), Optional.empty());
        }

        private static TargetSearch fail(String error) {
            return new TargetSearch(Optional.empty(), Optional.of(error));
        }
    }
}
