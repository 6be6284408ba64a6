/*
 * Runs an exorcism rite: tryStart checks a world feature flag and then matches the layout.
 * validateAndExecute checks for a filled Spirit Jar at the north point, Mugwort-family and
 * Silver-Sage-family offerings on the west and east trays, and four lit corner braziers. Mana cost
 * and the instability profile both scale with the jar's spirit level. Mana is committed and
 * instability rolled; a failed roll runs fail, and a passed roll pauses the invocation, with
 * succeed also reached through the post-green branch. The reward is drawn by weight from every
 * registered item, using a candidate list built once and cached in a static field.
 */
package com.nortevia.ritual;

import com.nortevia.block.SpiritJarBlock;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.block.entity.SpiritJarBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualItemRequirement;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;
import com.nortevia.spirit.SpiritJarData;
import com.nortevia.spirit.SpiritLevelData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps no per-instance state, so every method that does work is static, and the signature's
 * custom matcher can call the same matching code as matchCandidate.
 */
public final class ExorcismRitual implements Ritual {
    public static final String ID = "exorcism";
    private static final String DEBUG_NAME = "Exorcism";
    private static final String BOOK_ENTRY = "Rite Book II";
    private static final int PRIORITY = 470;
    private static final int SCAN_RADIUS = 40;
    /**
     * Cost at the top of the spirit-level curve. It is only used for the static PROFILE; a real
     * attempt prices itself through requiredManaForLevel.
     */
    private static final int MAX_REQUIRED_MANA = 2000;
    private static final int COOLDOWN_TICKS = 400;
    /**
     * Null until rewardCandidates() first runs, then holds an immutable list shared by all later
     * reward rolls.
     */
    private static List<RewardCandidate> rewardCandidates;

    /**
     * Static profile reported by instabilityProfile(). validateAndExecute does not use it; it
     * builds its own profile from the jar's spirit level with profileForMana.
     */
    private static final RitualInstabilityProfile PROFILE = RitualInstabilityProfile.builder()
            .baseInstability(8.0)
            .requiredMana(MAX_REQUIRED_MANA)
            .powerTier(RitualPowerTier.EXTREME)
            .tag(RitualInstabilityTag.PURIFICATION)
            .tag(RitualInstabilityTag.DEATH)
            .tag(RitualInstabilityTag.SOUL)
            .censerPreference(RitualCenserPreference.stabilizing(PotioncraftingManager.Herb.MUGWORT))
            .censerPreference(RitualCenserPreference.stabilizing(PotioncraftingManager.Herb.SILVER_SAGE))
            .brazierPreference(new RitualBrazierPreference(RitualLayoutPoint.NORTH_WEST, RitualPreferredFire.SOUL,
                    0, 3))
            .brazierPreference(new RitualBrazierPreference(RitualLayoutPoint.NORTH_EAST, RitualPreferredFire.SOUL,
                    0, 3))
            .brazierPreference(new RitualBrazierPreference(RitualLayoutPoint.SOUTH_WEST, RitualPreferredFire.SOUL,
                    0, 3))
            .brazierPreference(new RitualBrazierPreference(RitualLayoutPoint.SOUTH_EAST, RitualPreferredFire.SOUL,
                    0, 3))
            .finalClamp(5.0, 80.0)
            .build();

    /**
     * The customMatcher reruns the full shape match, so the signature only accepts a focus where
     * matchExorcism also succeeds, not just where offerings and fires line up.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName(DEBUG_NAME)
            .bookEntry(BOOK_ENTRY)
            .priority(PRIORITY)
            .choiceOffering(RitualLayoutPoint.WEST, ExorcismRitual::isMugwort,
                    "Mugwort family west")
            .choiceOffering(RitualLayoutPoint.EAST, ExorcismRitual::isSilverSage,
                    "Silver Sage family east")
            .anyFire(RitualLayoutPoint.NORTH_WEST)
            .anyFire(RitualLayoutPoint.NORTH_EAST)
            .anyFire(RitualLayoutPoint.SOUTH_WEST)
            .anyFire(RitualLayoutPoint.SOUTH_EAST)
            .customMatcher((level, focus) -> matchExorcism(level, focus).isPresent())
            .build();

    @Override
    public String getName() {
        return DEBUG_NAME;
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public Optional<RitualMatchResult> matchCandidate(ServerLevel level, BlockPos focusPos) {
        return matchExorcism(level, focusPos);
    }

    @Override
    public RitualInstabilityProfile instabilityProfile() {
        return PROFILE;
    }

    /**
     * Returns false only when the feature is off or the layout does not match. Once a match exists
     * it returns true even if validateAndExecute later rejects the attempt.
     */
    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        if (!IModeFeatures.exorcismEnabled()) {
            RitualInvocationSystem.markRejected();
            RitualFeedback.action(player, "Exorcism is disabled in this world.", ChatFormatting.RED);
            return false;
        }
        Optional<RitualMatchResult> result = matchExorcism(level, focus);
        if (result.isEmpty()) {
            return false;
        }
        validateAndExecute(level, focus, player, result.get());
        return true;
    }

    /**
     * All three shapes must sit at the focus. Only the black cross may be rotated; both circles
     * use the fixed-orientation matcher. The red circle becomes the layout shape, which supplies
     * the component positions used for the jar, trays and braziers.
     */
    private static Optional<RitualMatchResult> matchExorcism(ServerLevel level, BlockPos focus) {
        RitualContext context = RitualScanner.scan(level, focus, SCAN_RADIUS);
        Optional<DetectedRitualShape> outer = RitualExactShapeMatcher.atFocusAnyRotation(context, "black", RitualShape.CROSS, 3);
        Optional<DetectedRitualShape> middle = RitualExactShapeMatcher.atFocus(context, "yellow", RitualShape.CIRCLE, 7);
        Optional<DetectedRitualShape> inner = RitualExactShapeMatcher.atFocus(context, "red", RitualShape.CIRCLE, 9);
        if (outer.isEmpty() || middle.isEmpty() || inner.isEmpty()) {
            return Optional.empty();
        }
        // The offering requirements repeat the choice offerings declared in SIGNATURE, so both
        // paths demand the same herbs on the same sides.
        return Optional.of(new RitualMatchResult(ID, context, List.of(outer.get(), middle.get(), inner.get()), inner.get(),
                PRIORITY, DEBUG_NAME, BOOK_ENTRY, 3, 7,
                List.of(new RitualItemRequirement(RitualLayoutPoint.WEST, ExorcismRitual::isMugwort,
                        "Mugwort family west", RitualOfferingMode.CHOICE_REQUIRED),
                        new RitualItemRequirement(RitualLayoutPoint.EAST, ExorcismRitual::isSilverSage,
                                "Silver Sage family east", RitualOfferingMode.CHOICE_REQUIRED))));
    }

    private static void validateAndExecute(ServerLevel level, BlockPos focus, Player player, RitualMatchResult match) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            RitualSupport.reject(player, "Only a player can perform exorcism.");
            return;
        }
        // Cooldown check (before any mana is spent)
        if (RitualCooldownManager.isOnCooldown(level, ID, focus)) {
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, "The exorcism ritual is still cooling down.", ChatFormatting.RED);
            return;
        }
        // The jar is looked up at the north point of the matched layout, not searched for.
        BlockPos jarPos = match.componentPosition(RitualLayoutPoint.NORTH);
        SpiritJarBlockEntity jar = spiritJarAt(level, jarPos);
        if (jar == null) {
            // This only changes the wording of the rejection: any jar holding a spirit near the
            // focus means the player placed one, but not at the north point.
            if (hasFilledJarInWrongPosition(level, focus, match.layoutShape())) {
                RitualSupport.reject(player, "The filled Spirit Jar must be placed at the north ritual position.");
            } else {
                RitualSupport.reject(player, "A filled Spirit Jar is required at the north position.");
            }
            return;
        }
        BlockState jarState = level.m_8055_(jarPos);
        // Three separate checks must all pass: the block state must report FILLED, and the block
        // entity must also hold a spirit.
        if (!jarState.m_61138_(SpiritJarBlock.FILLED)
                || !jarState.m_61143_(SpiritJarBlock.FILLED)
                || !jar.hasSpirit()) {
            RitualSupport.reject(player, "The jar is empty.");
            return;
        }
        // The spirit tag is normalized before use. An empty result is treated the same as an
        // unfilled jar, so a jar marked filled with no usable data is still rejected.
        CompoundTag storedSpirit = SpiritJarData.normalizeStoredSpirit(jar.getSpirit());
        if (storedSpirit.m_128456_()) {
            RitualSupport.reject(player, "The jar is empty.");
            return;
        }
        OfferingTrayBlockEntity west = match.tray(level, RitualLayoutPoint.WEST).orElse(null);
        OfferingTrayBlockEntity east = match.tray(level, RitualLayoutPoint.EAST).orElse(null);
        // A missing tray and a tray holding the wrong herb give the same message.
        if (west == null || !isMugwort(west.getStoredItem())) {
            RitualSupport.reject(player, "The west tray needs Mugwort.");
            return;
        }
        if (east == null || !isSilverSage(east.getStoredItem())) {
            RitualSupport.reject(player, "The east tray needs Silver Sage.");
            return;
        }

        // Only soul fire is counted; any burning brazier meets the requirement, and the count is
        // passed on to succeed.
        int soulFireBraziers = 0;
        for (RitualLayoutPoint point : List.of(RitualLayoutPoint.NORTH_WEST, RitualLayoutPoint.NORTH_EAST,
                RitualLayoutPoint.SOUTH_WEST, RitualLayoutPoint.SOUTH_EAST)) {
            RitualBrazierBlockEntity brazier = burningBrazierAt(level, match, point);
            if (brazier == null) {
                // The first unlit or missing corner rejects the whole attempt before any mana is
                // captured.
                RitualSupport.reject(player, "All four corner braziers must be lit.");
                return;
            }
            if (brazier.isSoulFire()) {
                soulFireBraziers++;
            }
        }

        // The level is clamped here and again in requiredManaForLevel and reward, so out-of-range
        // stored values never reach the pricing or reward formulas.
        int spiritLevel = SpiritLevelData.clamp(storedSpirit.m_128451_("SpiritLevel"));
        int requiredMana = requiredManaForLevel(spiritLevel);

        // The post-green pass skips the funding check, instability roll and mana commit. It
        // captures mana again only to pass the altar mana figure to succeed, and sets the success
        // cooldown.
        if (RitualInvocationSystem.isPostGreenExecution(ID)) {
            RitualManaTransaction snapshot = RitualManaTransaction.capture(level, focus, player, requiredMana);
            RitualCooldownManager.setCooldown(level, ID, focus, COOLDOWN_TICKS);
            succeed(level, focus, player, jarPos, storedSpirit, match, snapshot.availableAltarMana(),
                    spiritLevel, soulFireBraziers);
            return;
        }

        RitualManaTransaction mana = RitualManaTransaction.capture(level, focus, player, requiredMana);
        // The funding check runs before instability is calculated, so an underfunded attempt
        // spends nothing and shows no instability summary.
        if (!RitualSupport.requireMinimumFunding(player, ID, mana)) {
            return;
        }

        // The instability calculation is handed the uncommitted capture, so it sees the same mana
        // the player is about to pay.
        RitualInstabilityProfile dynamicProfile = profileForMana(requiredMana, spiritLevel);
        RitualInstabilityResult instability = RitualInstabilityCalculator.calculate(
                RitualInstabilityContext.of(level, focus, player, ID, match, dynamicProfile, mana));
        if (instability.finalInstability() > 0.0) {
            RitualFeedback.action(player, instability.playerSummary(), ChatFormatting.DARK_PURPLE);
        }
        // Mana is re-validated at commit time; if the balance changed since capture, the attempt
        // stops before any roll, and the jar and trays are left untouched.
        RitualManaPayment payment = RitualSupport.commitMana(level, player, mana);
        if (!payment.paid()) {
            RitualSupport.reject(player, "Exorcism mana changed before commitment: "
                    + payment.failureReason() + ".");
            return;
        }

        // The roll uses the level's shared random source. Severity is only derived on failure and
        // is null otherwise, and that null is passed to the debug trace.
        RitualInstabilityRoll roll = instability.roll(level.f_46441_);
        RitualFailureSeverity severity = roll.failed()
                ? RitualSupport.severityFor(instability.finalInstability()) : null;
        RitualInstabilityDebugTrace.complete(player, ID, true, instability, roll,
                severity, severity, payment);
        if (roll.failed()) {
            // Failure cooldown
            RitualCooldownManager.setCooldown(level, ID, focus, COOLDOWN_TICKS);
            fail(level, focus, serverPlayer, jarPos, storedSpirit, match);
            return;
        }

        // Success pauses the invocation until after the green stage and returns here through the
        // post-green branch above. In the first pass the pause ends the method here, so the
        // success effects run once, in the post-green pass.
        RitualInvocationSystem.pauseUntilAfterGreen(ID);
        succeed(level, focus, player, jarPos, storedSpirit, match, mana.availableAltarMana(),
                spiritLevel, soulFireBraziers);
    }

    /**
     * Same tags, censers, clamp and soul-fire corner preferences as PROFILE, but base instability
     * and required mana follow the spirit level. Example: level 1 gives base 8, matching PROFILE;
     * level 4 gives 8 + 3 × 5 = 23. The result is then clamped to 5 through 80.
     */
    private static RitualInstabilityProfile profileForMana(int requiredMana, int spiritLevel) {
        RitualInstabilityProfile.Builder builder = RitualInstabilityProfile.builder()
                .baseInstability(8.0 + Math.max(0, spiritLevel - 1) * 5.0)
                .requiredMana(requiredMana)
                .powerTier(RitualPowerTier.EXTREME)
                .tag(RitualInstabilityTag.PURIFICATION)
                .tag(RitualInstabilityTag.DEATH)
                .tag(RitualInstabilityTag.SOUL)
                .censerPreference(RitualCenserPreference.stabilizing(PotioncraftingManager.Herb.MUGWORT))
                .censerPreference(RitualCenserPreference.stabilizing(PotioncraftingManager.Herb.SILVER_SAGE))
                .finalClamp(5.0, 80.0);
        for (RitualLayoutPoint point : List.of(RitualLayoutPoint.NORTH_WEST,
                RitualLayoutPoint.NORTH_EAST, RitualLayoutPoint.SOUTH_WEST,
                RitualLayoutPoint.SOUTH_EAST)) {
            builder.brazierPreference(new RitualBrazierPreference(point,
                    RitualPreferredFire.SOUL, 0, 3));
        }
        return builder.build();
    }

    /**
     * Linear price starting at 500 and adding about 166.67 per level above 1. Level 4 gives 500 +
     * round(3 × 166.66667) = 1000; level 10 would give 2000, equal to MAX_REQUIRED_MANA.
     */
    static int requiredManaForLevel(int spiritLevel) {
        int level = SpiritLevelData.clamp(spiritLevel);
        return 500 + Math.round((level - 1) * 166.66667F);
    }

    /**
     * The jar at jarPos is acted on and both trays are consumed before the reward is rolled. fail
     * performs the same three steps, so the offerings are used up whichever way the roll goes.
     */
    private static void succeed(ServerLevel level, BlockPos focus, Player player, BlockPos jarPos,
                                CompoundTag storedSpirit, RitualMatchResult match, int altarMana,
                                int spiritLevel, int soulFireBraziers) {
        level.m_46961_(jarPos, false);
        match.consumeTray(level, RitualLayoutPoint.WEST);
        match.consumeTray(level, RitualLayoutPoint.EAST);

        ItemStack reward = reward(level, focus, altarMana, spiritLevel, soulFireBraziers);
        // The reward is spawned as a world item half a block in and three quarters up from the
        // focus block's corner, not put into the player's inventory.
        ItemEntity rewardEntity = new ItemEntity(level, focus.m_123341_() + 0.5, focus.m_123342_() + 0.75, focus.m_123343_() + 0.5, reward);
        rewardEntity.m_32060_();
        level.m_7967_(rewardEntity);

        level.m_5594_(null, focus, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.8F, 1.35F);
        level.m_8767_(ParticleTypes.f_123745_, focus.m_123341_() + 0.5, focus.m_123342_() + 0.8, focus.m_123343_() + 0.5,
                80, 1.4, 0.6, 1.4, 0.04);
        RitualFeedback.action(player, "The spirit has been exorcised.", ChatFormatting.AQUA);
    }

    /**
     * markRejected is called first, so the invocation system treats a failed roll as a rejection
     * even though mana was already committed.
     */
    private static void fail(ServerLevel level, BlockPos focus, ServerPlayer player, BlockPos jarPos,
                             CompoundTag storedSpirit, RitualMatchResult match) {
        RitualInvocationSystem.markRejected();
        level.m_46961_(jarPos, false);
        match.consumeTray(level, RitualLayoutPoint.WEST);
        match.consumeTray(level, RitualLayoutPoint.EAST);

        // The possession effect is built from the jar's stored spirit, which is why the tag is
        // passed through from validateAndExecute.
        ExorcismFailureData.apply(player, storedSpirit);
        // The sound is only played here when the invocation system is not presenting the current
        // attempt.
        if (!RitualInvocationSystem.isPresentingCurrentAttempt()) {
            level.m_5594_(null, focus, SoundEvents.f_12563_, SoundSource.PLAYERS, 0.6F, 1.8F);
        }
        level.m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20227_(0.7), player.m_20189_(),
                80, 0.8, 0.8, 0.8, 0.08);
        RitualFeedback.action(player, "The exorcism failed. The spirit has possessed you.", ChatFormatting.DARK_RED);
    }

    /**
     * Weighted draw over all candidates. roll is drawn from 0 to totalWeight − 1, and each
     * candidate's weight is subtracted until roll goes negative. Example with weights 1000, 500,
     * 25 (total 1525) and roll 1200: 1200 − 1000 = 200, then 200 − 500 = −300, so the second
     * candidate wins.
     */
    private static ItemStack reward(ServerLevel level, BlockPos focus, int altarMana,
                                    int spiritLevel, int soulFireBraziers) {
        int levelValue = SpiritLevelData.clamp(spiritLevel);
        List<RewardCandidate> candidates = rewardCandidates();
        int totalWeight = 0;
        for (RewardCandidate candidate : candidates) {
            totalWeight += effectiveWeight(candidate.tier(), levelValue);
        }
        // Every weight is at least 1, so in practice this fallback only triggers when the
        // candidate list is empty.
        if (candidates.isEmpty() || totalWeight <= 0) {
            return new ItemStack(Items.f_42329_);
        }
        int roll = level.f_46441_.m_188503_(totalWeight);
        // The last candidate is preset so that selected is never null, even if the subtraction
        // loop ends without going negative.
        RewardCandidate selected = candidates.get(candidates.size() - 1);
        for (RewardCandidate candidate : candidates) {
            roll -= effectiveWeight(candidate.tier(), levelValue);
            if (roll < 0) {
                selected = candidate;
                break;
            }
        }
        int count = rewardCount(selected, levelValue, level.f_46441_);
        return new ItemStack(selected.item(), count);
    }

    /**
     * Built on first use from the item registry, skipping one fixed item and any item without a
     * registry id. The list keeps registry iteration order, which the weighted draw depends on.
     */
    private static List<RewardCandidate> rewardCandidates() {
        if (rewardCandidates != null) {
            return rewardCandidates;
        }
        List<RewardCandidate> candidates = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item == Items.f_41852_) {
                continue;
            }
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id == null) {
                continue;
            }
            candidates.add(new RewardCandidate(item, rewardTier(item, id)));
        }
        rewardCandidates = List.copyOf(candidates);
        return rewardCandidates;
    }

    /**
     * The checks are ordered, and the first hit wins, so a name matching several lists takes the
     * highest tier. Example: "redstone" contains "stone" but is caught by the "redstone" fragment
     * first and becomes UNCOMMON. "diamond_block" is caught by the first RARE list. Matching is by
     * substring on the lower-cased path only, so "pickaxe" also matches "axe".
     */
    private static RewardTier rewardTier(Item item, ResourceLocation id) {
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        ItemStack stack = item.m_7968_();
        Rarity rarity = stack.m_41791_();
        if (isSpecialRewardId(id, path)) {
            return RewardTier.SPECIAL;
        }

        if (rarity == Rarity.EPIC
                || containsAny(path, "netherite", "diamond_block", "emerald_block", "elytra",
                "totem_of_undying", "nether_star", "beacon", "conduit", "enchanted_golden_apple",
                "ancient_debris", "shulker_box", "ender_chest")) {
            return RewardTier.RARE;
        }

        // Rare-rarity items, block items whose block is an EntityBlock, and the listed names all
        // land in RARE as well, alongside the epic tier above.
        if (rarity == Rarity.RARE
                || item instanceof BlockItem blockItem && blockItem.m_40614_() instanceof EntityBlock
                || containsAny(path, "diamond", "emerald", "enchanted_book", "spawn_egg",
                "trident", "heart_of_the_sea", "nautilus_shell", "end_crystal", "experience_bottle")) {
            return RewardTier.RARE;
        }

        if (rarity == Rarity.UNCOMMON
                || stack.m_41741_() == 1
                || containsAny(path, "gold", "iron", "redstone", "lapis", "amethyst",
                "ender_pearl", "blaze_rod", "ghast_tear", "potion", "saddle", "name_tag",
                "sword", "pickaxe", "axe", "helmet", "chestplate", "leggings", "boots")) {
            return RewardTier.UNCOMMON;
        }

        if (containsAny(path, "dirt", "stone", "cobblestone", "sand", "gravel", "netherrack",
                "deepslate", "tuff", "calcite", "clay", "mud", "grass", "leaves", "log", "wood",
                "planks", "seeds", "sapling", "flower", "wool", "terracotta", "concrete", "glass",
                "brick")) {
            return RewardTier.MUNDANE;
        }

        // Anything not matched by a named list or a rarity ends up COMMON.
        return RewardTier.COMMON;
    }

    /**
     * The namespace is not checked for the fragment list, so any item whose path contains one of
     * these fragments counts as SPECIAL. Only the "light" entry is matched by its full id.
     */
    private static boolean isSpecialRewardId(ResourceLocation id, String path) {
        if (id.equals(new ResourceLocation("minecraft", "light"))) {
            return true;
        }
        return containsAny(path, "bedrock", "barrier", "command_block", "structure_block",
                "structure_void", "jigsaw", "debug_stick", "knowledge_book",
                "end_portal_frame", "spawner", "dragon_egg");
    }

    private static boolean containsAny(String value, String... fragments) {
        for (String fragment : fragments) {
            if (value.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Higher spirit levels shift weight toward scarcer tiers while MUNDANE stays flat. At level 5,
     * RARE becomes round(25 × 2.2) = 55 and SPECIAL becomes round(2 × 4.0) = 8, while MUNDANE
     * stays at 1000. The floor of 1 keeps every candidate drawable.
     */
    private static int effectiveWeight(RewardTier tier, int spiritLevel) {
        float multiplier = switch (tier) {
            case COMMON -> 1.0F + (spiritLevel - 1) * 0.02F;
            case UNCOMMON -> 1.0F + (spiritLevel - 1) * 0.10F;
            case RARE -> 1.0F + (spiritLevel - 1) * 0.30F;
            case SPECIAL -> 1.0F + (spiritLevel - 1) * 0.75F;
            case MUNDANE -> 1.0F;
        };
        return Math.max(1, Math.round(tier.baseWeight * multiplier));
    }

    /**
     * The tier cap is limited by the item's own stack limit and then floored at 1. The count is
     * uniform from the minimum to the cap. Examples: COMMON at level 3 has cap 16 and gives 1 to
     * 16; MUNDANE at level 1 has cap 16 and minimum 8, giving 8 to 16; RARE at level 1 has cap 1
     * and always gives 1.
     */
    private static int rewardCount(RewardCandidate candidate, int spiritLevel, RandomSource random) {
        int stackLimit = Math.max(1, candidate.item().m_7968_().m_41741_());
        int cap = switch (candidate.tier()) {
            case MUNDANE -> 16 + (spiritLevel - 1) * 6;
            case COMMON -> 4 + spiritLevel * 4;
            case UNCOMMON -> 1 + spiritLevel * 2;
            // Integer division: the RARE cap grows by one every two levels above 1.
            case RARE -> 1 + (spiritLevel - 1) / 2;
            case SPECIAL -> 1 + Math.round((spiritLevel - 1) * (2.0F / 3.0F));
        };
        cap = Math.max(1, Math.min(stackLimit, cap));
        int minimum = candidate.tier() == RewardTier.MUNDANE
                ? Math.max(1, cap / 2)
                : 1;
        return minimum + random.m_188503_(cap - minimum + 1);
    }

    /**
     * baseWeight is the draw weight at spirit level 1. Registry order, not declaration order,
     * decides draw order.
     */
    private enum RewardTier {
        MUNDANE(1000),
        COMMON(500),
        UNCOMMON(120),
        RARE(25),
        SPECIAL(2);

        private final int baseWeight;

        RewardTier(int baseWeight) {
            this.baseWeight = baseWeight;
        }
    }

    private record RewardCandidate(Item item, RewardTier tier) {
    }

    /**
     * Returns null unless all three checks pass: the level check on pos, the block being a
     * SpiritJarBlock, and the block entity being a SpiritJarBlockEntity.
     */
    private static SpiritJarBlockEntity spiritJarAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return null;
        }
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof SpiritJarBlock)) {
            return null;
        }
        return level.m_7702_(pos) instanceof SpiritJarBlockEntity jar ? jar : null;
    }

    /**
     * Searches a box around the focus, one block above and below it. The half-width is the layout
     * shape's size plus 4, or 14 when no shape is given. For example, a size of 3 gives radius 7,
     * a 15 by 3 by 15 box. It only runs after the north lookup failed, so any jar holding a spirit
     * found here is elsewhere.
     */
    private static boolean hasFilledJarInWrongPosition(ServerLevel level, BlockPos focus,
                                                       DetectedRitualShape outer) {
        int radius = outer == null ? 14 : outer.getSize() + 4;
        for (BlockPos check : BlockPos.m_121940_(focus.m_7918_(-radius, -1, -radius),
                focus.m_7918_(radius, 1, radius))) {
            if (!level.m_46805_(check)
                    || !(level.m_7702_(check) instanceof SpiritJarBlockEntity jar)
                    || !jar.hasSpirit()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts a burning brazier at the component position or one block above or below it,
     * returning the first one found and skipping positions that fail the level check.
     */
    private static RitualBrazierBlockEntity burningBrazierAt(ServerLevel level, RitualMatchResult match,
                                                             RitualLayoutPoint point) {
        BlockPos pos = match.componentPosition(point);
        for (BlockPos checkPos : BlockPos.m_121940_(pos.m_7918_(0, -1, 0), pos.m_7918_(0, 1, 0))) {
            if (!level.m_46805_(checkPos)) {
                continue;
            }
            if (level.m_7702_(checkPos) instanceof RitualBrazierBlockEntity brazier && brazier.isBurning()) {
                return brazier;
            }
        }
        return null;
    }

    /**
     * Any of four forms counts as Mugwort: the block's item, the herb, the dried herb, or the
     * extract.
     */
    private static boolean isMugwort(ItemStack stack) {
        return stack.m_150930_(ModBlocks.MUGWORT.get().m_5456_())
                || stack.m_150930_(ModItems.MUGWORT_HERB.get())
                || stack.m_150930_(ModItems.DRIED_MUGWORT.get())
                || stack.m_150930_(ModItems.MUGWORT_EXTRACT.get());
    }

    /**
     * Accepts the block's item, the herb, the dried herb, or the blessed oil, mirroring isMugwort
     * for the east tray.
     */
    private static boolean isSilverSage(ItemStack stack) {
        return stack.m_150930_(ModBlocks.SILVER_SAGE.get().m_5456_())
                || stack.m_150930_(ModItems.SILVER_SAGE_HERB.get())
                || stack.m_150930_(ModItems.DRIED_SILVER_SAGE.get())
                || stack.m_150930_(ModItems.BLESSED_SAGE_OIL.get());
    }
}
