/*
 * Defines a fixed catalog of spirit kinds, each pairing a lowercase string id and a display name
 * with eight numeric stat values and a set of possession traits, and maps each kind to a good,
 * neutral or evil disposition vote. Callers resolve a kind from a stored or typed id through
 * optionalById, or through byId when they need a non-null result. They then read the stat
 * accessors and query traits with has, or take a defensive copy from traits. Each constant's data
 * is fixed when the class initialises, and its trait set is not modified after construction by any
 * method here, so every constant behaves as a shared, unchanging value.
 */
package com.nortevia.spirit;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;

/**
 * Constructor arguments run in the order id, display name, damage, speed, max health, armor,
 * toughness, knockback resistance, attack knockback, follow range, then any number of traits.
 * Values are stored as written with no clamping, and several are negative (COW speed -0.08,
 * VILLAGER damage -0.02), so consumers must handle both signs.
 */
public enum SpiritIdentity {
    /**
     * GENERIC is what byId returns for null, blank or unknown ids, so its values act as the
     * default for anything unrecognised.
     */
    GENERIC("generic", "Generic Spirit", 0.08D, 0.05D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.AGGRESSIVE),
    BAT("bat", "Bat Spirit", 0.02D, 0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 12.0D, SpiritPossessionTrait.SCOUT, SpiritPossessionTrait.EVASIVE),
    CAT("cat", "Cat Spirit", 0.03D, 0.14D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 6.0D, SpiritPossessionTrait.EVASIVE, SpiritPossessionTrait.SCARE_SPIRITS, SpiritPossessionTrait.RESIST_POSSESSION),
    CHICKEN("chicken", "Chicken Spirit", 0.0D, 0.08D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, SpiritPossessionTrait.FLOATY, SpiritPossessionTrait.NO_FALL, SpiritPossessionTrait.EVASIVE),
    COW("cow", "Cow Spirit", 0.02D, -0.08D, 8.0D, 2.0D, 0.0D, 0.25D, 0.0D, 0.0D, SpiritPossessionTrait.BULKY, SpiritPossessionTrait.STURDY),
    MOOSHROOM("mooshroom", "Mooshroom Spirit", 0.02D, -0.03D, 6.0D, 1.0D, 0.0D, 0.12D, 0.0D, 0.0D, SpiritPossessionTrait.POISON_IMMUNE, SpiritPossessionTrait.POISON_AURA),
    PIG("pig", "Pig Spirit", 0.05D, 0.16D, 0.0D, 0.0D, 0.0D, 0.0D, 0.25D, 2.0D, SpiritPossessionTrait.FAST_GROUND, SpiritPossessionTrait.CHARGE),
    SHEEP("sheep", "Sheep Spirit", 0.0D, 0.0D, 4.0D, 1.5D, 0.0D, 0.05D, 0.0D, 0.0D, SpiritPossessionTrait.SHIELD),
    RABBIT("rabbit", "Rabbit Spirit", 0.04D, 0.2D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 2.0D, SpiritPossessionTrait.JUMPY, SpiritPossessionTrait.EVASIVE),
    FOX("fox", "Fox Spirit", 0.1D, 0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 6.0D, SpiritPossessionTrait.LOW_HEALTH_HUNTER, SpiritPossessionTrait.SILENT, SpiritPossessionTrait.GREED),
    WOLF("wolf", "Wolf Spirit", 0.18D, 0.08D, 2.0D, 0.0D, 0.0D, 0.05D, 0.25D, 8.0D, SpiritPossessionTrait.PACK, SpiritPossessionTrait.AGGRESSIVE),
    OCELOT("ocelot", "Ocelot Spirit", 0.05D, 0.16D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.SILENT, SpiritPossessionTrait.EVASIVE),
    PARROT("parrot", "Parrot Spirit", 0.0D, 0.08D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 8.0D, SpiritPossessionTrait.CONFUSE, SpiritPossessionTrait.SCOUT),
    HORSE("horse", "Horse Spirit", 0.05D, 0.2D, 2.0D, 0.0D, 0.0D, 0.1D, 0.0D, 6.0D, SpiritPossessionTrait.SPRINT, SpiritPossessionTrait.SLOW_IMMUNE),
    DONKEY("donkey", "Donkey Spirit", 0.04D, -0.04D, 10.0D, 2.0D, 0.0D, 0.3D, 0.0D, 0.0D, SpiritPossessionTrait.STURDY),
    MULE("mule", "Mule Spirit", 0.05D, 0.04D, 7.0D, 1.5D, 0.0D, 0.25D, 0.0D, 0.0D, SpiritPossessionTrait.STURDY, SpiritPossessionTrait.SLOW_IMMUNE),
    CAMEL("camel", "Camel Spirit", 0.04D, 0.12D, 6.0D, 1.0D, 0.0D, 0.15D, 0.0D, 0.0D, SpiritPossessionTrait.SAND, SpiritPossessionTrait.STURDY),
    LLAMA("llama", "Llama Spirit", 0.02D, 0.0D, 4.0D, 1.0D, 0.0D, 0.2D, 0.4D, 0.0D, SpiritPossessionTrait.RETALIATE),
    TRADER_LLAMA("trader_llama", "Trader Llama Spirit", 0.02D, 0.0D, 4.0D, 1.0D, 0.0D, 0.2D, 0.4D, 0.0D, SpiritPossessionTrait.RETALIATE, SpiritPossessionTrait.GREED),
    PANDA("panda", "Panda Spirit", 0.02D, -0.03D, 12.0D, 2.0D, 1.0D, 0.3D, 0.0D, 0.0D, SpiritPossessionTrait.CALM_REGEN, SpiritPossessionTrait.BULKY),
    POLAR_BEAR("polar_bear", "Polar Bear Spirit", 0.22D, 0.02D, 8.0D, 2.0D, 0.0D, 0.25D, 0.45D, 4.0D, SpiritPossessionTrait.COLD, SpiritPossessionTrait.PROTECTIVE, SpiritPossessionTrait.HEAVY_MELEE),
    GOAT("goat", "Goat Spirit", 0.09D, 0.08D, 2.0D, 0.0D, 0.0D, 0.1D, 0.7D, 2.0D, SpiritPossessionTrait.JUMPY, SpiritPossessionTrait.CHARGE, SpiritPossessionTrait.NO_FALL),
    FROG("frog", "Frog Spirit", 0.04D, 0.1D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 2.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.POISON_IMMUNE, SpiritPossessionTrait.JUMPY),
    TURTLE("turtle", "Turtle Spirit", 0.02D, -0.1D, 10.0D, 4.0D, 1.0D, 0.35D, 0.0D, 0.0D, SpiritPossessionTrait.SHELL, SpiritPossessionTrait.WATER),
    SNIFFER("sniffer", "Sniffer Spirit", 0.05D, -0.04D, 14.0D, 1.0D, 0.0D, 0.2D, 0.0D, 0.0D, SpiritPossessionTrait.BULKY, SpiritPossessionTrait.GREED),
    AXOLOTL("axolotl", "Axolotl Spirit", 0.08D, 0.1D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.HEAL_AURA),
    DOLPHIN("dolphin", "Dolphin Spirit", 0.05D, 0.18D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 8.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.SCOUT),
    SQUID("squid", "Squid Spirit", 0.0D, 0.08D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 2.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.INK),
    GLOW_SQUID("glow_squid", "Glow Squid Spirit", 0.0D, 0.08D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 6.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.INK, SpiritPossessionTrait.REVEAL),
    COD("cod", "Cod Spirit", 0.0D, 0.06D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, SpiritPossessionTrait.WATER),
    SALMON("salmon", "Salmon Spirit", 0.02D, 0.12D, 0.0D, 0.0D, 0.0D, 0.05D, 0.0D, 0.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.SPRINT),
    TROPICAL_FISH("tropical_fish", "Tropical Fish Spirit", 0.0D, 0.08D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.POTION),
    PUFFERFISH("pufferfish", "Pufferfish Spirit", 0.02D, 0.02D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, SpiritPossessionTrait.POISON_IMMUNE, SpiritPossessionTrait.POISON_THORNS),
    TADPOLE("tadpole", "Tadpole Spirit", 0.0D, 0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.EVASIVE),
    BEE("bee", "Bee Spirit", 0.06D, 0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 2.0D, SpiritPossessionTrait.POISON_THORNS, SpiritPossessionTrait.AGGRESSIVE),
    SPIDER("spider", "Spider Spirit", 0.08D, 0.06D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.WALL_CLIMB),
    CAVE_SPIDER("cave_spider", "Cave Spider Spirit", 0.10D, 0.08D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.WALL_CLIMB, SpiritPossessionTrait.POISON_ATTACK, SpiritPossessionTrait.POISON_IMMUNE),
    ENDERMAN("enderman", "Enderman Spirit", 0.16D, 0.12D, 4.0D, 0.0D, 0.0D, 0.1D, 0.0D, 10.0D, SpiritPossessionTrait.TELEPORT, SpiritPossessionTrait.HEAVY_MELEE),
    ENDERMITE("endermite", "Endermite Spirit", 0.08D, 0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.ANTI_ENDER, SpiritPossessionTrait.EVASIVE),
    CREEPER("creeper", "Creeper Spirit", 0.08D, 0.03D, 2.0D, 0.0D, 0.0D, 0.1D, 0.2D, 0.0D, SpiritPossessionTrait.DANGER_PULSE, SpiritPossessionTrait.DEATH_EXPLODE),
    SLIME("slime", "Slime Spirit", 0.04D, 0.08D, 4.0D, 0.0D, 0.0D, 0.25D, 0.0D, 0.0D, SpiritPossessionTrait.BOUNCE, SpiritPossessionTrait.NO_FALL),
    MAGMA_CUBE("magma_cube", "Magma Cube Spirit", 0.08D, 0.06D, 4.0D, 1.0D, 0.0D, 0.2D, 0.0D, 0.0D, SpiritPossessionTrait.BOUNCE, SpiritPossessionTrait.FIRE, SpiritPossessionTrait.FIRE_ATTACK),
    BLAZE("blaze", "Blaze Spirit", 0.12D, 0.1D, 2.0D, 0.0D, 0.0D, 0.05D, 0.0D, 8.0D, SpiritPossessionTrait.FIRE, SpiritPossessionTrait.FIRE_ATTACK, SpiritPossessionTrait.RANGED),
    GUARDIAN("guardian", "Guardian Spirit", 0.08D, 0.02D, 6.0D, 3.0D, 0.0D, 0.25D, 0.0D, 8.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.THORNS),
    ELDER_GUARDIAN("elder_guardian", "Elder Guardian Spirit", 0.12D, -0.04D, 14.0D, 5.0D, 2.0D, 0.45D, 0.0D, 12.0D, SpiritPossessionTrait.WATER, SpiritPossessionTrait.THORNS, SpiritPossessionTrait.MINING_FATIGUE),
    SHULKER("shulker", "Shulker Spirit", 0.04D, -0.08D, 8.0D, 6.0D, 2.0D, 0.4D, 0.0D, 4.0D, SpiritPossessionTrait.SHELL),
    SILVERFISH("silverfish", "Silverfish Spirit", 0.05D, 0.18D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 2.0D, SpiritPossessionTrait.STONE, SpiritPossessionTrait.EVASIVE),
    RAVAGER("ravager", "Ravager Spirit", 0.24D, 0.04D, 16.0D, 4.0D, 1.0D, 0.6D, 0.8D, 6.0D, SpiritPossessionTrait.RAVAGE, SpiritPossessionTrait.CHARGE, SpiritPossessionTrait.HEAVY_MELEE),
    HOGLIN("hoglin", "Hoglin Spirit", 0.18D, 0.02D, 10.0D, 2.0D, 0.0D, 0.35D, 0.65D, 4.0D, SpiritPossessionTrait.HEAVY_MELEE, SpiritPossessionTrait.CHARGE),
    PIGLIN("piglin", "Piglin Spirit", 0.10D, 0.08D, 2.0D, 1.0D, 0.0D, 0.05D, 0.0D, 4.0D, SpiritPossessionTrait.GOLD, SpiritPossessionTrait.GREED),
    PIGLIN_BRUTE("piglin_brute", "Piglin Brute Spirit", 0.22D, 0.04D, 8.0D, 3.0D, 1.0D, 0.25D, 0.35D, 4.0D, SpiritPossessionTrait.GOLD, SpiritPossessionTrait.HEAVY_MELEE),
    STRIDER("strider", "Strider Spirit", 0.02D, 0.08D, 4.0D, 0.0D, 0.0D, 0.1D, 0.0D, 0.0D, SpiritPossessionTrait.FIRE, SpiritPossessionTrait.WATER),
    PILLAGER("pillager", "Pillager Spirit", 0.10D, 0.06D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D, 8.0D, SpiritPossessionTrait.RANGED, SpiritPossessionTrait.AGGRESSIVE),
    VINDICATOR("vindicator", "Vindicator Spirit", 0.20D, 0.08D, 2.0D, 1.0D, 0.0D, 0.1D, 0.0D, 4.0D, SpiritPossessionTrait.AXE, SpiritPossessionTrait.AGGRESSIVE),
    EVOKER("evoker", "Evoker Spirit", 0.08D, 0.04D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 10.0D, SpiritPossessionTrait.MAGIC, SpiritPossessionTrait.RANGED),
    WITCH("witch", "Witch Spirit", 0.05D, 0.04D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 6.0D, SpiritPossessionTrait.POTION, SpiritPossessionTrait.POISON_ATTACK),
    VILLAGER("villager", "Villager Spirit", -0.02D, 0.04D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.SOCIAL, SpiritPossessionTrait.EVASIVE),
    WANDERING_TRADER("wandering_trader", "Wandering Trader Spirit", 0.0D, 0.06D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.SOCIAL, SpiritPossessionTrait.GREED),
    IRON_GOLEM("iron_golem", "Iron Golem Spirit", 0.20D, -0.04D, 18.0D, 6.0D, 2.0D, 0.65D, 0.8D, 6.0D, SpiritPossessionTrait.PROTECTIVE, SpiritPossessionTrait.HEAVY_MELEE),
    SNOW_GOLEM("snow_golem", "Snow Golem Spirit", 0.02D, 0.08D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 6.0D, SpiritPossessionTrait.FROST, SpiritPossessionTrait.RANGED),
    BARBARIAN("barbarian", "Barbarian Spirit", 0.22D, 0.10D, 4.0D, 1.0D, 0.0D, 0.15D, 0.35D, 8.0D, SpiritPossessionTrait.AGGRESSIVE, SpiritPossessionTrait.HEAVY_MELEE, SpiritPossessionTrait.CHARGE),
    WARRIOR_GNOME("warrior_gnome", "Warrior Gnome Spirit", 0.14D, 0.06D, 4.0D, 2.0D, 0.0D, 0.15D, 0.15D, 4.0D, SpiritPossessionTrait.PACK, SpiritPossessionTrait.AGGRESSIVE),
    HEALER_GNOME("healer_gnome", "Healer Gnome Spirit", 0.0D, 0.04D, 4.0D, 0.0D, 0.0D, 0.0D, 0.0D, 4.0D, SpiritPossessionTrait.HEAL_AURA, SpiritPossessionTrait.SOCIAL),
    WITCH_GNOME("witch_gnome", "Witch Gnome Spirit", 0.07D, 0.04D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 8.0D, SpiritPossessionTrait.MAGIC, SpiritPossessionTrait.RANGED),
    ALCHEMIST_GNOME("alchemist_gnome", "Alchemist Gnome Spirit", 0.12D, 0.06D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 6.0D, SpiritPossessionTrait.DARK, SpiritPossessionTrait.CONFUSE),
    /**
     * The id string is "king_gnome" rather than the lowercased constant name, so lookups and saved
     * data must use that string; "gnome_king" resolves to nothing.
     */
    GNOME_KING("king_gnome", "Gnome King Spirit", 0.12D, 0.04D, 6.0D, 2.0D, 0.0D, 0.2D, 0.0D, 10.0D, SpiritPossessionTrait.COMMANDER, SpiritPossessionTrait.PACK),
    ANGEL("angel", "Angel Spirit", 0.08D, 0.06D, 6.0D, 2.0D, 1.0D, 0.15D, 0.0D, 8.0D, SpiritPossessionTrait.HOLY, SpiritPossessionTrait.HEAL_AURA),
    DARK_FAIRY("dark_fairy", "Dark Fairy Spirit", 0.08D, 0.14D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 8.0D, SpiritPossessionTrait.MAGIC, SpiritPossessionTrait.EVASIVE, SpiritPossessionTrait.DARK),
    GOOD_FAIRY("good_fairy", "Good Fairy Spirit", 0.06D, 0.14D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 8.0D, SpiritPossessionTrait.MAGIC, SpiritPossessionTrait.EVASIVE, SpiritPossessionTrait.HOLY),
    WEREWOLF("werewolf", "Werewolf Spirit", 0.24D, 0.14D, 6.0D, 2.0D, 0.0D, 0.20D, 0.60D, 10.0D, SpiritPossessionTrait.PACK, SpiritPossessionTrait.AGGRESSIVE, SpiritPossessionTrait.HEAVY_MELEE),
    /**
     * Shares its display name with WEREWOLF, so displayName cannot tell the two apart and the id
     * must be used as the key; its dispositionVote is also NEUTRAL, while WEREWOLF votes EVIL.
     */
    WEREWOLF_DAY("werewolf_day", "Werewolf Spirit", 0.12D, 0.08D, 2.0D, 0.0D, 0.0D, 0.05D, 0.0D, 6.0D, SpiritPossessionTrait.SOCIAL, SpiritPossessionTrait.PACK),
    WITCH_GOLEM("witch_golem", "Witch Golem Spirit", 0.14D, -0.02D, 12.0D, 5.0D, 2.0D, 0.55D, 0.55D, 6.0D, SpiritPossessionTrait.ALTAR, SpiritPossessionTrait.PROTECTIVE),
    DARK_KNIGHT("dark_knight", "Dark Knight Spirit", 0.18D, 0.04D, 8.0D, 5.0D, 2.0D, 0.35D, 0.25D, 6.0D, SpiritPossessionTrait.DARK, SpiritPossessionTrait.HEAVY_MELEE),
    SACRED_HOLY_KNIGHT("sacred_holy_knight", "Sacred Holy Knight Spirit", 0.14D, 0.04D, 8.0D, 4.0D, 2.0D, 0.30D, 0.25D, 6.0D, SpiritPossessionTrait.HOLY, SpiritPossessionTrait.PROTECTIVE),
    TINY_CUTE_OWL("tiny_cute_owl", "Tiny Cute Owl Spirit", 0.00D, 0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 12.0D, SpiritPossessionTrait.SCOUT, SpiritPossessionTrait.REVEAL, SpiritPossessionTrait.EVASIVE),
    CROW("crow", "Crow Spirit", 0.10D, 0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 8.0D, SpiritPossessionTrait.DEATH_OMEN, SpiritPossessionTrait.LOW_HEALTH_HUNTER, SpiritPossessionTrait.GREED),
    CORRUPTED_KNIGHT("corrupted_knight", "Corrupted Knight Spirit", 0.22D, 0.04D, 12.0D, 6.0D, 3.0D, 0.45D, 0.45D, 8.0D, SpiritPossessionTrait.CORRUPTION, SpiritPossessionTrait.DARK, SpiritPossessionTrait.HEAVY_MELEE),
    SAMURAI("samurai", "Samurai Spirit", 0.18D, 0.18D, 4.0D, 2.0D, 1.0D, 0.20D, 0.20D, 8.0D, SpiritPossessionTrait.DASH, SpiritPossessionTrait.AGGRESSIVE),
    ANCIENT_TREE("ancient_tree", "Ancient Tree Spirit", 0.08D, -0.12D, 20.0D, 6.0D, 3.0D, 0.70D, 0.0D, 8.0D, SpiritPossessionTrait.ROOT, SpiritPossessionTrait.BULKY);

    private final String id;
    private final String displayName;
    private final double damageMultiplier;
    private final double speedMultiplier;
    private final double maxHealthBonus;
    private final double armorBonus;
    private final double toughnessBonus;
    private final double knockbackResistanceBonus;
    private final double attackKnockbackBonus;
    private final double followRangeBonus;
    /**
     * Each constant owns its own EnumSet, filled once in the constructor and exposed only through
     * has and the copy returned by traits, so no caller can change a constant's traits.
     */
    private final EnumSet<SpiritPossessionTrait> traits;

    SpiritIdentity(String id, String displayName, double damageMultiplier, double speedMultiplier,
                   double maxHealthBonus, double armorBonus, double toughnessBonus,
                   double knockbackResistanceBonus, double attackKnockbackBonus, double followRangeBonus,
                   SpiritPossessionTrait... traits) {
        this.id = id;
        this.displayName = displayName;
        this.damageMultiplier = damageMultiplier;
        this.speedMultiplier = speedMultiplier;
        this.maxHealthBonus = maxHealthBonus;
        this.armorBonus = armorBonus;
        this.toughnessBonus = toughnessBonus;
        this.knockbackResistanceBonus = knockbackResistanceBonus;
        this.attackKnockbackBonus = attackKnockbackBonus;
        this.followRangeBonus = followRangeBonus;
        // Starting from noneOf and adding one trait at a time accepts an empty varargs array,
        // which gives an empty set, and silently collapses repeats; passing WATER twice, for
        // example, yields a one-element set.
        this.traits = EnumSet.noneOf(SpiritPossessionTrait.class);
        for (SpiritPossessionTrait trait : traits) {
            this.traits.add(trait);
        }
    }

    /**
     * This is the key optionalById compares against after lowercasing its input, so an id written
     * here with any uppercase letter could never be found by lookup.
     */
    public String id() {
        return this.id;
    }

    public String displayName() {
        return this.displayName;
    }

    public double damageMultiplier() {
        return this.damageMultiplier;
    }

    public double speedMultiplier() {
        return this.speedMultiplier;
    }

    public double maxHealthBonus() {
        return this.maxHealthBonus;
    }

    public double armorBonus() {
        return this.armorBonus;
    }

    public double toughnessBonus() {
        return this.toughnessBonus;
    }

    public double knockbackResistanceBonus() {
        return this.knockbackResistanceBonus;
    }

    public double attackKnockbackBonus() {
        return this.attackKnockbackBonus;
    }

    public double followRangeBonus() {
        return this.followRangeBonus;
    }

    /**
     * Checks the internal set directly without copying, so it is the cheap way to test a single
     * trait; EnumSet.contains returns false for null rather than throwing.
     */
    public boolean has(SpiritPossessionTrait trait) {
        return this.traits.contains(trait);
    }

    /**
     * Returns a fresh clone on every call, so callers may add or remove traits on the result
     * without affecting the shared constant; for single checks, has avoids the allocation.
     */
    public EnumSet<SpiritPossessionTrait> traits() {
        return this.traits.clone();
    }

    /**
     * Because the scores are signed, votes combine by addition: ANGEL, VILLAGER and WITCH sum to 1
     * + 1 - 1 = 1.
     */
    public enum DispositionVote {
        GOOD(1),
        NEUTRAL(0),
        EVIL(-1);

        private final int score;

        DispositionVote(int score) {
            this.score = score;
        }

        public int score() {
            return this.score;
        }
    }

    /**
     * Classifies by explicit lists. Constants in the first group vote GOOD and those in the second
     * vote EVIL. Everything else falls to the default and votes NEUTRAL, including GENERIC, the
     * ordinary animals, SPIDER, ENDERMAN, PIGLIN, CROW, WEREWOLF_DAY and ANCIENT_TREE. A newly
     * added constant stays NEUTRAL until it is listed here.
     */
    public DispositionVote dispositionVote() {
        DispositionVote vote;
        switch (this) {
            case VILLAGER:
            case WANDERING_TRADER:
            case IRON_GOLEM:
            case SNOW_GOLEM:
            case WARRIOR_GNOME:
            case HEALER_GNOME:
            case WITCH_GNOME:
            case GNOME_KING:
            case ANGEL:
            case SACRED_HOLY_KNIGHT:
            case WITCH_GOLEM:
            case GOOD_FAIRY:
                vote = DispositionVote.GOOD;
                break;
            case CAVE_SPIDER:
            case CREEPER:
            case MAGMA_CUBE:
            case BLAZE:
            case GUARDIAN:
            case ELDER_GUARDIAN:
            case SHULKER:
            case SILVERFISH:
            case RAVAGER:
            case HOGLIN:
            case PIGLIN_BRUTE:
            case PILLAGER:
            case VINDICATOR:
            case EVOKER:
            case WITCH:
            case BARBARIAN:
            case ALCHEMIST_GNOME:
            case DARK_FAIRY:
            case WEREWOLF:
            case DARK_KNIGHT:
            case CORRUPTED_KNIGHT:
            case SAMURAI:
                vote = DispositionVote.EVIL;
                break;
            default:
                vote = DispositionVote.NEUTRAL;
                break;
        }
        return vote;
    }

    /**
     * Never returns null: null, blank and unrecognised ids all map to GENERIC, so callers cannot
     * tell a missing id from a real "generic" entry; use optionalById when that difference
     * matters. For example, byId("Wolf") gives WOLF after lowercasing, while byId("dragon") gives
     * GENERIC.
     */
    public static SpiritIdentity byId(String id) {
        return optionalById(id).orElse(GENERIC);
    }

    public static Optional<SpiritIdentity> optionalById(String id) {
        // Only empty or all-whitespace strings are rejected here. Surrounding spaces are not
        // trimmed, so " wolf" passes this check, then matches no id and returns empty.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }

        // Locale.ROOT keeps matching independent of the default locale. Under a Turkish default
        // locale, default lowercasing would turn "I" into a dotless i, so "PIGLIN" would fail to
        // match; with ROOT it resolves to PIGLIN everywhere.
        String normalized = id.toLowerCase(Locale.ROOT);
        // Legacy id kept as an alias
        if ("evil_gnome".equals(normalized)) {
            return Optional.of(ALCHEMIST_GNOME);
        }

        // Linear scan over values(), which allocates a new array copy on each call. Ids are
        // compared exactly, and if two constants ever shared an id, the one declared earlier would
        // win.
        for (SpiritIdentity identity : values()) {
            if (identity.id.equals(normalized)) {
                return Optional.of(identity);
            }
        }
        // Reached for any non-blank id that matches neither the alias nor a constant's id.
        return Optional.empty();
    }
}
