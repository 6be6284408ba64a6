/*
 * Maps living entities, entity types and stored type-id strings to a SpiritIdentity, and decides
 * which entities may yield a spirit. Every type-based lookup reduces to the lowercase path of the
 * type's registry key, which resolvePath matches against a fixed table, with GENERIC for anything
 * unmatched. isValidNormalSpiritSource chains player, spirit, familiar, flag, health,
 * excluded-name and undead checks. isMinorSpiritSource grades entities by base health, and
 * matchesAncestry compares identities directly or through a shared family name.
 */
package com.nortevia.spirit;

import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.familiar.FamiliarData;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class SpiritIdentityRegistry {
    private SpiritIdentityRegistry() {
    }

    /**
     * A null entity gives GENERIC. The two persistent-data flags are read before the type, and
     * either one alone is enough.
     */
    public static SpiritIdentity resolve(LivingEntity source) {
        if (source == null) {
            return SpiritIdentity.GENERIC;
        }
        // Entities tagged as werewolves in their daytime form resolve by tag, not by type.
        if (source.getPersistentData().m_128471_("iModeWerewolfVillager")) {
            return SpiritIdentity.WEREWOLF_DAY;
        }
        if (source.getPersistentData().m_128471_("iModeWildWerewolfWolf")) {
            return SpiritIdentity.WEREWOLF_DAY;
        }
        return resolve(source.m_6095_());
    }

    public static SpiritIdentity resolve(EntityType<?> type) {
        // If the registry gives no key, the path becomes empty and resolvePath returns GENERIC.
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale, where
        // case rules for some letters differ.
        String path = key == null ? "" : key.m_135815_().toLowerCase(Locale.ROOT);
        return resolvePath(path);
    }

    /**
     * Resolves a stored type id in three ways: through a registered entity type, through the
     * parsed key's path when no type is found, or through the whole string when parsing yields no
     * key. A null or blank id gives GENERIC.
     */
    public static SpiritIdentity resolveSourceTypeId(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return SpiritIdentity.GENERIC;
        }
        ResourceLocation key = ResourceLocation.m_135820_(typeId);
        if (key != null) {
            EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(key).orElse(null);
            if (type != null) {
                return resolve(type);
            }
            // Only the path is used, so a parsed id whose type is not registered can still map by
            // name; for example, a stored "othermod:crow" gives CROW.
            return resolvePath(key.m_135815_().toLowerCase(Locale.ROOT));
        }
        // The whole string, lowercased, must equal a table entry exactly, so any text kept ahead
        // of the name here stops a match.
        return resolvePath(typeId.toLowerCase(Locale.ROOT));
    }

    /**
     * Matches only the path, never the namespace, so same-named types from different namespaces
     * share an identity. Several aliases collapse onto one identity; for example, "evil_gnome"
     * gives ALCHEMIST_GNOME and "tree_boss" gives ANCIENT_TREE. WEREWOLF_DAY has no path here and
     * comes only from the persistent-data flags in resolve(LivingEntity).
     */
    private static SpiritIdentity resolvePath(String path) {
        return switch (path) {
            case "bat" -> SpiritIdentity.BAT;
            case "cat" -> SpiritIdentity.CAT;
            case "chicken" -> SpiritIdentity.CHICKEN;
            case "cow" -> SpiritIdentity.COW;
            case "mooshroom" -> SpiritIdentity.MOOSHROOM;
            case "pig" -> SpiritIdentity.PIG;
            case "sheep" -> SpiritIdentity.SHEEP;
            case "rabbit" -> SpiritIdentity.RABBIT;
            case "fox" -> SpiritIdentity.FOX;
            case "wolf" -> SpiritIdentity.WOLF;
            case "ocelot" -> SpiritIdentity.OCELOT;
            case "parrot" -> SpiritIdentity.PARROT;
            case "horse" -> SpiritIdentity.HORSE;
            case "donkey" -> SpiritIdentity.DONKEY;
            case "mule" -> SpiritIdentity.MULE;
            case "camel" -> SpiritIdentity.CAMEL;
            case "llama" -> SpiritIdentity.LLAMA;
            case "trader_llama" -> SpiritIdentity.TRADER_LLAMA;
            case "panda" -> SpiritIdentity.PANDA;
            case "polar_bear" -> SpiritIdentity.POLAR_BEAR;
            case "goat" -> SpiritIdentity.GOAT;
            case "frog" -> SpiritIdentity.FROG;
            case "turtle" -> SpiritIdentity.TURTLE;
            case "sniffer" -> SpiritIdentity.SNIFFER;
            case "axolotl" -> SpiritIdentity.AXOLOTL;
            case "dolphin" -> SpiritIdentity.DOLPHIN;
            case "squid" -> SpiritIdentity.SQUID;
            case "glow_squid" -> SpiritIdentity.GLOW_SQUID;
            case "cod" -> SpiritIdentity.COD;
            case "salmon" -> SpiritIdentity.SALMON;
            case "tropical_fish" -> SpiritIdentity.TROPICAL_FISH;
            case "pufferfish" -> SpiritIdentity.PUFFERFISH;
            case "tadpole" -> SpiritIdentity.TADPOLE;
            case "bee" -> SpiritIdentity.BEE;
            case "spider" -> SpiritIdentity.SPIDER;
            case "cave_spider" -> SpiritIdentity.CAVE_SPIDER;
            case "enderman" -> SpiritIdentity.ENDERMAN;
            case "endermite" -> SpiritIdentity.ENDERMITE;
            case "creeper" -> SpiritIdentity.CREEPER;
            case "slime" -> SpiritIdentity.SLIME;
            case "magma_cube" -> SpiritIdentity.MAGMA_CUBE;
            case "blaze" -> SpiritIdentity.BLAZE;
            case "guardian" -> SpiritIdentity.GUARDIAN;
            case "elder_guardian" -> SpiritIdentity.ELDER_GUARDIAN;
            case "shulker" -> SpiritIdentity.SHULKER;
            case "silverfish" -> SpiritIdentity.SILVERFISH;
            case "ravager" -> SpiritIdentity.RAVAGER;
            case "hoglin" -> SpiritIdentity.HOGLIN;
            case "piglin" -> SpiritIdentity.PIGLIN;
            case "piglin_brute" -> SpiritIdentity.PIGLIN_BRUTE;
            case "strider" -> SpiritIdentity.STRIDER;
            case "pillager" -> SpiritIdentity.PILLAGER;
            case "vindicator" -> SpiritIdentity.VINDICATOR;
            case "evoker" -> SpiritIdentity.EVOKER;
            case "witch" -> SpiritIdentity.WITCH;
            case "villager" -> SpiritIdentity.VILLAGER;
            case "wandering_trader" -> SpiritIdentity.WANDERING_TRADER;
            case "iron_golem" -> SpiritIdentity.IRON_GOLEM;
            case "snow_golem" -> SpiritIdentity.SNOW_GOLEM;
            case "barbarian" -> SpiritIdentity.BARBARIAN;
            case "warrior_gnome" -> SpiritIdentity.WARRIOR_GNOME;
            case "healer_gnome" -> SpiritIdentity.HEALER_GNOME;
            case "witch_gnome" -> SpiritIdentity.WITCH_GNOME;
            case "alchemist_gnome", "evil_gnome" -> SpiritIdentity.ALCHEMIST_GNOME;
            case "king_gnome" -> SpiritIdentity.GNOME_KING;
            case "angel" -> SpiritIdentity.ANGEL;
            case "evil_fairy", "dark_fairy" -> SpiritIdentity.DARK_FAIRY;
            case "good_fairy" -> SpiritIdentity.GOOD_FAIRY;
            case "werewolf" -> SpiritIdentity.WEREWOLF;
            case "witch_golem" -> SpiritIdentity.WITCH_GOLEM;
            case "dark_knight", "dark_knight_shield" -> SpiritIdentity.DARK_KNIGHT;
            case "sacred_holy_knight" -> SpiritIdentity.SACRED_HOLY_KNIGHT;
            case "tiny_cute_owl" -> SpiritIdentity.TINY_CUTE_OWL;
            case "crow" -> SpiritIdentity.CROW;
            case "corrupted_knight", "corrupted_holy_knight" -> SpiritIdentity.CORRUPTED_KNIGHT;
            case "samurai" -> SpiritIdentity.SAMURAI;
            case "golden_tree", "ancient_tree", "tree_boss" -> SpiritIdentity.ANCIENT_TREE;
            default -> SpiritIdentity.GENERIC;
        };
    }

    /**
     * The null test comes first and || stops at the first true condition, so the later checks,
     * including isExcludedSource and isUndeadSource, never receive a null entity. An entity passes
     * only if every condition is false: it is not a player, not a spirit or ghost per
     * SpiritInteractionHelper, and not a familiar. It also must lack the no-spawn flag, have a
     * positive m_21233_(), and avoid the excluded and undead names.
     */
    public static boolean isValidNormalSpiritSource(LivingEntity entity) {
        if (entity == null
                || entity instanceof Player
                || SpiritInteractionHelper.isSpiritOrGhost(entity)
                || FamiliarData.isFamiliar(entity)
                || entity.getPersistentData().m_128471_("iModeNoWanderingSpiritSpawn")
                || entity.m_21233_() <= 0.0F
                || isExcludedSource(entity)
                || isUndeadSource(entity)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the base value of the f_22276_ attribute, so attribute modifiers do not shift the
     * result, and falls back to m_21233_() when that attribute is absent. The accepted range is
     * (0, 20]: a base of 20 is minor, while 20.5 or 0 is not.
     */
    public static boolean isMinorSpiritSource(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        AttributeInstance maxHealth = entity.m_21051_(Attributes.f_22276_);
        double baseHealth = maxHealth == null ? entity.m_21233_() : maxHealth.m_22115_();
        return baseHealth > 0.0D && baseHealth <= 20.0D;
    }

    /**
     * GENERIC never matches, not even against a GENERIC host, because it is the catch-all for
     * unknown types. Apart from exact equality, two identities match when they share a non-empty
     * family; for example, a MOOSHROOM host matches a COW spirit, and a flagged werewolf villager
     * (WEREWOLF_DAY) matches a WEREWOLF spirit.
     */
    public static boolean matchesAncestry(LivingEntity host, SpiritIdentity spiritIdentity) {
        if (host == null || spiritIdentity == null || spiritIdentity == SpiritIdentity.GENERIC) {
            return false;
        }
        SpiritIdentity hostIdentity = resolve(host);
        if (hostIdentity == spiritIdentity) {
            return true;
        }
        String hostFamily = ancestryFamily(hostIdentity);
        // The isEmpty test stops two family-less identities, which both map to "", from matching
        // each other.
        return !hostFamily.isEmpty() && hostFamily.equals(ancestryFamily(spiritIdentity));
    }

    /**
     * Only the listed groups have a family. Every other identity returns the empty string and can
     * therefore match only itself.
     */
    private static String ancestryFamily(SpiritIdentity identity) {
        return switch (identity) {
            case WARRIOR_GNOME, HEALER_GNOME, WITCH_GNOME, ALCHEMIST_GNOME, GNOME_KING -> "gnome";
            case WEREWOLF, WEREWOLF_DAY -> "werewolf";
            case COW, MOOSHROOM -> "bovine";
            case LLAMA, TRADER_LLAMA -> "llama";
            case SQUID, GLOW_SQUID -> "squid";
            case GUARDIAN, ELDER_GUARDIAN -> "guardian";
            default -> "";
        };
    }

    /**
     * Tests both the registry path and the fully qualified class name, and excludes the entity if
     * either contains any listed fragment. The path list uses underscores, while the class-name
     * list runs words together. Matching is by substring, so a fragment such as "dragon" catches
     * any path containing it, and class-name fragments can also hit package names.
     */
    private static boolean isExcludedSource(LivingEntity entity) {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = key == null ? "" : key.m_135815_().toLowerCase(Locale.ROOT);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return containsAny(path,
                        "allay",
                        "good_fairy",
                        "evil_fairy",
                        "dark_fairy",
                        "ghast",
                        "phantom",
                        "vex",
                        "warden",
                        "ender_dragon",
                        "dragon",
                        "mysterious_merchant",
                        "possessed_sword",
                        "witch_chair_seat",
                        "player_clone",
                        "golden_tree",
                        "ancient_tree",
                        "tree_boss")
                || containsAny(className,
                        "allay",
                        "good_fairy",
                        "evil_fairy",
                        "dark_fairy",
                        "ghast",
                        "phantom",
                        "vex",
                        "warden",
                        "enderdragon",
                        "mysteriousmerchant",
                        "possessedsword",
                        "witchchairseat",
                        "playerclone",
                        "goldentree");
    }

    private static boolean isUndeadSource(LivingEntity entity) {
        // An entity with mob type f_21641_ counts as undead without any name check.
        if (entity.m_6336_() == MobType.f_21641_) {
            return true;
        }
        // Otherwise the same path-or-class-name substring test as in isExcludedSource is applied,
        // using the undead fragments.
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = key == null ? "" : key.m_135815_().toLowerCase(Locale.ROOT);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return containsUndeadName(path) || containsUndeadName(className);
    }

    /**
     * A fragment anywhere in the name marks it as undead; for example, "zombie_villager" matches
     * through "zombie", and "wither_skeleton" matches through both "wither" and "skeleton".
     */
    private static boolean containsUndeadName(String value) {
        return containsAny(value,
                "undead",
                "zombie",
                "skeleton",
                "wither",
                "stray",
                "husk",
                "drowned",
                "phantom",
                "zombified",
                "hollow");
    }

    /**
     * Null or blank values never match, so an empty path from a missing registry key is ignored.
     * Otherwise the method returns on the first needle found with a case-sensitive contains, which
     * is why callers lowercase the value first.
     */
    private static boolean containsAny(String value, String... needles) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
