/*
 * Catalogues each body the necromancy code can raise, pairing it with a lowercase string id, an
 * English display name, a deferred lookup of the entity type to spawn, a movement profile, a
 * combat profile and two flags. Callers turn a stored id back into a constant through optionalById
 * or byId. Both fold case and map one alias before a linear scan over the constants. The id also
 * serves as the enum's string form through m_7912_, and it is the suffix of the two keys passed to
 * Component.m_237115_. canUseWaterSpawn and isFullyAquatic read only the movement profile, so
 * changing an entry's profile changes both answers.
 */
package com.nortevia.necromancy;

import com.nortevia.registry.ModEntities;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;

public enum NecromancyBodyType implements StringRepresentable {
    /**
     * Arguments follow the constructor's order: id, display name, entity type supplier, movement
     * profile, combat profile, natural fossil eligibility, then the servant melee fallback flag.
     * Each id must be lowercase and unique, because optionalById lowercases its input and returns
     * the first constant whose id matches exactly.
     */
    HUMAN("human", "Human", () -> EntityType.f_20501_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    HUSK("husk", "Desiccated Human", () -> EntityType.f_20458_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    DROWNED("drowned", "Waterlogged Human", () -> EntityType.f_20562_, MovementProfile.AMPHIBIOUS, CombatProfile.GROUND_MELEE, true, false),
    VILLAGER("villager", "Villager", () -> EntityType.f_20530_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    WOLF("wolf", "Wolf", () -> EntityType.f_20499_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    SKELETON("skeleton", "Ancient Bones", () -> EntityType.f_20524_, MovementProfile.GROUND, CombatProfile.RANGED, true, false),
    STRAY("stray", "Frozen Bones", () -> EntityType.f_20481_, MovementProfile.GROUND, CombatProfile.RANGED, true, false),
    PIGLIN("piglin", "Piglin", () -> EntityType.f_20531_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    PIGLIN_BRUTE("piglin_brute", "Piglin Brute", () -> EntityType.f_20531_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    HOGLIN("hoglin", "Hoglin", () -> EntityType.f_20500_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    WITHER_SKELETON("wither_skeleton", "Charred Nether Bones", () -> EntityType.f_20497_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),

    // Custom mob fossils
    ANGEL("angel", "Angel", () -> ModEntities.ANGEL.get(), MovementProfile.FLYING, CombatProfile.PASSIVE_UTILITY, true, false),
    /**
     * Entries in this group, ANGEL included, read their type from ModEntities inside a lambda, so
     * ModEntities is not touched for a constant until raisedEntityType() is called on it.
     */
    BARBARIAN("barbarian", "Barbarian", () -> ModEntities.BARBARIAN.get(), MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    CORRUPTED_HOLY_KNIGHT("corrupted_holy_knight", "Corrupted Holy Knight", () -> ModEntities.CORRUPTED_HOLY_KNIGHT.get(), MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    CORRUPTED_KNIGHT("corrupted_knight", "Corrupted Knight", () -> ModEntities.CORRUPTED_KNIGHT.get(), MovementProfile.GROUND, CombatProfile.SPECIAL, true, false),
    CROW("crow", "Crow", () -> ModEntities.CROW.get(), MovementProfile.FLYING, CombatProfile.PASSIVE_MELEE, true, true),
    DARK_KNIGHT_SHIELD("dark_knight_shield", "Dark Knight", () -> ModEntities.DARK_KNIGHT_SHIELD.get(), MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    ALCHEMIST_GNOME("alchemist_gnome", "Alchemist Gnome", () -> ModEntities.ALCHEMIST_GNOME.get(), MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    HEALER_GNOME("healer_gnome", "Healer Gnome", () -> ModEntities.HEALER_GNOME.get(), MovementProfile.GROUND, CombatProfile.SPECIAL, true, true),
    KING_GNOME("king_gnome", "Gnome King", () -> ModEntities.KING_GNOME.get(), MovementProfile.GROUND, CombatProfile.SPECIAL, true, false),
    /**
     * POSSESSED_SWORD and WITCH_GOLEM are the only custom entries that pass false for natural
     * fossil eligibility.
     */
    POSSESSED_SWORD("possessed_sword", "Possessed Sword", () -> ModEntities.POSSESSED_SWORD.get(), MovementProfile.FLYING, CombatProfile.SPECIAL, false, false),
    SACRED_HOLY_KNIGHT("sacred_holy_knight", "Sacred Holy Knight", () -> ModEntities.SACRED_HOLY_KNIGHT.get(), MovementProfile.GROUND, CombatProfile.SPECIAL, true, false),
    SAMURAI("samurai", "Samurai", () -> ModEntities.SAMURAI.get(), MovementProfile.GROUND, CombatProfile.SPECIAL, true, false),
    TINY_CUTE_OWL("tiny_cute_owl", "Owl", () -> ModEntities.TINY_CUTE_OWL.get(), MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    WARRIOR_GNOME("warrior_gnome", "Warrior Gnome", () -> ModEntities.WARRIOR_GNOME.get(), MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    WEREWOLF("werewolf", "Werewolf", () -> ModEntities.WEREWOLF.get(), MovementProfile.GROUND, CombatProfile.SPECIAL, true, false),
    WITCH_GNOME("witch_gnome", "Witch Gnome", () -> ModEntities.WITCH_GNOME.get(), MovementProfile.GROUND, CombatProfile.SPECIAL, true, false),
    WITCH_GOLEM("witch_golem", "Witch Golem", () -> ModEntities.WITCH_GOLEM.get(), MovementProfile.GROUND, CombatProfile.SPECIAL, false, false),

    // Passive animals
    AXOLOTL("axolotl", "Axolotl", () -> EntityType.f_147039_, MovementProfile.AMPHIBIOUS, CombatProfile.GROUND_MELEE, true, false),
    /**
     * BAT is the one PASSIVE_UTILITY entry with the melee fallback flag set; ANGEL, the other
     * PASSIVE_UTILITY entry, leaves it false, while every PASSIVE_MELEE entry in the enum sets it.
     */
    BAT("bat", "Bat", () -> EntityType.f_20549_, MovementProfile.FLYING, CombatProfile.PASSIVE_UTILITY, false, true),
    CAMEL("camel", "Camel", () -> EntityType.f_243976_, MovementProfile.MOUNT, CombatProfile.PASSIVE_MELEE, true, true),
    CAT("cat", "Cat", () -> EntityType.f_20553_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    CHICKEN("chicken", "Chicken", () -> EntityType.f_20555_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    COD("cod", "Cod", () -> EntityType.f_20556_, MovementProfile.AQUATIC, CombatProfile.PASSIVE_MELEE, true, true),
    COW("cow", "Cow", () -> EntityType.f_20557_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    DONKEY("donkey", "Donkey", () -> EntityType.f_20560_, MovementProfile.MOUNT, CombatProfile.PASSIVE_MELEE, true, true),
    FOX("fox", "Fox", () -> EntityType.f_20452_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    FROG("frog", "Frog", () -> EntityType.f_217012_, MovementProfile.AMPHIBIOUS, CombatProfile.PASSIVE_MELEE, true, true),
    GLOW_SQUID("glow_squid", "Glow Squid", () -> EntityType.f_147034_, MovementProfile.AQUATIC, CombatProfile.PASSIVE_MELEE, true, true),
    HORSE("horse", "Horse", () -> EntityType.f_20457_, MovementProfile.MOUNT, CombatProfile.PASSIVE_MELEE, true, true),
    MOOSHROOM("mooshroom", "Mooshroom", () -> EntityType.f_20504_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    MULE("mule", "Mule", () -> EntityType.f_20503_, MovementProfile.MOUNT, CombatProfile.PASSIVE_MELEE, true, true),
    OCELOT("ocelot", "Ocelot", () -> EntityType.f_20505_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    PARROT("parrot", "Parrot", () -> EntityType.f_20508_, MovementProfile.FLYING, CombatProfile.PASSIVE_MELEE, false, true),
    PIG("pig", "Pig", () -> EntityType.f_20510_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    PUFFERFISH("pufferfish", "Pufferfish", () -> EntityType.f_20516_, MovementProfile.AQUATIC, CombatProfile.POISON_CONTACT, true, false),
    RABBIT("rabbit", "Rabbit", () -> EntityType.f_20517_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    SALMON("salmon", "Salmon", () -> EntityType.f_20519_, MovementProfile.AQUATIC, CombatProfile.PASSIVE_MELEE, true, true),
    SHEEP("sheep", "Sheep", () -> EntityType.f_20520_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    SNIFFER("sniffer", "Sniffer", () -> EntityType.f_271264_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, true, true),
    SNOW_GOLEM("snow_golem", "Snow Golem", () -> EntityType.f_20528_, MovementProfile.GROUND, CombatProfile.RANGED, false, false),
    SQUID("squid", "Squid", () -> EntityType.f_20480_, MovementProfile.AQUATIC, CombatProfile.PASSIVE_MELEE, true, true),
    STRIDER("strider", "Strider", () -> EntityType.f_20482_, MovementProfile.MOUNT, CombatProfile.PASSIVE_MELEE, true, true),
    TADPOLE("tadpole", "Tadpole", () -> EntityType.f_217013_, MovementProfile.AQUATIC, CombatProfile.PASSIVE_MELEE, true, true),
    TROPICAL_FISH("tropical_fish", "Tropical Fish", () -> EntityType.f_20489_, MovementProfile.AQUATIC, CombatProfile.PASSIVE_MELEE, true, true),
    TURTLE("turtle", "Turtle", () -> EntityType.f_20490_, MovementProfile.AMPHIBIOUS, CombatProfile.PASSIVE_MELEE, true, true),
    WANDERING_TRADER("wandering_trader", "Wandering Trader", () -> EntityType.f_20494_, MovementProfile.GROUND, CombatProfile.PASSIVE_MELEE, false, true),

    /**
     * Every entry from here through TRADER_LLAMA leaves the melee fallback flag false, whatever
     * its combat profile.
     */
    BEE("bee", "Bee", () -> EntityType.f_20550_, MovementProfile.FLYING, CombatProfile.STING, true, false),
    DOLPHIN("dolphin", "Dolphin", () -> EntityType.f_20559_, MovementProfile.AQUATIC, CombatProfile.GROUND_MELEE, true, false),
    ENDERMAN("enderman", "Enderman", () -> EntityType.f_20566_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, false, false),
    GOAT("goat", "Goat", () -> EntityType.f_147035_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    IRON_GOLEM("iron_golem", "Iron Golem", () -> EntityType.f_20460_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, false, false),
    LLAMA("llama", "Llama", () -> EntityType.f_20466_, MovementProfile.MOUNT, CombatProfile.RANGED, true, false),
    PANDA("panda", "Panda", () -> EntityType.f_20507_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    POLAR_BEAR("polar_bear", "Polar Bear", () -> EntityType.f_20514_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    SPIDER("spider", "Spider", () -> EntityType.f_20479_, MovementProfile.CLIMBING, CombatProfile.GROUND_MELEE, true, false),
    TRADER_LLAMA("trader_llama", "Trader Llama", () -> EntityType.f_20488_, MovementProfile.MOUNT, CombatProfile.RANGED, false, false),

    // Hostile mobs
    BLAZE("blaze", "Blaze", () -> EntityType.f_20551_, MovementProfile.FLYING, CombatProfile.RANGED, true, false),
    CAVE_SPIDER("cave_spider", "Cave Spider", () -> EntityType.f_20554_, MovementProfile.CLIMBING, CombatProfile.POISON_MELEE, true, false),
    CREEPER("creeper", "Creeper", () -> EntityType.f_20558_, MovementProfile.GROUND, CombatProfile.EXPLOSIVE, true, false),
    ELDER_GUARDIAN("elder_guardian", "Elder Guardian", () -> EntityType.f_20563_, MovementProfile.AQUATIC, CombatProfile.RANGED, true, false),
    ENDERMITE("endermite", "Endermite", () -> EntityType.f_20567_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, false, false),
    EVOKER("evoker", "Evoker", () -> EntityType.f_20568_, MovementProfile.GROUND, CombatProfile.RANGED, true, false),
    GHAST("ghast", "Ghast", () -> EntityType.f_20453_, MovementProfile.FLYING, CombatProfile.RANGED, true, false),
    GUARDIAN("guardian", "Guardian", () -> EntityType.f_20455_, MovementProfile.AQUATIC, CombatProfile.RANGED, true, false),
    MAGMA_CUBE("magma_cube", "Magma Cube", () -> EntityType.f_20468_, MovementProfile.BOUNCING, CombatProfile.GROUND_MELEE, true, false),
    PHANTOM("phantom", "Phantom", () -> EntityType.f_20509_, MovementProfile.FLYING, CombatProfile.GROUND_MELEE, false, false),
    PILLAGER("pillager", "Pillager", () -> EntityType.f_20513_, MovementProfile.GROUND, CombatProfile.RANGED, true, false),
    RAVAGER("ravager", "Ravager", () -> EntityType.f_20518_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    SHULKER("shulker", "Shulker", () -> EntityType.f_20521_, MovementProfile.ANCHORED, CombatProfile.RANGED, false, false),
    SILVERFISH("silverfish", "Silverfish", () -> EntityType.f_20523_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    SLIME("slime", "Slime", () -> EntityType.f_20526_, MovementProfile.BOUNCING, CombatProfile.GROUND_MELEE, true, false),
    VEX("vex", "Vex", () -> EntityType.f_20491_, MovementProfile.FLYING, CombatProfile.GROUND_MELEE, false, false),
    VINDICATOR("vindicator", "Vindicator", () -> EntityType.f_20493_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, true, false),
    WARDEN("warden", "Warden", () -> EntityType.f_217015_, MovementProfile.GROUND, CombatProfile.SPECIAL, false, false),
    WITCH("witch", "Witch", () -> EntityType.f_20495_, MovementProfile.GROUND, CombatProfile.RANGED, true, false),

    // Not eligible for natural fossils
    GIANT("giant", "Giant", () -> EntityType.f_20454_, MovementProfile.GROUND, CombatProfile.GROUND_MELEE, false, false),
    ILLUSIONER("illusioner", "Illusioner", () -> EntityType.f_20459_, MovementProfile.GROUND, CombatProfile.RANGED, false, false),
    SKELETON_HORSE("skeleton_horse", "Skeleton Horse", () -> EntityType.f_20525_, MovementProfile.MOUNT, CombatProfile.PASSIVE_MELEE, false, true),
    ZOMBIE_HORSE("zombie_horse", "Zombie Horse", () -> EntityType.f_20502_, MovementProfile.MOUNT, CombatProfile.PASSIVE_MELEE, false, true),

    // Bosses
    WITHER("wither", "Wither", () -> EntityType.f_20496_, MovementProfile.FLYING, CombatProfile.SPECIAL, false, false),
    /**
     * Every constant from GIANT down to this one passes false for natural fossil eligibility; the
     * semicolon ends the constant list.
     */
    ENDER_DRAGON("ender_dragon", "Ender Dragon", () -> EntityType.f_20565_, MovementProfile.FLYING, CombatProfile.SPECIAL, false, false);

    private final String id;
    private final String displayName;
    /**
     * Held as a Supplier, so the entity type is looked up when raisedEntityType() is called rather
     * than while the constants are built; the lambda runs again on every call, with no caching
     * here.
     */
    private final Supplier<EntityType<?>> raisedEntityType;
    private final MovementProfile movementProfile;
    private final CombatProfile combatProfile;
    /**
     * Neither boolean is read anywhere else in this enum; their effect lies with callers of
     * naturalFossilEligible() and needsServantMeleeFallback().
     */
    private final boolean naturalFossilEligible;
    private final boolean needsServantMeleeFallback;

    NecromancyBodyType(String id,
                       String displayName,
                       Supplier<EntityType<?>> raisedEntityType,
                       MovementProfile movementProfile,
                       CombatProfile combatProfile,
                       boolean naturalFossilEligible,
                       boolean needsServantMeleeFallback) {
        this.id = id;
        this.displayName = displayName;
        this.raisedEntityType = raisedEntityType;
        this.movementProfile = movementProfile;
        this.combatProfile = combatProfile;
        this.naturalFossilEligible = naturalFossilEligible;
        this.needsServantMeleeFallback = needsServantMeleeFallback;
    }

    /**
     * Returns the raw id, so the string form matches what optionalById accepts; PIGLIN_BRUTE gives
     * "piglin_brute", which resolves straight back to PIGLIN_BRUTE.
     */
    @Override
    public String m_7912_() {
        return this.id;
    }

    /**
     * Plain English text fixed in the constant and separate from the key-based Components below;
     * WITHER_SKELETON returns "Charred Nether Bones".
     */
    public String displayName() {
        return this.displayName;
    }

    /**
     * Appends the id to the "necromancy.imode.body." prefix, so HUSK passes
     * "necromancy.imode.body.husk".
     */
    public Component displayNameComponent() {
        return Component.m_237115_("necromancy.imode.body." + this.id);
    }

    /**
     * Uses the same id suffix under the "necromancy.imode.remains." prefix, so CROW passes
     * "necromancy.imode.remains.crow".
     */
    public Component remainsNameComponent() {
        return Component.m_237115_("necromancy.imode.remains." + this.id);
    }

    /**
     * Invokes the stored supplier on each call, so for custom entries ModEntities is read at this
     * point rather than when the enum loads.
     */
    public EntityType<?> raisedEntityType() {
        return this.raisedEntityType.get();
    }

    public MovementProfile movementProfile() {
        return this.movementProfile;
    }

    public CombatProfile combatProfile() {
        return this.combatProfile;
    }

    public boolean naturalFossilEligible() {
        return this.naturalFossilEligible;
    }

    public boolean needsServantMeleeFallback() {
        return this.needsServantMeleeFallback;
    }

    /**
     * True for both AQUATIC and AMPHIBIOUS. DROWNED, AXOLOTL, FROG and TURTLE pass here but fail
     * isFullyAquatic, while COD passes both checks.
     */
    public boolean canUseWaterSpawn() {
        return this.movementProfile == MovementProfile.AQUATIC || this.movementProfile == MovementProfile.AMPHIBIOUS;
    }

    public boolean isFullyAquatic() {
        return this.movementProfile == MovementProfile.AQUATIC;
    }

    /**
     * Never returns null. An unknown, empty or null id falls back to HUMAN, so a misspelled id
     * silently becomes a human body; use optionalById when the miss must be detected.
     */
    public static NecromancyBodyType byId(String id) {
        return optionalById(id).orElse(HUMAN);
    }

    public static Optional<NecromancyBodyType> optionalById(String id) {
        // Null becomes the empty string, which no constant uses as its id, so null ends in
        // Optional.empty() rather than an exception. Locale.ROOT keeps the lowercasing independent
        // of the default locale.
        String safe = id == null ? "" : id.toLowerCase(Locale.ROOT);
        // The alias is checked after lowercasing, so "Evil_Gnome" becomes "evil_gnome", then
        // "alchemist_gnome", and resolves to ALCHEMIST_GNOME.
        if ("evil_gnome".equals(safe)) safe = "alchemist_gnome";
        // Scans a fresh values() array in declaration order and returns on the first exact match;
        // that match is the only one, since no two constants share an id.
        for (NecromancyBodyType type : values()) {
            if (type.id.equals(safe)) return Optional.of(type);
        }
        return Optional.empty();
    }

    /**
     * canUseWaterSpawn and isFullyAquatic branch on AQUATIC and AMPHIBIOUS; the other values are
     * only stored per entry and handed out by movementProfile().
     */
    public enum MovementProfile {
        GROUND,
        CLIMBING,
        FLYING,
        AQUATIC,
        AMPHIBIOUS,
        BOUNCING,
        ANCHORED,
        MOUNT
    }

    /**
     * Only stored per entry and returned by combatProfile(); nothing in this enum branches on it.
     */
    public enum CombatProfile {
        PASSIVE_UTILITY,
        PASSIVE_MELEE,
        GROUND_MELEE,
        POISON_MELEE,
        POISON_CONTACT,
        RANGED,
        EXPLOSIVE,
        STING,
        SPECIAL
    }
}
