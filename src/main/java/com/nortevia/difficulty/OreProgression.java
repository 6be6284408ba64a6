/*
 * Defines eight gated ore families, each tied to a block tag and the zone from which it may be
 * mined. classify maps a block state to its family. isUnlocked compares a zone from
 * DifficultyZoneManager against the family's threshold unless the unlock-all feature flag is set,
 * and replacementFor picks the block that takes a locked ore's place. The two description methods
 * turn the same checks into text for ZoneInfo.
 */
package com.nortevia.difficulty;

import com.nortevia.config.IModeFeatures;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Constants are declared in ascending unlock zone; classify returns the first tag match and
 * nextUnlockDescription takes the first locked entry, so both depend on this order.
 */
public enum OreProgression {
    COAL(1, "Coal", BlockTags.f_144262_),
    COPPER(2, "Copper", BlockTags.f_144264_),
    IRON(3, "Iron", BlockTags.f_144258_),
    REDSTONE(4, "Redstone", BlockTags.f_144260_),
    LAPIS(5, "Lapis", BlockTags.f_144261_),
    GOLD(6, "Gold", BlockTags.f_13043_),
    EMERALD(7, "Emerald", BlockTags.f_144263_),
    DIAMOND(8, "Diamond", BlockTags.f_144259_);

    private final int unlockZone;
    private final String displayName;
    private final TagKey<Block> blockTag;

    OreProgression(int unlockZone, String displayName, TagKey<Block> blockTag) {
        this.unlockZone = unlockZone;
        this.displayName = displayName;
        this.blockTag = blockTag;
    }

    public int unlockZone() {
        return unlockZone;
    }

    public String displayName() {
        return displayName;
    }

    public boolean matches(BlockState state) {
        return state.m_204336_(blockTag);
    }

    /**
     * The unlock-all feature flag overrides the zone check, making every ore mineable anywhere.
     */
    public boolean isUnlocked(int zone) {
        return IModeFeatures.unlockAllZoneContent() || zone >= unlockZone;
    }

    /**
     * Returns null for any block outside the eight tags, so callers must null-check before using
     * the result.
     */
    @Nullable
    public static OreProgression classify(BlockState state) {
        for (OreProgression ore : values()) {
            if (ore.matches(state)) {
                return ore;
            }
        }
        return null;
    }

    /**
     * Zone 3 yields "Coal, Copper, Iron"; zone 0 unlocks nothing unless the override is on, and
     * the empty join is reported as "none".
     */
    public static String unlockedDescription(int zone) {
        String unlocked = Arrays.stream(values())
                .filter(ore -> ore.isUnlocked(zone))
                .map(OreProgression::displayName)
                .collect(Collectors.joining(", "));
        return unlocked.isBlank() ? "none" : unlocked;
    }

    /**
     * Relies on declaration order to find the lowest locked threshold: zone 3 gives "Redstone at
     * zone 4", and any zone of 8 or more gives the all-unlocked text.
     */
    public static String nextUnlockDescription(int zone) {
        return Arrays.stream(values())
                .filter(ore -> !ore.isUnlocked(zone))
                .findFirst()
                .map(ore -> ore.displayName + " at zone " + ore.unlockZone)
                .orElse("all vanilla Overworld ores unlocked");
    }

    // Listed ore blocks are replaced with deepslate, all others with stone.
    public static BlockState replacementFor(BlockState oreState) {
        // The check compares block identity rather than tags, and the replacement is a default
        // state, so no property of the ore state carries over.
        Block block = oreState.m_60734_();
        if (block == Blocks.f_152469_
                || block == Blocks.f_152506_
                || block == Blocks.f_152468_
                || block == Blocks.f_152472_
                || block == Blocks.f_152473_
                || block == Blocks.f_152467_
                || block == Blocks.f_152479_
                || block == Blocks.f_152474_) {
            return Blocks.f_152550_.m_49966_();
        }
        return Blocks.f_50069_.m_49966_();
    }
}
