/*
 * Builds one ForgeConfigSpec of server-side gameplay switches and tuning values in a single static
 * initializer, then exposes each setting as a public handle that other code reads at runtime.
 * Paired push and pop calls group settings into sections, so each key lives under a dotted path
 * such as features.rituals, which is the form the setting comments use to name dependencies. Two
 * private helpers keep repeated shapes uniform: every feature gate defaults to on, and both item
 * durations share one validator that accepts zero or a bounded range. The handles carry values
 * from the file only once SPEC has been registered and loaded.
 */
package com.nortevia.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-owned feature gates for gameplay systems.
 */
public final class IModeServerConfig {
    /**
     * Assigned last in the static block, after every value has been defined on the builder, so the
     * built spec contains all of them; a value defined after build would not be part of it.
     */
    public static final ForgeConfigSpec SPEC;

    // Feature gates.
    public static final ForgeConfigSpec.BooleanValue RITUALS;
    public static final ForgeConfigSpec.BooleanValue NECROMANCY;
    public static final ForgeConfigSpec.BooleanValue ZONE_PROGRESSION;
    public static final ForgeConfigSpec.BooleanValue LEVEL_PROGRESSION;
    public static final ForgeConfigSpec.BooleanValue HERBOLOGY;
    public static final ForgeConfigSpec.BooleanValue POTIONCRAFT;
    public static final ForgeConfigSpec.BooleanValue CONTRACTS;
    public static final ForgeConfigSpec.BooleanValue FAMILIARS;
    public static final ForgeConfigSpec.BooleanValue SPIRITS;
    public static final ForgeConfigSpec.BooleanValue POSSESSION;
    public static final ForgeConfigSpec.BooleanValue EXORCISM;
    public static final ForgeConfigSpec.BooleanValue MANA;
    public static final ForgeConfigSpec.BooleanValue DUNGEONS;
    public static final ForgeConfigSpec.BooleanValue WORLD_GENERATION;
    public static final ForgeConfigSpec.BooleanValue CUSTOM_MOB_SPAWNING;
    public static final ForgeConfigSpec.BooleanValue RITUAL_RUINS;
    public static final ForgeConfigSpec.DoubleValue RITUAL_RUIN_COMPLETION;
    public static final ForgeConfigSpec.BooleanValue WORLD_CANDLES;
    public static final ForgeConfigSpec.BooleanValue V1_SPELL_SYSTEM;
    public static final ForgeConfigSpec.BooleanValue V2_SPELL_SYSTEM;
    public static final ForgeConfigSpec.IntValue V1_MERCHANT_SCROLL_PRICE;
    public static final ForgeConfigSpec.DoubleValue V1_CHEST_SCROLL_RATE;
    public static final ForgeConfigSpec.BooleanValue HIGH_ZONE_HOSTILE_DAY_SPAWNS;
    public static final ForgeConfigSpec.DoubleValue MYSTERIOUS_MERCHANT_SPAWN_RATE;
    /**
     * Typed as a plain ConfigValue rather than IntValue because the accepted set is zero plus a
     * separate range, which a single defineInRange bound cannot express, so it is defined with a
     * predicate instead.
     */
    public static final ForgeConfigSpec.ConfigValue<Integer> CHALK_DURATION;
    public static final ForgeConfigSpec.ConfigValue<Integer> BINDING_NEEDLE_DURATION;

    // Fixed progression fallbacks.
    public static final ForgeConfigSpec.IntValue DISABLED_ZONE_FALLBACK;
    public static final ForgeConfigSpec.BooleanValue UNLOCK_ALL_ZONE_CONTENT;
    public static final ForgeConfigSpec.IntValue FIXED_LEVEL;
    public static final ForgeConfigSpec.BooleanValue UNLOCK_ALL_LEVEL_CONTENT;
    public static final ForgeConfigSpec.BooleanValue LEVEL_UP_SOUNDS;

    /**
     * The key written to the file is acknowledge_destructive_configuration_changes, longer than
     * this field name, so search the file by that key.
     */
    public static final ForgeConfigSpec.BooleanValue ACKNOWLEDGE_DESTRUCTIVE_CHANGES;

    private IModeServerConfig() {}

    static {
        // Every static final handle above must be assigned exactly once inside this block, or the
        // class does not compile; a new setting needs both a field and a define call here.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // This comment is still pending when the next push runs, so ForgeConfigSpec attaches it to
        // the features section rather than to a single key.
        builder.comment(
                "WARNING: Disabling iMode systems in an existing world may permanently delete entities,",
                "erase progression or possession data, stop workstations, invalidate items, and make",
                "generated content unobtainable. Back up the world before editing this file.",
                "Re-enabling a feature is not guaranteed to restore removed data.");

        // Each push is closed by a matching pop before the next section opens; a missing pop would
        // nest every later key under this section and change its path, so existing files would no
        // longer match.
        builder.push("features");
        // Each gate goes through feature(), so all fifteen default to true and a fresh file
        // enables every system.
        RITUALS = feature(builder, "rituals", "Enables all Rite Anchor rituals.");
        NECROMANCY = feature(builder, "necromancy", "Enables Ancient Remains, Constructs, Raise Dead, servants and Death Knell commands.");
        ZONE_PROGRESSION = feature(builder, "zone_progression", "Enables distance-based danger zones, flat health/attack bonuses through Zone 50, rewards and zone locks.");
        LEVEL_PROGRESSION = feature(builder, "level_progression", "Enables permanent iMode XP and level progression.");
        HERBOLOGY = feature(builder, "herbology", "Enables herbs, the Drying Rack, Essence Extractor and Witch Censer.");
        POTIONCRAFT = feature(builder, "potioncraft", "Enables Witch Cauldron brewing, conflicts, overdoses and ruined brews.");
        CONTRACTS = feature(builder, "contracts", "Enables contract signing, contract effects, debt and the Contract Collector.");
        FAMILIARS = feature(builder, "familiars", "Enables familiar binding, revival, summoning, leveling and passives.");
        SPIRITS = feature(builder, "spirits", "Enables Wandering Spirits, Evil Spirits, Wisps, Witchy Ghosts and Spirit Jars.");
        POSSESSION = feature(builder, "possession", "Enables spirits entering hosts, personality changes and possession bonuses.");
        EXORCISM = feature(builder, "exorcism", "Enables the Exorcism ritual. Rituals and Spirits must also be enabled.");
        MANA = feature(builder, "mana", "Enables mana storage, regeneration and costs. When false, mana requirements are treated as satisfied.");
        DUNGEONS = feature(builder, "dungeons", "Enables procedural iMode dungeons, dungeon rooms, puzzles, treasure and dungeon spawns.");
        WORLD_GENERATION = feature(builder, "world_generation", "Enables iMode world-generation processors for new or newly loaded terrain.");
        CUSTOM_MOB_SPAWNING = feature(builder, "custom_mob_spawning", "Enables natural and zone-driven spawning of iMode creatures.");
        builder.pop();

        builder.push("world_generation");
        RITUAL_RUINS = builder
                .comment("Generates ruined ritual layouts in newly processed Overworld chunks.",
                        "Requires features.world_generation and features.rituals.")
                .define("ritual_ruins", true);
        // The defineInRange bounds are inclusive, so 0.1 and 1.0 are both accepted and the default
        // 0.5 lies inside them.
        RITUAL_RUIN_COMPLETION = builder
                .comment("Fraction of ritual glyphs retained in generated ruins.",
                        "Valid range: 0.10 to 1.00.")
                .defineInRange("ritual_ruin_completion", 0.5, 0.1, 1.0);
        WORLD_CANDLES = builder
                .comment("Generates isolated lit candles in newly processed Overworld chunks.",
                        "Requires features.world_generation.")
                .define("world_candles", true);
        builder.pop();

        builder.push("spell_systems");
        V1_SPELL_SYSTEM = builder
                .comment("Enables built-in/V1 spell-scroll distribution through Witch Gnomes,",
                        "the Mysterious Merchant and generated vanilla chests.",
                        "Existing learned spells and existing scrolls are not deleted.")
                .define("v1_spell_system", true);
        V2_SPELL_SYSTEM = builder
                .comment("Enables the Magic Lectern and creation/editing of V2 Fluxogram spells.",
                        "Existing custom spells and saved Fluxograms are not deleted.")
                .define("v2_spell_system", true);
        V1_MERCHANT_SCROLL_PRICE = builder
                .comment("Exact Weird Coin price for merchant V1 spell-scroll offers.",
                        "Valid range: 1 to 64.")
                .defineInRange("v1_merchant_scroll_price", 32, 1, 64);
        // The default 0.055 is a 5.5% chance per generated chest; the bounds allow the full 0.0 to
        // 1.0 probability range.
        V1_CHEST_SCROLL_RATE = builder
                .comment("Chance that a generated vanilla chest receives one random V1 spell scroll.",
                        "Valid range: 0.0 to 1.0. 0 disables; 1 guarantees one scroll.")
                .defineInRange("v1_chest_scroll_rate", 0.055, 0.0, 1.0);
        builder.pop();

        builder.push("spawning");
        HIGH_ZONE_HOSTILE_DAY_SPAWNS = builder
                .comment("Allows hostile mobs to use iMode's daytime high-zone spawning rules.",
                        "This includes evil iMode mobs and vanilla hostile mobs only in Zone 50+.",
                        "Set false to keep both vanilla and iMode hostile natural/ambient spawns night-only in high zones.",
                        "Existing entities, dungeon spawns, ritual/event/command spawns, and neutral/good iMode creatures are unaffected.")
                .define("high_zone_hostile_day_spawns", true);
        // The default 0.015 is the cap the setting text describes, and the upper bound of 1.0 lets
        // it reach certainty.
        MYSTERIOUS_MERCHANT_SPAWN_RATE = builder
                .comment("Maximum chance per qualifying combat event for the Mysterious Merchant.",
                        "Zone 4 starts at 20% of this value and gains 10% of it per zone until capped.",
                        "Valid range: 0.0 to 1.0. 0.015 means a 1.5% maximum chance.")
                .defineInRange("mysterious_merchant_spawn_rate", 0.015, 0.0, 1.0);
        builder.pop();

        builder.push("item_duration");
        // Both defaults, 192 here and 100 below, pass isValidDuration, so the generated file
        // starts valid.
        CHALK_DURATION = configurableDuration(builder, "chalk_duration", 192,
                "Number of glyphs one chalk can draw. Use 0 for unlimited; otherwise use 100 to 1000.");
        BINDING_NEEDLE_DURATION = configurableDuration(builder, "binding_needle_duration", 100,
                "Number of successful blood draws one Binding Needle can perform. Use 0 for unlimited; otherwise use 100 to 1000.");
        builder.pop();

        builder.push("zones");
        // Accepts any zone from 0 through 1000 inclusive, with zone 3 used when the file gives no
        // value.
        DISABLED_ZONE_FALLBACK = builder
                .comment("Numerical zone used everywhere when zone progression is disabled.")
                .defineInRange("disabled_zone_fallback", 3, 0, 1_000);
        UNLOCK_ALL_ZONE_CONTENT = builder
                .comment("When zone progression is disabled, bypass zone-gated content and ore restrictions.")
                .define("unlock_all_zone_content", true);
        builder.pop();

        builder.push("levels");
        // The range 0 through 10000 is inclusive, and the default 15 applies when the key is
        // absent.
        FIXED_LEVEL = builder
                .comment("Effective iMode level used when level progression is disabled.")
                .defineInRange("fixed_level", 15, 0, 10_000);
        UNLOCK_ALL_LEVEL_CONTENT = builder
                .comment("When level progression is disabled, bypass level requirements instead of using fixed_level for gates.")
                .define("unlock_all_level_content", true);
        LEVEL_UP_SOUNDS = builder
                .comment("Plays iMode level-up sounds, including the special Level 50, 100 and 150 cues.",
                        "Set false to mute every iMode progression level-up sound server-wide.")
                .define("level_up_sounds", true);
        builder.pop();

        builder.push("advanced");
        // Defaults to false, so a new file starts unacknowledged until an operator changes it.
        ACKNOWLEDGE_DESTRUCTIVE_CHANGES = builder
                .comment("Set true after reading the warning above.",
                        "Leaving this false does not block startup; iMode prints a prominent warning instead.")
                .define("acknowledge_destructive_configuration_changes", false);
        builder.pop();

        // Runs after the last pop so the section stack is back at the root when the spec is built.
        SPEC = builder.build();
    }

    /**
     * Attaches the comment and defines the key in one chain so the text lands on that key, and
     * hard-codes true as the default for every gate.
     */
    private static ForgeConfigSpec.BooleanValue feature(ForgeConfigSpec.Builder builder, String key, String comment) {
        return builder.comment(comment).define(key, true);
    }

    /**
     * Adds a fixed second comment line listing the accepted values, then defines the key with
     * isValidDuration as the predicate ForgeConfigSpec uses to judge values read from the file.
     */
    private static ForgeConfigSpec.ConfigValue<Integer> configurableDuration(ForgeConfigSpec.Builder builder,
                                                                            String key, int defaultValue,
                                                                            String comment) {
        return builder.comment(comment,
                        "Accepted values: exactly 0, or any integer from 100 through 1000.")
                .define(key, defaultValue, IModeServerConfig::isValidDuration);
    }

    /**
     * Because && binds tighter than ||, the test is zero, or at least 100 and at most 1000: 0, 100
     * and 1000 pass, 99 and 1001 fail, and a non-Integer such as a Long fails the pattern match
     * before any range check.
     */
    private static boolean isValidDuration(Object value) {
        return value instanceof Integer duration
                && (duration == 0 || duration >= 100 && duration <= 1000);
    }
}
