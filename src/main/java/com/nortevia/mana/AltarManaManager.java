/*
 * Keeps each dimension's altar state (storage level, stored mana and accepted offerings) in one
 * saved-data object keyed by block position, and offers it to other code through static methods.
 * Offerings raise an altar from Lv1 to at most Lv4, and each level sets a mana cap. A throttled
 * recharge pass adds an environment-based amount to altars near players, and withdrawals and
 * drains take that mana back out. Every method reaches the shared map through saved(), and changes
 * mark the data dirty so it is written with the world. When the mana feature is off, status,
 * withdraw, recharge and the nearest-altar queries return early, and drainNearestAltar and
 * nearestStoredMana report costs as fully covered.
 */
package com.nortevia.mana;

import com.nortevia.block.entity.TrophyPedestalBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.item.CursedItemData;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public final class AltarManaManager {
    /**
     * Range in blocks, compared as a squared distance (200² = 40000), both for the player-presence
     * check during recharge and for the nearest-altar search.
     */
    public static final int PLAYER_ALTAR_RANGE = 200;
    /**
     * Horizontal radius of the environment scan; the vertical span is fixed at ±8 blocks in
     * environmentalRecharge.
     */
    public static final int RECHARGE_RADIUS = 30;
    /**
     * Minimum game-tick gap between recharge passes; 40 ticks is the "/2s" shown by status at 20
     * ticks per second.
     */
    public static final int RECHARGE_INTERVAL_TICKS = 40;

    /**
     * Indexed by altar level; capForLevel clamps to 1..4, so entry 0 is never read.
     */
    private static final int[] CAPS = {0, 1500, 3000, 4500, 6500};
    private static final String DATA_NAME = "imode_altars";
    /**
     * 300 ticks, 15 seconds at 20 ticks per second, during which an altar reuses its last
     * environment score.
     */
    private static final int ENVIRONMENT_CACHE_TICKS = 20 * 15;

    private AltarManaManager() {
    }

    /**
     * Clamps out-of-range levels instead of throwing, e.g. 0 gives the Lv1 cap 1500 and 9 gives
     * the Lv4 cap 6500.
     */
    public static int capForLevel(int level) {
        return CAPS[Math.max(1, Math.min(4, level))];
    }

    /**
     * Returns the live entry that callers mutate directly, so it marks the data dirty on every
     * call, even for reads.
     */
    public static AltarData data(ServerLevel level, BlockPos pos) {
        registerAltar(level, pos);
        AltarSavedData saved = saved(level);
        // The key is an immutable copy, so a mutable position passed in cannot change the map key
        // later; this lookup creates a level-1 empty entry whether or not registerAltar added one.
        AltarData data = saved.altars.computeIfAbsent(pos.m_7949_(), ignored -> new AltarData());
        saved.m_77762_();
        return data;
    }

    /**
     * Adds an entry only when the block at pos is the altar block; an existing entry keeps its
     * level, mana and offerings.
     */
    public static void registerAltar(ServerLevel level, BlockPos pos) {
        if (!level.m_8055_(pos).m_60713_(ModBlocks.ALTAR.get())) {
            return;
        }

        AltarSavedData saved = saved(level);
        saved.altars.computeIfAbsent(pos.m_7949_(), ignored -> new AltarData());
        saved.m_77762_();
    }

    public static void unregisterAltar(ServerLevel level, BlockPos pos) {
        AltarSavedData saved = saved(level);
        // Marks dirty only when an entry was actually removed.
        if (saved.altars.remove(pos.m_7949_()) != null) {
            saved.m_77762_();
        }
    }

    public static boolean hasRegisteredAltarWithin(ServerLevel level, BlockPos center, int radius) {
        int radiusSqr = radius * radius;
        // Iterates a copy because validateRegisteredAltar can unregister and remove entries
        // mid-loop; the distance test runs first, so far-away entries are neither checked nor
        // pruned.
        for (Map.Entry<BlockPos, AltarData> entry : new ArrayList<>(saved(level).altars.entrySet())) {
            BlockPos pos = entry.getKey();
            if (pos.m_123331_(center) <= radiusSqr && validateRegisteredAltar(level, pos)) {
                return true;
            }
        }
        return false;
    }

    public static Component status(ServerLevel level, BlockPos pos) {
        if (!IModeFeatures.manaEnabled()) {
            return Component.m_237113_("Mana is disabled; all mana requirements are free.")
                    .m_130940_(ChatFormatting.AQUA);
        }

        // Going through data() creates the entry if missing, and a stale cache here triggers a
        // full environment scan.
        AltarData data = data(level, pos);
        int recharge = environmentalRechargeCached(level, pos, data);
        int cap = capForLevel(data.level);
        // At or above the cap the text switches to "MAX STORAGE" and the colour to gold.
        String storage = data.mana >= cap ? "MAX STORAGE" : data.mana + "/" + cap;
        return Component.m_237113_("Altar Lv" + data.level + " mana: " + storage + " | recharge +"
                + recharge + "/2s").m_130940_(data.mana >= cap ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * valid is false only when the item is not an offering; newlyRecorded is false when the altar
     * already had that offering id; invalid() reports level 1 both before and after.
     */
    public record OfferingRecord(boolean valid, boolean newlyRecorded, int oldLevel, int newLevel) {
        public static OfferingRecord invalid() {
            return new OfferingRecord(false, false, 1, 1);
        }
    }

    public static boolean isValidOffering(ItemStack stack) {
        return stack != null && !stack.m_41619_() && offeringId(stack).isPresent();
    }

    /**
     * Unlike tryApplyOffering, this records without refusing at Lv4, placing a skull, consuming
     * the item or messaging anyone.
     */
    public static OfferingRecord recordOffering(ServerLevel level, BlockPos pos, ItemStack stack) {
        Optional<ResourceLocation> offering = offeringId(stack);
        if (offering.isEmpty()) {
            return OfferingRecord.invalid();
        }

        AltarData data = data(level, pos);
        int oldLevel = data.level;
        boolean added = data.offerings.add(offering.get());
        if (added) {
            // Level follows the count of distinct offerings, 1 + n capped at 4: the first distinct
            // offering gives Lv2 and the third gives Lv4; later distinct ones are still stored but
            // the level stays 4.
            data.level = Math.min(4, 1 + data.offerings.size());
        }
        // Keeps stored mana within the cap of the resulting level.
        data.mana = Math.min(data.mana, capForLevel(data.level));
        saved(level).m_77762_();
        return new OfferingRecord(true, added, oldLevel, data.level);
    }

    /**
     * Returns false only for an empty stack or a non-offering, so the caller can handle the click
     * another way; every other path returns true, even when the offering is refused with a
     * message.
     */
    public static boolean tryApplyOffering(ServerLevel level, BlockPos pos, Player player, ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        Optional<ResourceLocation> offering = offeringId(stack);
        if (offering.isEmpty()) {
            return false;
        }

        AltarData data = data(level, pos);
        // The duplicate check runs before the Lv4 check, so a repeated offering on a full altar
        // reports the duplicate.
        if (data.offerings.contains(offering.get())) {
            player.m_5661_(Component.m_237113_("This altar already accepted that offering.")
                    .m_130940_(ChatFormatting.RED), true);
            return true;
        }
        if (data.level >= 4) {
            player.m_5661_(Component.m_237113_("This altar is already at max storage level (Lv4, "
                    + capForLevel(4) + " mana).").m_130940_(ChatFormatting.GOLD), true);
            return true;
        }

        data.offerings.add(offering.get());
        data.level = Math.min(4, 1 + data.offerings.size());
        data.mana = Math.min(data.mana, capForLevel(data.level));
        // Runs before the stack is shrunk because it reads the stack's item, and a stack shrunk to
        // empty no longer reports its item.
        placeSkullVisualIfPossible(level, pos, stack);
        // Creative-mode players keep the item.
        if (!player.m_7500_()) {
            stack.m_41774_(1);
        }
        saved(level).m_77762_();
        player.m_5661_(Component.m_237113_("Altar upgraded to Lv" + data.level + " (cap "
                + capForLevel(data.level) + " mana).").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    /**
     * Always returns true, so the interaction counts as handled whether or not mana moved.
     */
    public static boolean tryWithdrawToPlayer(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (!IModeFeatures.manaEnabled()) {
            player.m_5661_(Component.m_237113_("Mana is disabled; ritual and spell costs are free.")
                    .m_130940_(ChatFormatting.AQUA), true);
            return true;
        }

        AltarData data = data(level, pos);
        // A negative stored value is treated as 0.
        int stored = Math.max(0, data.mana);
        int current = ManaData.get(player);
        int max = ManaData.getMax(player);
        if (stored <= 0) {
            player.m_5661_(Component.m_237113_("This altar has no stored mana.")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return true;
        }
        if (!player.m_7500_() && current >= max) {
            player.m_5661_(Component.m_237113_("Your mana is already full.")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return true;
        }

        int missing = Math.max(0, max - current);
        // Creative players draw the whole store regardless of their maximum; others draw only what
        // they lack, e.g. stored 1200 and 300/500 gives 200.
        int amount = player.m_7500_() ? stored : Math.min(stored, missing);
        if (amount <= 0) {
            player.m_5661_(status(level, pos), true);
            return true;
        }
        // ManaData.add reports how much it accepted, and the altar loses only that, so a partial
        // accept leaves the rest stored.
        int added = ManaData.add(player, amount);
        if (added <= 0) {
            player.m_5661_(Component.m_237113_("Mana Burn prevents you from drawing mana.")
                    .m_130940_(ChatFormatting.RED), true);
            return true;
        }
        data.mana -= added;
        saved(level).m_77762_();
        player.m_5661_(Component.m_237113_("Drew " + added + " mana from the altar.")
                .m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    public static void rechargeLoadedAltars(ServerLevel level) {
        if (!IModeFeatures.manaEnabled()) {
            return;
        }

        AltarSavedData saved = saved(level);
        long now = level.m_46467_();
        // Throttles passes to one per RECHARGE_INTERVAL_TICKS; lastRechargeTick is not saved, so
        // the first call after loading always runs.
        if (saved.lastRechargeTick != Long.MIN_VALUE && now - saved.lastRechargeTick < RECHARGE_INTERVAL_TICKS) {
            return;
        }
        saved.lastRechargeTick = now;

        boolean dirty = false;
        // An explicit iterator lets stale entries be removed mid-loop via iterator.remove without
        // a ConcurrentModificationException.
        Iterator<Map.Entry<BlockPos, AltarData>> iterator = saved.altars.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, AltarData> entry = iterator.next();
            BlockPos pos = entry.getKey();
            // Altars in unloaded chunks keep their registration and get no mana, since their block
            // cannot be checked.
            if (!level.m_46805_(pos)) {
                continue;
            }
            // A loaded position that no longer holds the altar block is dropped from the map.
            if (!level.m_8055_(pos).m_60713_(ModBlocks.ALTAR.get())) {
                iterator.remove();
                dirty = true;
                continue;
            }

            if (!hasPlayerInRechargeRange(level, pos)) {
                continue;
            }

            AltarData data = entry.getValue();
            int cap = capForLevel(data.level);
            if (data.mana >= cap) {
                continue;
            }
            // Adds the cached environment score and clamps, e.g. cap 3000, mana 2995, recharge 8
            // gives 3000.
            data.mana = Math.min(cap, data.mana + environmentalRechargeCached(level, pos, data));
            dirty = true;
        }
        if (dirty) {
            saved.m_77762_();
        }
    }

    public record AltarManaSnapshot(BlockPos position, int storedMana) {
        /**
         * Compact constructor stores an immutable position and never a negative amount.
         */
        public AltarManaSnapshot {
            position = position == null ? null : position.m_7949_();
            storedMana = Math.max(0, storedMana);
        }
    }

    /**
     * Picks the closest altar holding mana within PLAYER_ALTAR_RANGE; because the comparison is
     * strict, equal distances keep the first entry in insertion order.
     */
    public static Optional<AltarManaSnapshot> nearestAltarSnapshot(ServerLevel level, BlockPos center) {
        if (!IModeFeatures.manaEnabled()) {
            return Optional.empty();
        }

        BlockPos bestPos = null;
        AltarData bestData = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, AltarData> entry : new ArrayList<>(saved(level).altars.entrySet())) {
            BlockPos pos = entry.getKey();
            AltarData data = entry.getValue();
            // Empty altars are skipped, so a farther altar with mana wins over a closer empty one;
            // the validation may prune dead entries as a side effect.
            if (data.mana <= 0 || !validateRegisteredAltar(level, pos)) {
                continue;
            }
            double dist = pos.m_123331_(center);
            if (dist <= PLAYER_ALTAR_RANGE * PLAYER_ALTAR_RANGE && dist < bestDist) {
                bestDist = dist;
                bestPos = pos;
                bestData = data;
            }
        }

        return bestPos == null || bestData == null
                ? Optional.empty()
                : Optional.of(new AltarManaSnapshot(bestPos, bestData.mana));
    }

    /**
     * Returns 0 for a null, unloaded, non-altar (which is also unregistered) or unregistered
     * position; it does not consult manaEnabled.
     */
    public static int storedManaAt(ServerLevel level, BlockPos altarPos) {
        if (altarPos == null || !validateRegisteredAltar(level, altarPos)) {
            return 0;
        }
        AltarData data = saved(level).altars.get(altarPos);
        return data == null ? 0 : Math.max(0, data.mana);
    }

    /**
     * All-or-nothing: returns the full amount or 0, e.g. 300 requested from an altar holding 120
     * returns 0 and leaves the 120.
     */
    public static int drainAltarAt(ServerLevel level, BlockPos altarPos, int amount) {
        if (!IModeFeatures.manaEnabled() || amount <= 0 || altarPos == null) {
            return 0;
        }
        if (!validateRegisteredAltar(level, altarPos)) {
            return 0;
        }
        AltarSavedData saved = saved(level);
        AltarData data = saved.altars.get(altarPos);
        if (data == null || data.mana < amount) {
            return 0;
        }
        data.mana -= amount;
        saved.m_77762_();
        return amount;
    }

    /**
     * With mana off, returns the requested amount (negative becomes 0) without touching any altar,
     * so callers see the cost as fully paid.
     */
    public static int drainNearestAltar(ServerLevel level, BlockPos center, int amount) {
        if (!IModeFeatures.manaEnabled()) {
            return Math.max(0, amount);
        }

        if (amount <= 0) {
            return 0;
        }

        AltarSavedData saved = saved(level);
        BlockPos bestPos = null;
        AltarData bestData = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, AltarData> entry : new ArrayList<>(saved.altars.entrySet())) {
            BlockPos pos = entry.getKey();
            AltarData data = entry.getValue();
            if (data.mana <= 0 || !validateRegisteredAltar(level, pos)) {
                continue;
            }
            double dist = pos.m_123331_(center);
            if (dist <= PLAYER_ALTAR_RANGE * PLAYER_ALTAR_RANGE && dist < bestDist) {
                bestDist = dist;
                bestPos = pos;
                bestData = data;
            }
        }

        if (bestData == null || bestPos == null) {
            return 0;
        }

        // Partial drain, unlike drainAltarAt: 300 requested from a nearest altar holding 120
        // drains and returns 120.
        int drained = Math.min(amount, bestData.mana);
        bestData.mana -= drained;
        saved.m_77762_();
        return drained;
    }

    /**
     * Integer.MAX_VALUE when mana is off, so any cost comparison passes; 0 when no altar with mana
     * is in range.
     */
    public static int nearestStoredMana(ServerLevel level, BlockPos center) {
        if (!IModeFeatures.manaEnabled()) {
            return Integer.MAX_VALUE;
        }

        return nearestAltarSnapshot(level, center).map(AltarManaSnapshot::storedMana).orElse(0);
    }

    /**
     * Scores blocks and animals around center and returns a tenth of the total, at least 1. Each
     * block matches at most one branch, in order, and once a category reaches its cap, matching
     * blocks fall through to later tests.
     */
    public static int environmentalRecharge(ServerLevel level, BlockPos center) {
        int mana = 0;
        Map<ResourceLocation, Integer> plantCounts = new HashMap<>();
        Map<ResourceLocation, List<BlockPos>> treeBases = new HashMap<>();
        int water = 0;
        int normalSkulls = 0;
        int witherSkulls = 0;
        int dragonEggs = 0;
        int banners = 0;

        // Walks a box of ±30 horizontally and ±8 vertically, then keeps only positions within
        // distance 30 in loaded chunks.
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-RECHARGE_RADIUS, -8, -RECHARGE_RADIUS),
                center.m_7918_(RECHARGE_RADIUS, 8, RECHARGE_RADIUS))) {
            if (pos.m_123331_(center) > RECHARGE_RADIUS * RECHARGE_RADIUS || !level.m_46805_(pos)) {
                continue;
            }

            BlockState state = level.m_8055_(pos);
            Block block = state.m_60734_();
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            // Blocks without a registry key are skipped because the tree and plant branches need
            // the id.
            if (id == null) {
                continue;
            }

            // Pedestals score 10 each with no cap, but only while holding an item.
            if (state.m_60713_(ModBlocks.TROPHY_PEDESTAL.get())
                    && level.m_7702_(pos) instanceof TrophyPedestalBlockEntity pedestal
                    && pedestal.hasStoredItem()) {
                mana += 10;
            } else if (state.m_60713_(Blocks.f_49990_) && water < 3) {
                mana += 5;
                water++;
            } else if ((state.m_60713_(Blocks.f_50310_)
                    || state.m_60713_(Blocks.f_50311_)
                    || state.m_60713_(Blocks.f_50314_)
                    || state.m_60713_(Blocks.f_50315_)
                    || state.m_60713_(Blocks.f_50316_)
                    || state.m_60713_(Blocks.f_50317_)) && normalSkulls < 12) {
                mana += 10;
                normalSkulls++;
            } else if ((state.m_60713_(Blocks.f_50312_) || state.m_60713_(Blocks.f_50313_)) && witherSkulls < 3) {
                mana += 35;
                witherSkulls++;
            } else if (state.m_60713_(Blocks.f_50260_) && dragonEggs < 1) {
                mana += 100;
                dragonEggs++;
            } else if (level.m_7702_(pos) instanceof BannerBlockEntity && banners < 1) {
                mana += 20;
                banners++;
            } else if (isTreeLogBlock(block) && isTreeBase(level, pos, id)) {
                ResourceLocation kind = new ResourceLocation(id.m_135827_(), treeKey(id.m_135815_()));
                List<BlockPos> bases = treeBases.computeIfAbsent(kind, ignored -> new ArrayList<>());
                // A base within 3 blocks in both x and z of an already counted base of the same
                // kind is the same tree, so a 2×2 trunk counts once.
                boolean sameTree = bases.stream()
                        .anyMatch(existing -> Math.abs(existing.m_123341_() - pos.m_123341_()) <= 3
                                && Math.abs(existing.m_123343_() - pos.m_123343_()) <= 3);
                if (!sameTree && bases.size() < 3) {
                    // Stores an immutable copy so later loop iterations cannot change the stored
                    // position.
                    bases.add(pos.m_7949_());
                    mana += 18;
                }
            } else if (isPlantBlock(block)) {
                // Plants of one kind (wild, crop and potted share a kind via plantKey) score 2
                // each, up to 3 per kind.
                ResourceLocation kind = new ResourceLocation(id.m_135827_(), plantKey(id.m_135815_()));
                int count = plantCounts.getOrDefault(kind, 0);
                if (count < 3) {
                    plantCounts.put(kind, count + 1);
                    mana += 2;
                }
            }
        }

        Map<EntityType<?>, Integer> animalCounts = new HashMap<>();
        // Animals are found in a cube, not the sphere used for blocks: the center block's box
        // widened by 30 on every side, alive ones only, up to 3 per entity type at 8 each.
        for (Animal animal : level.m_6443_(Animal.class, new AABB(center).m_82400_(RECHARGE_RADIUS), LivingEntity::m_6084_)) {
            int count = animalCounts.getOrDefault(animal.m_6095_(), 0);
            if (count < 3) {
                animalCounts.put(animal.m_6095_(), count + 1);
                mana += 8;
            }
        }

        // Integer division, e.g. 15 + 20 + 20 + 6 + 24 = 85 gives 8; an empty area gives 0 and
        // then the floor of 1.
        return Math.max(1, mana / 10);
    }

    /**
     * Maps a stack to the id stored in an altar's offering set; a non-offering maps to empty.
     */
    private static Optional<ResourceLocation> offeringId(ItemStack stack) {
        if (CursedItemData.isCursed(stack)) {
            // Every cursed item shares one id, so only one cursed offering can raise an altar's
            // level.
            return Optional.of(new ResourceLocation("imode", "cursed_item"));
        }

        Item item = stack.m_41720_();
        if (item == Items.f_42679_
                || item == Items.f_42678_
                || item == Items.f_42681_
                || item == Items.f_42680_
                || item == Items.f_42682_
                || item == Items.f_260451_
                || item == Items.f_42104_
                || item == Items.f_42686_
                || item == ModItems.PLAYER_BLOOD.get()
                || item == ModItems.HOLY_BLOOD.get()
                || item == ModItems.CORRUPTED_ASH.get()) {
            // Listed items count separately, each under its own registry id.
            return Optional.of(BuiltInRegistries.f_257033_.m_7981_(item));
        }

        Block block = Block.m_49814_(item);
        if (block instanceof CandleBlock) {
            // Every candle shares one id, so only one candle offering counts.
            return Optional.of(new ResourceLocation("imode", "any_candle"));
        }

        return Optional.empty();
    }

    private static void placeSkullVisualIfPossible(ServerLevel level, BlockPos altarPos, ItemStack stack) {
        Block above = level.m_8055_(altarPos.m_7494_()).m_60734_();
        // Acts only when the block above the altar equals that constant, so an existing block
        // there is never replaced.
        if (above != Blocks.f_50016_) {
            return;
        }

        Block block = Block.m_49814_(stack.m_41720_());
        if (block instanceof AbstractSkullBlock) {
            // Flag 3 sends the block change to clients and notifies neighbours.
            level.m_7731_(altarPos.m_7494_(), block.m_49966_(), 3);
        }
    }

    /**
     * An unloaded position returns false but stays registered; a loaded one without the altar
     * block is unregistered and returns false.
     */
    private static boolean validateRegisteredAltar(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        if (!level.m_8055_(pos).m_60713_(ModBlocks.ALTAR.get())) {
            unregisterAltar(level, pos);
            return false;
        }
        return true;
    }

    // Rescans the surroundings only when the cached value is missing, stale, or the clock went backwards.
    private static int environmentalRechargeCached(ServerLevel level, BlockPos pos, AltarData data) {
        long now = level.m_46467_();
        boolean cacheMissing = data.lastEnvironmentCheckTick == Long.MIN_VALUE;
        boolean timeMovedBackwards = !cacheMissing && now < data.lastEnvironmentCheckTick;
        boolean cacheExpired = !cacheMissing && now - data.lastEnvironmentCheckTick >= ENVIRONMENT_CACHE_TICKS;
        if (cacheMissing || timeMovedBackwards || cacheExpired) {
            data.cachedRecharge = environmentalRecharge(level, pos);
            data.lastEnvironmentCheckTick = now;
        }
        return data.cachedRecharge;
    }

    /**
     * Spectators are ignored, so they do not keep altars recharging.
     */
    private static boolean hasPlayerInRechargeRange(ServerLevel level, BlockPos pos) {
        double rangeSqr = PLAYER_ALTAR_RANGE * (double) PLAYER_ALTAR_RANGE;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_20183_().m_123331_(pos) <= rangeSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * The level's data storage loads or creates one instance under DATA_NAME and returns that same
     * instance on later calls, so every method shares one map.
     */
    private static AltarSavedData saved(ServerLevel level) {
        return level.m_8895_().m_164861_(AltarSavedData::load, AltarSavedData::new, DATA_NAME);
    }

    private static boolean isTreeLogBlock(Block block) {
        return block == Blocks.f_49999_
                || block == Blocks.f_50000_
                || block == Blocks.f_50001_
                || block == Blocks.f_50002_
                || block == Blocks.f_50003_
                || block == Blocks.f_50004_
                || block == Blocks.f_220832_
                || block == Blocks.f_271170_;
    }

    /**
     * A log is a base when the block below is not a listed log, has no id, or belongs to a
     * different tree kind, e.g. a stripped oak log on an oak log shares the kind "oak" and is not
     * a base.
     */
    private static boolean isTreeBase(ServerLevel level, BlockPos pos, ResourceLocation logId) {
        Block below = level.m_8055_(pos.m_7495_()).m_60734_();
        ResourceLocation belowId = ForgeRegistries.BLOCKS.getKey(below);
        return !isTreeLogBlock(below)
                || belowId == null
                || !treeKey(logId.m_135815_()).equals(treeKey(belowId.m_135815_()));
    }

    /**
     * Removes these substrings wherever they occur, e.g. "stripped_birch_log" and "birch_wood"
     * both give "birch".
     */
    private static String treeKey(String path) {
        return path.replace("stripped_", "")
                .replace("_log", "")
                .replace("_wood", "")
                .replace("_leaves", "");
    }

    /**
     * Removes only a leading "potted_" and a trailing "_crop", e.g. "potted_mandrake" and
     * "mandrake_crop" both give "mandrake".
     */
    private static String plantKey(String path) {
        String normalized = path.startsWith("potted_") ? path.substring("potted_".length()) : path;
        return normalized.endsWith("_crop") ? normalized.substring(0, normalized.length() - "_crop".length()) : normalized;
    }

    private static boolean isPlantBlock(Block block) {
        return block == ModBlocks.NIGHTSHADE.get()
                || block == ModBlocks.NIGHTSHADE_CROP.get()
                || block == ModBlocks.POTTED_NIGHTSHADE.get()
                || block == ModBlocks.MANDRAKE.get()
                || block == ModBlocks.MANDRAKE_CROP.get()
                || block == ModBlocks.POTTED_MANDRAKE.get()
                || block == ModBlocks.MUGWORT.get()
                || block == ModBlocks.MUGWORT_CROP.get()
                || block == ModBlocks.POTTED_MUGWORT.get()
                || block == ModBlocks.SILVER_SAGE.get()
                || block == ModBlocks.SILVER_SAGE_CROP.get()
                || block == ModBlocks.POTTED_SILVER_SAGE.get()
                || block == ModBlocks.BLOOD_NETTLE.get()
                || block == ModBlocks.BLOOD_NETTLE_CROP.get()
                || block == ModBlocks.POTTED_BLOOD_NETTLE.get()
                || block == ModBlocks.MOONFLOWER.get()
                || block == ModBlocks.MOONFLOWER_CROP.get()
                || block == ModBlocks.POTTED_MOONFLOWER.get()
                || block == ModBlocks.VERVAIN.get()
                || block == ModBlocks.VERVAIN_CROP.get()
                || block == ModBlocks.POTTED_VERVAIN.get()
                || block == ModBlocks.YARROW.get()
                || block == ModBlocks.YARROW_CROP.get()
                || block == ModBlocks.POTTED_YARROW.get()
                || block == ModBlocks.WOLFSBANE.get()
                || block == ModBlocks.WOLFSBANE_CROP.get()
                || block == ModBlocks.POTTED_WOLFSBANE.get()
                || block == Blocks.f_50034_
                || block == Blocks.f_50035_
                || block == Blocks.f_50359_
                || block == Blocks.f_50360_
                || block == Blocks.f_50111_
                || block == Blocks.f_50112_
                || block == Blocks.f_50092_
                || block == Blocks.f_50249_
                || block == Blocks.f_50250_
                || block == Blocks.f_50444_
                || block == Blocks.f_50190_
                || block == Blocks.f_50189_
                || block == Blocks.f_50130_
                || block == Blocks.f_50128_
                || block == Blocks.f_50072_
                || block == Blocks.f_50073_;
    }

    public static final class AltarData {
        /**
         * Kept within 1..4 by the offering paths and by load.
         */
        private int level = 1;
        private int mana = 0;
        /**
         * Holds the last environment score for environmentalRechargeCached; it is not saved with
         * the altar data.
         */
        private int cachedRecharge = 0;
        private long lastEnvironmentCheckTick = Long.MIN_VALUE;
        /**
         * Distinct offering ids; its size sets the level through 1 + size, capped at 4.
         */
        private final Set<ResourceLocation> offerings = new HashSet<>();

        public int level() {
            return level;
        }

        public int mana() {
            return mana;
        }
    }

    /**
     * Holds every altar of one level, keyed by immutable position in insertion order, which is
     * also the tie-break order for the nearest-altar searches.
     */
    private static final class AltarSavedData extends SavedData {
        private final Map<BlockPos, AltarData> altars = new LinkedHashMap<>();
        /**
         * The last recharge pass tick, kept in memory only and reset to "never" on load.
         */
        private long lastRechargeTick = Long.MIN_VALUE;

        /**
         * Rebuilds the map from compound entries, clamping the level to 1..4 (a missing Level
         * reads as 0 and becomes 1) and the mana to 0..cap.
         */
        static AltarSavedData load(CompoundTag tag) {
            AltarSavedData saved = new AltarSavedData();
            ListTag list = tag.m_128437_("Altars", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag altarTag = list.m_128728_(i);
                BlockPos pos = BlockPos.m_122022_(altarTag.m_128454_("Pos"));
                AltarData data = new AltarData();
                data.level = Math.max(1, Math.min(4, altarTag.m_128451_("Level")));
                data.mana = Math.max(0, Math.min(capForLevel(data.level), altarTag.m_128451_("Mana")));

                ListTag offerings = altarTag.m_128437_("Offerings", 8);
                for (int j = 0; j < offerings.size(); j++) {
                    // tryParse yields null for a malformed id, which is skipped instead of failing
                    // the load.
                    ResourceLocation id = ResourceLocation.m_135820_(offerings.m_128778_(j));
                    if (id != null) {
                        data.offerings.add(id);
                    }
                }
                saved.altars.put(pos, data);
            }
            return saved;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Map.Entry<BlockPos, AltarData> entry : altars.entrySet()) {
                CompoundTag altarTag = new CompoundTag();
                AltarData data = entry.getValue();
                altarTag.m_128356_("Pos", entry.getKey().m_121878_());
                altarTag.m_128405_("Level", data.level);
                altarTag.m_128405_("Mana", data.mana);

                ListTag offerings = new ListTag();
                for (ResourceLocation offering : data.offerings) {
                    offerings.add(StringTag.m_129297_(offering.toString()));
                }
                altarTag.m_128365_("Offerings", offerings);
                list.add(altarTag);
            }
            tag.m_128365_("Altars", list);
            return tag;
        }
    }
}
