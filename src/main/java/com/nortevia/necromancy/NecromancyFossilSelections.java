/*
 * Picks what kind of body a fossil holds, and how well preserved it is, from where it is found.
 * inferContext reads the level and position once into a FossilContext. rollBodyType routes on that
 * context's dimension and flags: it first tries small-chance boss rolls and falls back to a
 * weighted table when none hits. rollTier draws a preservation tier on its own. Every table goes
 * through weighted, which walks cumulative weights against a single draw; no state is kept between
 * calls, and all randomness comes from the caller's RandomSource.
 */
package com.nortevia.necromancy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class NecromancyFossilSelections {
    /**
     * These tier weights add up to exactly 100 (50+28+14+6+2), so each one reads directly as a
     * share out of 100 in rollTier.
     */
    private static final int FRAGMENTED_WEIGHT = 50;
    private static final int WEATHERED_WEIGHT = 28;
    private static final int PRESERVED_WEIGHT = 14;
    private static final int INTACT_WEIGHT = 6;
    private static final int PRISTINE_WEIGHT = 2;

    /**
     * Each boss denominator is the bound of one draw that must come out 0. The corrupted knight's
     * value is only used to derive a success count, 1000 * 0.002 = 2, inside the shared samurai
     * draw of 2000.
     */
    private static final int CORRUPTED_KNIGHT_CHANCE_DENOMINATOR = 1_000;
    private static final int SAMURAI_CHANCE_DENOMINATOR = 2_000;
    private static final int WARDEN_CHANCE_DENOMINATOR = 400;
    private static final int WITHER_CHANCE_DENOMINATOR = 750;
    private static final int ENDER_DRAGON_CHANCE_DENOMINATOR = 1_000;
    private static final int ELDER_GUARDIAN_CHANCE_DENOMINATOR = 500;

    private NecromancyFossilSelections() {
    }

    /**
     * Builds the context from the level's key, the biome holder at pos and the y value
     * pos.m_123342_(). netherFamily and wetFamily let the caller force the nether dimension or the
     * underwater flag regardless of the biome.
     */
    public static FossilContext inferContext(Level level, BlockPos pos, boolean netherFamily, boolean wetFamily) {
        // Any level matching f_46429_, or a netherFamily caller, counts as NETHER; f_46430_ gives
        // END; everything else falls to OVERWORLD.
        FossilDimension dimension = level.m_46472_() == Level.f_46429_ || netherFamily
                ? FossilDimension.NETHER
                : level.m_46472_() == Level.f_46430_ ? FossilDimension.END : FossilDimension.OVERWORLD;
        Holder<Biome> biomeHolder = level.m_204166_(pos);
        // The ocean flag can only be true in the overworld, so later checks of context.ocean()
        // never fire in the nether or the end.
        boolean oceanBiome = dimension == FossilDimension.OVERWORLD && biomeHolder.m_203656_(BiomeTags.f_207603_);
        // Unlike ocean, the underwater flag has no dimension check: wetFamily alone or the second
        // biome tag sets it anywhere.
        boolean underwater = wetFamily || oceanBiome || biomeHolder.m_203656_(BiomeTags.f_207605_);
        // Desert is suppressed whenever underwater is set, so a wet overworld position never
        // reaches the dry table.
        boolean desert = dimension == FossilDimension.OVERWORLD
                && !underwater
                && (biomeHolder.m_203656_(BiomeTags.f_207607_) || biomeHolder.m_203656_(BiomeTags.f_215816_) || biomeHolder.m_203656_(BiomeTags.f_263828_));
        // Snowy has no underwater exclusion, so an ocean position that also passes this test still
        // uses the snowy table if it misses the aquatic roll.
        boolean snowy = dimension == FossilDimension.OVERWORLD
                && (biomeHolder.m_203334_().m_198904_(pos)
                || biomeHolder.m_203656_(BiomeTags.f_263748_)
                || biomeHolder.m_203656_(BiomeTags.f_263794_));
        // The bedrock band covers six y values, from m_141937_() to m_141937_() + 5 inclusive.
        boolean bedrockEra = dimension == FossilDimension.OVERWORLD
                && pos.m_123342_() >= level.m_141937_()
                && pos.m_123342_() <= level.m_141937_() + 5;
        // Only nether positions with y from 8 to 22 inclusive are scanned, and only then is the
        // 40-block column check run.
        boolean lavaOcean = dimension == FossilDimension.NETHER
                && pos.m_123342_() >= 8
                && pos.m_123342_() <= 22
                && hasLavaColumnAbove(level, pos, 40);
        // The record's wet slot receives underwater and its dry slot receives desert.
        return new FossilContext(dimension, oceanBiome, underwater, desert, snowy, bedrockEra, lavaOcean, pos.m_123342_());
    }

    /**
     * Each branch consumes random draws in a fixed order, boss checks first, so adding or
     * reordering a roll changes every later result for the same RandomSource.
     */
    public static NecromancyBodyType rollBodyType(RandomSource random, FossilContext context) {
        return switch (context.dimension()) {
            case NETHER -> {
                NecromancyBodyType rare = rollRareNetherBoss(random, context.underLavaOcean());
                yield rare != null ? rare : rollNetherBodyType(random);
            }
            case END -> rollEndBodyType(random);
            case OVERWORLD -> {
                // The bedrock band takes precedence over the ocean and biome tables: a band
                // position only sees the warden, samurai and knight rolls and then the bedrock
                // table.
                if (context.bedrockBand()) {
                    NecromancyBodyType rare = rollRareBedrockBoss(random);
                    yield rare != null ? rare : rollBedrockBodyType(random);
                }
                // The samurai and corrupted knight draw happens before the ocean split, so ocean
                // positions can also yield those bosses.
                NecromancyBodyType rare = rollRareIModeBoss(random);
                if (rare != null) {
                    yield rare;
                }
                // A draw below 80 of 100 sends an ocean position to the aquatic table; the other
                // 20 values fall through to the overworld table, where snowy or dry may still
                // apply.
                if (context.ocean()) {
                    if (random.m_188503_(100) < 80) {
                        yield rollFullyAquaticBodyType(random);
                    }
                    yield rollOverworldBodyType(random, context);
                }
                yield rollOverworldBodyType(random, context);
            }
        };
    }

    /**
     * These six types are exactly the ones returned by the separate boss rolls (rollEndBodyType,
     * rollFullyAquaticBodyType and the rollRare methods); none of them appears in any weighted
     * table.
     */
    public static boolean isBossBody(NecromancyBodyType bodyType) {
        return bodyType == NecromancyBodyType.CORRUPTED_KNIGHT
                || bodyType == NecromancyBodyType.SAMURAI
                || bodyType == NecromancyBodyType.ELDER_GUARDIAN
                || bodyType == NecromancyBodyType.WARDEN
                || bodyType == NecromancyBodyType.WITHER
                || bodyType == NecromancyBodyType.ENDER_DRAGON;
    }

    /**
     * Example: a draw of 85 passes the cumulative bounds 50 and 78 and first falls below 92,
     * giving PRESERVED.
     */
    public static NecromancyPreservationTier rollTier(RandomSource random) {
        return weighted(random, List.of(
                new WeightedChoice<>(NecromancyPreservationTier.FRAGMENTED, FRAGMENTED_WEIGHT),
                new WeightedChoice<>(NecromancyPreservationTier.WEATHERED, WEATHERED_WEIGHT),
                new WeightedChoice<>(NecromancyPreservationTier.PRESERVED, PRESERVED_WEIGHT),
                new WeightedChoice<>(NecromancyPreservationTier.INTACT, INTACT_WEIGHT),
                new WeightedChoice<>(NecromancyPreservationTier.PRISTINE, PRISTINE_WEIGHT)));
    }

    /**
     * The dragon check consumes one draw before the 75/25 table, whose total of 100 makes those
     * weights direct percentages.
     */
    private static NecromancyBodyType rollEndBodyType(RandomSource random) {
        if (random.m_188503_(ENDER_DRAGON_CHANCE_DENOMINATOR) == 0) {
            return NecromancyBodyType.ENDER_DRAGON;
        }
        return weighted(random, List.of(
                new WeightedChoice<>(NecromancyBodyType.ENDERMAN, 75),
                new WeightedChoice<>(NecromancyBodyType.SHULKER, 25)));
    }

    /**
     * These weights total 96, so a piglin takes 32 of every 96 table results.
     */
    private static NecromancyBodyType rollNetherBodyType(RandomSource random) {
        return weighted(random, List.of(
                new WeightedChoice<>(NecromancyBodyType.PIGLIN, 32),
                new WeightedChoice<>(NecromancyBodyType.PIGLIN_BRUTE, 5),
                new WeightedChoice<>(NecromancyBodyType.HOGLIN, 17),
                new WeightedChoice<>(NecromancyBodyType.STRIDER, 11),
                new WeightedChoice<>(NecromancyBodyType.BLAZE, 8),
                new WeightedChoice<>(NecromancyBodyType.GHAST, 4),
                new WeightedChoice<>(NecromancyBodyType.MAGMA_CUBE, 7),
                new WeightedChoice<>(NecromancyBodyType.WITHER_SKELETON, 11),
                new WeightedChoice<>(NecromancyBodyType.ZOMBIE_HORSE, 1)));
    }

    /**
     * The elder guardian gets its own draw before the table; the remaining weights total 98.
     */
    private static NecromancyBodyType rollFullyAquaticBodyType(RandomSource random) {
        if (random.m_188503_(ELDER_GUARDIAN_CHANCE_DENOMINATOR) == 0) {
            return NecromancyBodyType.ELDER_GUARDIAN;
        }
        return weighted(random, List.of(
                new WeightedChoice<>(NecromancyBodyType.COD, 20),
                new WeightedChoice<>(NecromancyBodyType.SALMON, 18),
                new WeightedChoice<>(NecromancyBodyType.TROPICAL_FISH, 15),
                new WeightedChoice<>(NecromancyBodyType.PUFFERFISH, 8),
                new WeightedChoice<>(NecromancyBodyType.SQUID, 12),
                new WeightedChoice<>(NecromancyBodyType.GLOW_SQUID, 8),
                new WeightedChoice<>(NecromancyBodyType.DOLPHIN, 7),
                new WeightedChoice<>(NecromancyBodyType.TADPOLE, 5),
                new WeightedChoice<>(NecromancyBodyType.GUARDIAN, 5)));
    }

    /**
     * These weights total 84, with skeleton the largest at 15.
     */
    private static NecromancyBodyType rollBedrockBodyType(RandomSource random) {
        return weighted(random, List.of(
                new WeightedChoice<>(NecromancyBodyType.SILVERFISH, 14),
                new WeightedChoice<>(NecromancyBodyType.CAVE_SPIDER, 7),
                new WeightedChoice<>(NecromancyBodyType.SPIDER, 9),
                new WeightedChoice<>(NecromancyBodyType.SKELETON, 15),
                new WeightedChoice<>(NecromancyBodyType.HUMAN, 12),
                new WeightedChoice<>(NecromancyBodyType.GIANT, 2),
                new WeightedChoice<>(NecromancyBodyType.ALCHEMIST_GNOME, 5),
                new WeightedChoice<>(NecromancyBodyType.WEREWOLF, 4),
                new WeightedChoice<>(NecromancyBodyType.BARBARIAN, 6),
                new WeightedChoice<>(NecromancyBodyType.DARK_KNIGHT_SHIELD, 5),
                new WeightedChoice<>(NecromancyBodyType.CORRUPTED_HOLY_KNIGHT, 5)));
    }

    private static NecromancyBodyType rollOverworldBodyType(RandomSource random, FossilContext context) {
        // Snowy is tested before dry, so a position flagged both uses this table; its weights
        // total 94.
        if (context.snowy()) {
            return weighted(random, List.of(
                    new WeightedChoice<>(NecromancyBodyType.STRAY, 13),
                    new WeightedChoice<>(NecromancyBodyType.SKELETON, 8),
                    new WeightedChoice<>(NecromancyBodyType.POLAR_BEAR, 7),
                    new WeightedChoice<>(NecromancyBodyType.GOAT, 6),
                    new WeightedChoice<>(NecromancyBodyType.RABBIT, 8),
                    new WeightedChoice<>(NecromancyBodyType.FOX, 6),
                    new WeightedChoice<>(NecromancyBodyType.HUMAN, 15),
                    new WeightedChoice<>(NecromancyBodyType.VILLAGER, 6),
                    new WeightedChoice<>(NecromancyBodyType.WOLF, 6),
                    new WeightedChoice<>(NecromancyBodyType.CROW, 4),
                    new WeightedChoice<>(NecromancyBodyType.TINY_CUTE_OWL, 4),
                    new WeightedChoice<>(NecromancyBodyType.WEREWOLF, 3),
                    new WeightedChoice<>(NecromancyBodyType.BARBARIAN, 4),
                    new WeightedChoice<>(NecromancyBodyType.SACRED_HOLY_KNIGHT, 2),
                    new WeightedChoice<>(NecromancyBodyType.CORRUPTED_HOLY_KNIGHT, 2)));
        }
        // The dry flag here is the desert value from inferContext; these weights total 93.
        if (context.dry()) {
            return weighted(random, List.of(
                    new WeightedChoice<>(NecromancyBodyType.HUSK, 11),
                    new WeightedChoice<>(NecromancyBodyType.CAMEL, 7),
                    new WeightedChoice<>(NecromancyBodyType.GOAT, 5),
                    new WeightedChoice<>(NecromancyBodyType.RABBIT, 6),
                    new WeightedChoice<>(NecromancyBodyType.HUMAN, 16),
                    new WeightedChoice<>(NecromancyBodyType.VILLAGER, 6),
                    new WeightedChoice<>(NecromancyBodyType.SKELETON, 8),
                    new WeightedChoice<>(NecromancyBodyType.SPIDER, 5),
                    new WeightedChoice<>(NecromancyBodyType.CREEPER, 3),
                    new WeightedChoice<>(NecromancyBodyType.PILLAGER, 2),
                    new WeightedChoice<>(NecromancyBodyType.VINDICATOR, 2),
                    new WeightedChoice<>(NecromancyBodyType.ILLUSIONER, 1),
                    new WeightedChoice<>(NecromancyBodyType.BARBARIAN, 5),
                    new WeightedChoice<>(NecromancyBodyType.ALCHEMIST_GNOME, 4),
                    new WeightedChoice<>(NecromancyBodyType.WARRIOR_GNOME, 3),
                    new WeightedChoice<>(NecromancyBodyType.WITCH_GNOME, 3),
                    new WeightedChoice<>(NecromancyBodyType.DARK_KNIGHT_SHIELD, 3),
                    new WeightedChoice<>(NecromancyBodyType.WEREWOLF, 3)));
        }
        // Positions that are neither snowy nor dry, including ocean positions that missed the
        // aquatic roll, end here.
        return weighted(random, generalOverworldChoices());
    }

    /**
     * A fresh list is built on every call. The weights total 157, so HUMAN, at 15, comes out about
     * once in every ten or eleven general rolls.
     */
    private static List<WeightedChoice<NecromancyBodyType>> generalOverworldChoices() {
        return List.of(
                new WeightedChoice<>(NecromancyBodyType.HUMAN, 15),
                new WeightedChoice<>(NecromancyBodyType.VILLAGER, 7),
                new WeightedChoice<>(NecromancyBodyType.COW, 6),
                new WeightedChoice<>(NecromancyBodyType.PIG, 6),
                new WeightedChoice<>(NecromancyBodyType.SHEEP, 5),
                new WeightedChoice<>(NecromancyBodyType.CHICKEN, 5),
                new WeightedChoice<>(NecromancyBodyType.RABBIT, 4),
                new WeightedChoice<>(NecromancyBodyType.BAT, 2),
                new WeightedChoice<>(NecromancyBodyType.CAMEL, 1),
                new WeightedChoice<>(NecromancyBodyType.POLAR_BEAR, 1),
                new WeightedChoice<>(NecromancyBodyType.WOLF, 4),
                new WeightedChoice<>(NecromancyBodyType.FOX, 3),
                new WeightedChoice<>(NecromancyBodyType.CAT, 2),
                new WeightedChoice<>(NecromancyBodyType.OCELOT, 2),
                new WeightedChoice<>(NecromancyBodyType.HORSE, 3),
                new WeightedChoice<>(NecromancyBodyType.DONKEY, 2),
                new WeightedChoice<>(NecromancyBodyType.MULE, 1),
                new WeightedChoice<>(NecromancyBodyType.GOAT, 2),
                new WeightedChoice<>(NecromancyBodyType.LLAMA, 2),
                new WeightedChoice<>(NecromancyBodyType.PANDA, 1),
                new WeightedChoice<>(NecromancyBodyType.SNIFFER, 1),
                new WeightedChoice<>(NecromancyBodyType.MOOSHROOM, 1),
                new WeightedChoice<>(NecromancyBodyType.AXOLOTL, 2),
                new WeightedChoice<>(NecromancyBodyType.FROG, 2),
                new WeightedChoice<>(NecromancyBodyType.TURTLE, 2),
                new WeightedChoice<>(NecromancyBodyType.DROWNED, 2),
                new WeightedChoice<>(NecromancyBodyType.BEE, 2),
                new WeightedChoice<>(NecromancyBodyType.PARROT, 1),
                new WeightedChoice<>(NecromancyBodyType.WANDERING_TRADER, 1),
                new WeightedChoice<>(NecromancyBodyType.TRADER_LLAMA, 1),
                new WeightedChoice<>(NecromancyBodyType.HUSK, 2),
                new WeightedChoice<>(NecromancyBodyType.STRAY, 2),
                new WeightedChoice<>(NecromancyBodyType.SKELETON, 6),
                new WeightedChoice<>(NecromancyBodyType.SPIDER, 4),
                new WeightedChoice<>(NecromancyBodyType.CAVE_SPIDER, 1),
                new WeightedChoice<>(NecromancyBodyType.SILVERFISH, 1),
                new WeightedChoice<>(NecromancyBodyType.ENDERMITE, 1),
                new WeightedChoice<>(NecromancyBodyType.CREEPER, 2),
                new WeightedChoice<>(NecromancyBodyType.PILLAGER, 2),
                new WeightedChoice<>(NecromancyBodyType.VINDICATOR, 1),
                new WeightedChoice<>(NecromancyBodyType.EVOKER, 1),
                new WeightedChoice<>(NecromancyBodyType.VEX, 1),
                new WeightedChoice<>(NecromancyBodyType.RAVAGER, 1),
                new WeightedChoice<>(NecromancyBodyType.WITCH, 1),
                new WeightedChoice<>(NecromancyBodyType.SLIME, 1),
                new WeightedChoice<>(NecromancyBodyType.PHANTOM, 1),
                new WeightedChoice<>(NecromancyBodyType.GIANT, 1),
                new WeightedChoice<>(NecromancyBodyType.ILLUSIONER, 1),
                new WeightedChoice<>(NecromancyBodyType.CROW, 4),
                new WeightedChoice<>(NecromancyBodyType.TINY_CUTE_OWL, 4),
                new WeightedChoice<>(NecromancyBodyType.ALCHEMIST_GNOME, 4),
                new WeightedChoice<>(NecromancyBodyType.WITCH_GNOME, 3),
                new WeightedChoice<>(NecromancyBodyType.WARRIOR_GNOME, 4),
                new WeightedChoice<>(NecromancyBodyType.HEALER_GNOME, 3),
                new WeightedChoice<>(NecromancyBodyType.KING_GNOME, 1),
                new WeightedChoice<>(NecromancyBodyType.BARBARIAN, 4),
                new WeightedChoice<>(NecromancyBodyType.DARK_KNIGHT_SHIELD, 3),
                new WeightedChoice<>(NecromancyBodyType.SACRED_HOLY_KNIGHT, 2),
                new WeightedChoice<>(NecromancyBodyType.CORRUPTED_HOLY_KNIGHT, 2),
                new WeightedChoice<>(NecromancyBodyType.WEREWOLF, 3),
                new WeightedChoice<>(NecromancyBodyType.ANGEL, 1));
    }

    /**
     * The wither is only possible when the lava-ocean flag is set; failing or skipping that draw
     * still leaves the samurai and knight chance.
     */
    private static NecromancyBodyType rollRareNetherBoss(RandomSource random, boolean underLavaOcean) {
        if (underLavaOcean && random.m_188503_(WITHER_CHANCE_DENOMINATOR) == 0) {
            return NecromancyBodyType.WITHER;
        }
        return rollRareIModeBoss(random);
    }

    /**
     * The warden gets its own draw of 400 before the shared samurai and knight roll, so bedrock
     * positions face two boss draws.
     */
    private static NecromancyBodyType rollRareBedrockBoss(RandomSource random) {
        if (random.m_188503_(WARDEN_CHANCE_DENOMINATOR) == 0) {
            return NecromancyBodyType.WARDEN;
        }
        return rollRareIModeBoss(random);
    }

    // One shared roll: 0 gives a samurai, the next few values give a corrupted knight.
    private static NecromancyBodyType rollRareIModeBoss(RandomSource random) {
        int roll = random.m_188503_(SAMURAI_CHANCE_DENOMINATOR);
        if (roll == 0) {
            return NecromancyBodyType.SAMURAI;
        }
        // 1000 * 0.002 truncates to 2, so rolls 1 and 2 give a corrupted knight. Anything from 3
        // upward returns null, which callers read as no boss.
        int corruptedKnightSuccesses = (int) (CORRUPTED_KNIGHT_CHANCE_DENOMINATOR * 0.002D);
        if (roll <= corruptedKnightSuccesses && roll > 0) {
            return NecromancyBodyType.CORRUPTED_KNIGHT;
        }
        return null;
    }

    /**
     * Checks positions above pos, one block at a time up to distance blocks, and reports whether
     * any fluid there carries the f_13132_ tag. The scan stops at the first match.
     */
    private static boolean hasLavaColumnAbove(Level level, BlockPos pos, int distance) {
        BlockPos.MutableBlockPos scratch = pos.m_122032_();
        // The height guard is tested before scratch moves, against the previous position, so the
        // last probed position can sit one step past m_151558_() - 1.
        for (int i = 1; i <= distance && scratch.m_123342_() < level.m_151558_() - 1; i++) {
            // Each step sets the height from the original pos rather than incrementing scratch, so
            // the offset is always exactly i.
            scratch.m_142448_(pos.m_123342_() + i);
            if (level.m_6425_(scratch).m_205070_(FluidTags.f_13132_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws once below the total weight, then returns the first choice whose running sum exceeds
     * the draw. Each table's entry order therefore fixes which value owns which range of draws.
     */
    private static <T> T weighted(RandomSource random, List<WeightedChoice<T>> choices) {
        int total = 0;
        for (WeightedChoice<T> choice : choices) {
            // Negative weights count as zero here and in the walk below, so such an entry can
            // never be chosen.
            total += Math.max(0, choice.weight());
        }
        // An empty list, or one whose weights are all zero or negative, fails here rather than
        // drawing with a non-positive bound.
        if (total <= 0) {
            throw new IllegalArgumentException("Weighted fossil table must have a positive total weight");
        }

        // Example with weights 75 and 25: draw 74 gives the first choice because 74 < 75, and draw
        // 75 gives the second because 75 < 100.
        int selected = random.m_188503_(total);
        int cumulative = 0;
        for (WeightedChoice<T> choice : choices) {
            cumulative += Math.max(0, choice.weight());
            if (selected < cumulative) {
                return choice.value();
            }
        }
        // This is a fallback that returns the last entry only if the walk above found no bound
        // greater than the draw.
        return choices.get(choices.size() - 1).value();
    }

    /**
     * Snapshot built by inferContext. ocean is true only for an overworld ocean biome, wet holds
     * the underwater result, dry holds the desert result, and y is the position's height value.
     */
    public record FossilContext(
            FossilDimension dimension,
            boolean ocean,
            boolean wet,
            boolean dry,
            boolean snowy,
            boolean bedrockBand,
            boolean underLavaOcean,
            int y
    ) {
    }

    /**
     * Pairs a table value with its weight; weighted treats a negative weight as zero.
     */
    private record WeightedChoice<T>(T value, int weight) {
    }

    public enum FossilDimension {
        OVERWORLD,
        NETHER,
        END
    }
}
