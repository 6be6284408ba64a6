/*
 * Maps a living entity, or a stored entity type id together with its saved tag data, to a single
 * familiar passive constant. Each constant also has a display name and an effect text for players.
 * fromEntity checks the entity's werewolf flags first, then tries a chain of class checks, and
 * falls back to a lookup on the lowercase registry path. fromStoredTypeId takes the path from the
 * id string and uses the same path lookup and a similar flag test. Both return an empty Optional
 * when nothing matches. displayName and effectDescription are plain switches over the constant,
 * and each has a fallback for any constant without its own case.
 */
package com.nortevia.familiar;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.MushroomCow;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.frog.Tadpole;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Passive kinds a familiar can carry. Each constant is reached in one of three ways: a class check
 * in fromEntity, a registry path in fromPath, or, for WEREWOLF_DAY_FORM only, the werewolf flags.
 * Some constants, such as DOLPHIN or SHULKER, are reachable both by class and by path.
 */
public enum FamiliarPassiveId {
    BAT, CAT, CHICKEN, COW, MOOSHROOM, PIG, SHEEP, RABBIT, WOLF, FOX,
    DONKEY, MULE, OCELOT, PARROT, HORSE, CAMEL, LLAMA, TRADER_LLAMA,
    PANDA, POLAR_BEAR, GOAT, FROG, TURTLE, DOLPHIN, AXOLOTL, COD, SALMON, TROPICAL_FISH, TADPOLE, PUFFERFISH,
    IRON_GOLEM, SNOW_GOLEM, SPIDER, CAVE_SPIDER, BEE, SNIFFER, SQUID, GLOW_SQUID,
    ENDERMAN, ENDERMITE, CREEPER, SLIME, MAGMA_CUBE, BLAZE, GUARDIAN, SHULKER, SILVERFISH,
    RAVAGER, PILLAGER, HOGLIN, PIGLIN, PIGLIN_BRUTE, STRIDER,
    VINDICATOR, EVOKER, ILLUSIONER, WITCH, VILLAGER, WANDERING_TRADER,
    BARBARIAN, ANGEL, TINY_CUTE_OWL, CROW, DARK_KNIGHT, SACRED_HOLY_KNIGHT, HEALER_GNOME, WARRIOR_GNOME,
    WITCH_GNOME, ALCHEMIST_GNOME, WEREWOLF_BEAST, WEREWOLF_DAY_FORM, DARK_FAIRY, WITCH_GOLEM, GNOME_KING;

    /**
     * Resolves a live entity in a fixed priority order: werewolf flags first, then instanceof
     * checks from top to bottom, then the registry path. The first match wins, so moving a check
     * can change which passive an entity gets.
     */
    public static Optional<FamiliarPassiveId> fromEntity(LivingEntity entity) {
        // A null entity returns empty before the registry or the persistent data is touched.
        if (entity == null) return Optional.empty();
        // When the type has no registry key, path becomes the empty string. The final fromPath
        // call then hits its default and returns empty rather than failing.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        String path = key == null ? "" : key.m_135815_().toLowerCase(Locale.ROOT);
        // The persistent data is read here so the flag test below can run before any class check.
        var data = entity.getPersistentData();
        // Werewolves hidden as villagers or wolves take precedence over their visible type
        if (data.m_128471_("iModeWerewolfVillager") || data.m_128471_("iModeWildWerewolfWolf")) return Optional.of(WEREWOLF_DAY_FORM);
        // MushroomCow is tested before Cow because a mooshroom is also a Cow. If the order were
        // swapped, mooshrooms would resolve to COW.
        if (entity instanceof MushroomCow) return Optional.of(MOOSHROOM);
        if (entity instanceof Cat) return Optional.of(CAT);
        if (entity instanceof Chicken) return Optional.of(CHICKEN);
        if (entity instanceof Cow) return Optional.of(COW);
        if (entity instanceof Pig) return Optional.of(PIG);
        if (entity instanceof Sheep) return Optional.of(SHEEP);
        if (entity instanceof Rabbit) return Optional.of(RABBIT);
        if (entity instanceof Wolf) return Optional.of(WOLF);
        if (entity instanceof Fox) return Optional.of(FOX);
        if (entity instanceof Ocelot) return Optional.of(OCELOT);
        if (entity instanceof Parrot) return Optional.of(PARROT);
        if (entity instanceof Horse) return Optional.of(HORSE);
        if (entity instanceof Camel) return Optional.of(CAMEL);
        // TraderLlama must come before Llama because it is a Llama subclass. Otherwise trader
        // llamas would get LLAMA instead of TRADER_LLAMA.
        if (entity instanceof TraderLlama) return Optional.of(TRADER_LLAMA);
        if (entity instanceof Llama) return Optional.of(LLAMA);
        if (entity instanceof Panda) return Optional.of(PANDA);
        if (entity instanceof PolarBear) return Optional.of(POLAR_BEAR);
        if (entity instanceof Goat) return Optional.of(GOAT);
        if (entity instanceof Frog) return Optional.of(FROG);
        if (entity instanceof Turtle) return Optional.of(TURTLE);
        if (entity instanceof Dolphin) return Optional.of(DOLPHIN);
        if (entity instanceof Axolotl) return Optional.of(AXOLOTL);
        if (entity instanceof Cod) return Optional.of(COD);
        if (entity instanceof Salmon) return Optional.of(SALMON);
        if (entity instanceof TropicalFish) return Optional.of(TROPICAL_FISH);
        if (entity instanceof Tadpole) return Optional.of(TADPOLE);
        if (entity instanceof Pufferfish) return Optional.of(PUFFERFISH);
        if (entity instanceof IronGolem) return Optional.of(IRON_GOLEM);
        if (entity instanceof SnowGolem) return Optional.of(SNOW_GOLEM);
        // CaveSpider extends Spider, so it is checked first. Otherwise a cave spider would match
        // SPIDER and never reach CAVE_SPIDER.
        if (entity instanceof CaveSpider) return Optional.of(CAVE_SPIDER);
        if (entity instanceof Spider) return Optional.of(SPIDER);
        if (entity instanceof Bee) return Optional.of(BEE);
        if (entity instanceof EnderMan) return Optional.of(ENDERMAN);
        if (entity instanceof Endermite) return Optional.of(ENDERMITE);
        if (entity instanceof Creeper) return Optional.of(CREEPER);
        // MagmaCube is a Slime subclass and is checked ahead of Slime for the same reason.
        // Otherwise magma cubes would resolve to SLIME.
        if (entity instanceof MagmaCube) return Optional.of(MAGMA_CUBE);
        if (entity instanceof Slime) return Optional.of(SLIME);
        if (entity instanceof Blaze) return Optional.of(BLAZE);
        if (entity instanceof Guardian) return Optional.of(GUARDIAN);
        if (entity instanceof Shulker) return Optional.of(SHULKER);
        if (entity instanceof Silverfish) return Optional.of(SILVERFISH);
        if (entity instanceof Ravager) return Optional.of(RAVAGER);
        if (entity instanceof Pillager) return Optional.of(PILLAGER);
        if (entity instanceof Hoglin) return Optional.of(HOGLIN);
        if (entity instanceof PiglinBrute) return Optional.of(PIGLIN_BRUTE);
        if (entity instanceof Piglin) return Optional.of(PIGLIN);
        if (entity instanceof Strider) return Optional.of(STRIDER);
        if (entity instanceof Vindicator) return Optional.of(VINDICATOR);
        if (entity instanceof Evoker) return Optional.of(EVOKER);
        if (entity instanceof Illusioner) return Optional.of(ILLUSIONER);
        if (entity instanceof Witch) return Optional.of(WITCH);
        // Types with no class check reach this path lookup. These include bats, donkeys, mules,
        // sniffers, squids, villagers and the named custom creatures. For example, a bat with path
        // "bat" yields BAT, while a path not listed in fromPath yields empty.
        return fromPath(path);
    }

    /**
     * Resolves a passive from a saved type id string and its tag data, without a live entity.
     * Flags are tested after the id is normalised, and only ids listed in fromPath can match.
     */
    public static Optional<FamiliarPassiveId> fromStoredTypeId(String typeId, CompoundTag entityData) {
        // A null or blank id returns empty before the tag data is checked, so werewolf flags
        // cannot rescue a missing id.
        if (typeId == null || typeId.isBlank()) return Optional.empty();
        String path = typeId.toLowerCase(Locale.ROOT);
        // Drop the namespace prefix, keeping only the path
        int colon = path.indexOf(':');
        // With "minecraft:bat" the colon is at index 9 and the length is 13, so path becomes
        // "bat". A bare "bat" has no colon and stays as it is. For "foo:" the colon is the last
        // character, so the string is kept whole and later matches nothing.
        if (colon >= 0 && colon + 1 < path.length()) path = path.substring(colon + 1);
        // The flag test comes before the path lookup, matching fromEntity's precedence, so a
        // flagged entry gives WEREWOLF_DAY_FORM whatever its id.
        if (hasWerewolfDayFormFlag(entityData)) return Optional.of(WEREWOLF_DAY_FORM);
        // Only fromPath ids resolve here. For example, "minecraft:bat" gives BAT, but
        // "minecraft:cow" gives empty, because cows are matched only by class in fromEntity.
        return fromPath(path);
    }

    /**
     * Returns the short passive title shown for this constant. Any constant without a case falls
     * back to a title-cased form of its enum name.
     */
    public String displayName() {
        return switch (this) {
            case COW -> "Hearty Meals";
            case SHEEP -> "Woolen Guard";
            case PIG -> "Path Trot";
            case CHICKEN -> "Feather Guard";
            case MOOSHROOM -> "Poison Immunity";
            case CAT -> "Spirit Ward";
            case BAT -> "Echolocation";
            case RABBIT -> "Rabbit Leap";
            case WOLF -> "Pack Fang";
            case FOX -> "Safe Fetch";
            // DONKEY and MULE share the same title. Only their effect texts tell their storage
            // sizes apart.
            case DONKEY -> "Familiar Storage";
            case MULE -> "Familiar Storage";
            case OCELOT -> "Silent Steps";
            case PARROT -> "Danger Call";
            case HORSE -> "Opening Sprint";
            case CAMEL -> "Dune Stride";
            case LLAMA -> "Spitback Guard";
            case TRADER_LLAMA -> "Trader Guard";
            case PANDA -> "Stillness Regen";
            case POLAR_BEAR -> "Cold Guard";
            case GOAT -> "Goat Leap";
            case FROG -> "Marsh Step";
            case TURTLE -> "Shell Breath";
            case DOLPHIN -> "Rescue Current";
            case AXOLOTL -> "Play Dead";
            case COD -> "Schooling Catch";
            case SALMON -> "Upstream Rush";
            case TROPICAL_FISH -> "Reef Camouflage";
            case TADPOLE -> "Young Potential";
            case PUFFERFISH -> "Poison Spines";
            case IRON_GOLEM -> "Iron Resolve";
            case SNOW_GOLEM -> "Cooling Pulse";
            case SPIDER -> "Spider Climb";
            case CAVE_SPIDER -> "Venom Climb";
            case BEE -> "Honey Growth";
            case SNIFFER -> "Herb Sniff";
            case SQUID -> "Deep Breath";
            case GLOW_SQUID -> "Glow Sense";
            case ENDERMAN -> "Blink Dodge";
            case ENDERMITE -> "Rift Gnaw";
            case CREEPER -> "Panic Pulse";
            case SLIME -> "Gel Cushion";
            case MAGMA_CUBE -> "Magma Ward";
            case BLAZE -> "Flame Touch";
            case GUARDIAN -> "Deep Guard";
            case SHULKER -> "Shell Reversal";
            case SILVERFISH -> "Stone Sense";
            case RAVAGER -> "Ravager Impact";
            case PILLAGER -> "Crossbow Drill";
            case HOGLIN -> "Hoglin Stance";
            case PIGLIN -> "Gold Nose";
            case PIGLIN_BRUTE -> "Gold Fury";
            case STRIDER -> "Lava Walker";
            case VINDICATOR -> "Axe Bite";
            case EVOKER -> "Rite Economy";
            case ILLUSIONER -> "Mirage Escape";
            case WITCH -> "Potion Length";
            case VILLAGER -> "Village Bargain";
            case WANDERING_TRADER -> "Wandering Bargain";
            case BARBARIAN -> "Crowd Breaker";
            case ANGEL -> "Heavenly Aid";
            case HEALER_GNOME -> "Healer's Aid";
            case TINY_CUTE_OWL -> "Spirit Awareness";
            case CROW -> "Death Omen";
            case DARK_KNIGHT -> "Dark Bulwark";
            case SACRED_HOLY_KNIGHT -> "Sacred Ward";
            case WARRIOR_GNOME -> "Outnumbered Guard";
            case WITCH_GNOME -> "Spell Focus";
            case ALCHEMIST_GNOME -> "Cruel Edge";
            case WEREWOLF_BEAST -> "Moon Hunt";
            case DARK_FAIRY -> "Mana Veil";
            case WITCH_GOLEM -> "Altar Ward";
            case GNOME_KING -> "Gnome Command";
            case WEREWOLF_DAY_FORM -> "Hidden Wolf";
            // Fallback for constants without an explicit title. For example, a constant named
            // POLAR_BEAR would become "Polar Bear" through titleCase.
            default -> titleCase(name());
        };
    }

    /**
     * Returns the one-line effect text for this constant. A constant without a case gets the
     * generic default text instead of an exception.
     */
    public String effectDescription() {
        return switch (this) {
            case COW -> "Food restores +2 extra hunger.";
            case SHEEP -> "Absorbs the first hit, then resets after 5 seconds out of combat.";
            case PIG -> "Small travel speed on grass, paths, farmland, and natural ground.";
            case CHICKEN -> "Grants feather-fall protection after falling.";
            case MOOSHROOM -> "Prevents or quickly removes poison.";
            case CAT -> "Scares away spirits/ghosts and helps resist curses and possession.";
            case BAT -> "Shows hostile enemy hitboxes through walls within 64 blocks and keeps cave Night Vision.";
            case RABBIT -> "Grants Jump Boost III.";
            case WOLF -> "Owner deals +15% damage.";
            case FOX -> "Fetches nearby safe dropped item stacks.";
            case DONKEY -> "Storage familiar: opens a 54-slot familiar storage.";
            case MULE -> "Storage familiar: opens a 27-slot familiar storage and grants slow resistance.";
            case OCELOT -> "Silent movement and jumping, including sculk vibration silence.";
            case PARROT -> "Warns about nearby hostile mobs and spirits.";
            case HORSE -> "Opening sprint burst and reduced sprint hunger cost.";
            case CAMEL -> "Extra speed on sand and reduced running hunger cost.";
            case LLAMA -> "Retaliates with a knockback thorn when hit.";
            case TRADER_LLAMA -> "Llama retaliation plus Wandering Trader discounts.";
            case PANDA -> "Regeneration II while standing still.";
            case POLAR_BEAR -> "Reduces freezing and cold damage.";
            case GOAT -> "Jump Boost II and reduced fall damage.";
            case FROG -> "Water movement help and light poison resistance.";
            case TURTLE -> "Water breathing and underwater protection.";
            case DOLPHIN -> "Rescues its owner when endangered underwater, granting air and a burst toward the surface.";
            case AXOLOTL -> "Softens a dangerous hit, grants regeneration, and briefly makes nearby monsters lose interest.";
            case COD -> "Successful fishing catches may produce one additional fish.";
            case SALMON -> "Helps its owner swim upward and leap forward when leaving the water.";
            case TROPICAL_FISH -> "Hides its owner from hostile creatures after remaining underwater and out of combat.";
            case TADPOLE -> "Gains familiar experience faster and restores a little mana whenever it gains a familiar level.";
            case PUFFERFISH -> "Attackers are poisoned for 5 seconds.";
            case IRON_GOLEM -> "Resistance while below 30% health.";
            case SNOW_GOLEM -> "Extinguishes fire and gives a cooling fire-resistance pulse.";
            case SPIDER -> "Climb block faces, ignore web slowdown, and take no fall damage.";
            case CAVE_SPIDER -> "Spider benefits, poison attacks, poison resistance, and fall damage immunity.";
            case BEE -> "Nearby crops/herbs grow faster and attackers may be poisoned.";
            case SNIFFER -> "+2 max hearts and occasional iMode herb digs.";
            case SQUID -> "Water breathing and underwater movement help.";
            case GLOW_SQUID -> "Squid benefits plus highlights invisible enemies and spirits nearby.";
            case ENDERMAN -> "Dodges a lethal or heavy hit by teleporting away every 5 minutes.";
            case ENDERMITE -> "Attacks temporarily anchor enemies against teleportation and deal more damage to End creatures.";
            case CREEPER -> "Danger knockback pulse and no-grief death blast.";
            case SLIME -> "Reduced fall damage and extra bounce.";
            case MAGMA_CUBE -> "Fire resistance pulse and heavy lava/heat damage reduction.";
            case BLAZE -> "Fire protection pulse and attacks ignite enemies.";
            case GUARDIAN -> "Underwater armor and enemy detection.";
            case SHULKER -> "Reduces projectile damage and may retaliate by levitating the shooter.";
            case SILVERFISH -> "Mining speed around stone-like blocks.";
            case RAVAGER -> "Knockback resistance and sprint impact bonus.";
            case PILLAGER -> "Crossbows charge faster and their bolts deal increased damage.";
            case HOGLIN -> "Steady combat resistance.";
            case PIGLIN -> "Senses nearby gold and Weird Coins.";
            case PIGLIN_BRUTE -> "More damage while carrying gold or Weird Coins.";
            case STRIDER -> "Strong lava travel protection.";
            case VINDICATOR -> "Bonus axe damage.";
            case EVOKER -> "Reduced spell mana cost.";
            case ILLUSIONER -> "A damaging attack may conceal the owner and confuse nearby enemies.";
            case WITCH -> "Beneficial potion effects last longer.";
            case VILLAGER -> "Villager trade discount and extra trading XP.";
            case WANDERING_TRADER -> "Large trade discount and occasional survival gifts.";
            case BARBARIAN -> "More melee power when fighting multiple enemies.";
            // ANGEL and HEALER_GNOME share one description, though their display names differ.
            case ANGEL, HEALER_GNOME -> "Heals +2 hearts every 7 seconds when needed.";
            case WARRIOR_GNOME -> "Defense and damage while outnumbered.";
            case WITCH_GNOME -> "Increased spell damage.";
            case ALCHEMIST_GNOME -> "Bonus damage against good creatures.";
            case TINY_CUTE_OWL -> "Reveals nearby spirits/ghosts and warns softly when they are close.";
            case CROW -> "Killed enemies may yield extra Weird Coins or Mob Souls.";
            case DARK_KNIGHT -> "Reduces hostile damage and harms holy/good foes harder.";
            case SACRED_HOLY_KNIGHT -> "Resists dark/undead/evil foes and damages them harder.";
            case DARK_FAIRY -> "Small mana trickle and reduced spell mana costs.";
            case WITCH_GOLEM -> "Resistance while within altar range.";
            case GNOME_KING -> "Nearby gnomes temporarily help the owner.";
            case WEREWOLF_BEAST -> "Night damage and speed bonus, stronger on full moon.";
            case WEREWOLF_DAY_FORM -> "Hidden werewolf support with social protection and wolf-like damage.";
            // Fallback text for any constant without its own description.
            default -> "No passive description registered.";
        };
    }

    /**
     * Exact, case-sensitive match on a registry path. The path must already be lowercased and
     * stripped of its namespace, which both callers do before calling. Some constants accept two
     * spellings, and anything unlisted, including the empty string, returns empty.
     */
    private static Optional<FamiliarPassiveId> fromPath(String path) {
        return switch (path) {
            case "bat" -> Optional.of(BAT);
            case "donkey" -> Optional.of(DONKEY);
            case "mule" -> Optional.of(MULE);
            case "dolphin" -> Optional.of(DOLPHIN);
            case "axolotl" -> Optional.of(AXOLOTL);
            case "cod" -> Optional.of(COD);
            case "salmon" -> Optional.of(SALMON);
            case "tropical_fish" -> Optional.of(TROPICAL_FISH);
            case "tadpole" -> Optional.of(TADPOLE);
            case "sniffer" -> Optional.of(SNIFFER);
            case "squid" -> Optional.of(SQUID);
            case "glow_squid" -> Optional.of(GLOW_SQUID);
            case "endermite" -> Optional.of(ENDERMITE);
            case "shulker" -> Optional.of(SHULKER);
            case "pillager" -> Optional.of(PILLAGER);
            case "illusioner" -> Optional.of(ILLUSIONER);
            case "villager" -> Optional.of(VILLAGER);
            case "wandering_trader" -> Optional.of(WANDERING_TRADER);
            case "barbarian" -> Optional.of(BARBARIAN);
            case "angel" -> Optional.of(ANGEL);
            case "tiny_cute_owl" -> Optional.of(TINY_CUTE_OWL);
            case "crow" -> Optional.of(CROW);
            // The path for DARK_KNIGHT is "dark_knight_shield", not "dark_knight". A plain
            // "dark_knight" path falls through to empty.
            case "dark_knight_shield" -> Optional.of(DARK_KNIGHT);
            case "sacred_holy_knight" -> Optional.of(SACRED_HOLY_KNIGHT);
            case "healer_gnome" -> Optional.of(HEALER_GNOME);
            case "warrior_gnome" -> Optional.of(WARRIOR_GNOME);
            case "witch_gnome" -> Optional.of(WITCH_GNOME);
            // Both the evil and the alchemist spellings map to the same constant, so either stored
            // id resolves to ALCHEMIST_GNOME.
            case "evil_gnome", "alchemist_gnome" -> Optional.of(ALCHEMIST_GNOME);
            case "king_gnome" -> Optional.of(GNOME_KING);
            // The plain "werewolf" path maps to the beast form. The day form comes only from the
            // flags, never from a path.
            case "werewolf" -> Optional.of(WEREWOLF_BEAST);
            case "evil_fairy", "dark_fairy" -> Optional.of(DARK_FAIRY);
            case "witch_golem" -> Optional.of(WITCH_GOLEM);
            default -> Optional.empty();
        };
    }

    /**
     * True when either werewolf flag is set, either directly on the given tag or inside a nested
     * ForgeData compound. A null tag counts as unflagged.
     */
    private static boolean hasWerewolfDayFormFlag(CompoundTag entityData) {
        if (entityData == null) return false;
        // Top-level flags are checked first. If either one is set, the nested compound is not
        // read.
        if (entityData.m_128471_("iModeWerewolfVillager") || entityData.m_128471_("iModeWildWerewolfWolf")) return true;
        // ForgeData is read only when the containment check with this tag type passes, so a
        // missing entry skips straight to returning false.
        if (entityData.m_128425_("ForgeData", 10)) {
            CompoundTag forgeData = entityData.m_128469_("ForgeData");
            return forgeData.m_128471_("iModeWerewolfVillager") || forgeData.m_128471_("iModeWildWerewolfWolf");
        }
        return false;
    }

    /**
     * Turns an enum name into spaced title case. For example, "TRADER_LLAMA" is lowercased and
     * split into "trader" and "llama", and each word's first letter is raised, giving "Trader
     * Llama".
     */
    private static String titleCase(String value) {
        // Splitting on "_" gives empty pieces for leading or doubled underscores. Trailing empty
        // pieces are dropped by split itself.
        String[] words = value.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            // Empty pieces are skipped, so "A__B" becomes "A B" with a single space. An empty
            // input yields an empty string.
            if (word.isBlank()) continue;
            // The space is added only once something has already been written, so the result never
            // starts with a separator.
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0)));
            // One-letter words need no tail. The substring call is skipped for them, and their
            // single raised letter stands alone.
            if (word.length() > 1) out.append(word.substring(1));
        }
        return out.toString();
    }
}
