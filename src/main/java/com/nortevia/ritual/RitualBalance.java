/*
 * Central balance table for rituals: it maps each ritual id to its minimum zone, derives cooldown
 * length from fixed overrides or from the mana cost RitualManaCosts reports, gives a fixed base
 * instability per id, and scores offering items and chalk shapes. Everything is static and
 * read-only. definition is the one lookup that rejects unknown ids, and minimumZone and
 * cooldownTicks both pass through it, while baseInstability does no id check. shapeEnergy combines
 * colorWeight and shapeWeight into one capped number.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModItems;

import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RitualBalance {
    /**
     * Cooldown tiers in game ticks; at the 20 ticks per second RitualCooldownManager uses for
     * seconds, 200 is 10 seconds and 3600 is 180 seconds.
     */
    private static final int MINOR_COOLDOWN_TICKS = 200;
    private static final int STANDARD_COOLDOWN_TICKS = 400;
    private static final int MAJOR_COOLDOWN_TICKS = 900;
    private static final int GRAND_COOLDOWN_TICKS = 1800;
    private static final int CATASTROPHIC_COOLDOWN_TICKS = 3600;

    /**
     * Power per fuel kind: coal counts three times wood or planks, soul fuel eight times.
     */
    public static final int WOOD_FUEL_POWER = 1;
    public static final int PLANK_FUEL_POWER = 1;
    public static final int COAL_FUEL_POWER = 3;
    public static final int SOUL_FUEL_POWER = 8;

    /**
     * Every known ritual id with its minimum zone: zone_claim and zone_provocation need 1,
     * diamond_mining needs 2, and the rest need 0. Map.ofEntries gives an unmodifiable map and
     * fails class initialisation on a duplicate key, so each id may appear once. An id missing
     * here makes definition, minimumZone and cooldownTicks throw.
     */
    private static final Map<String, RitualDefinition> RITUALS = Map.ofEntries(
            Map.entry("defense_core", new RitualDefinition(0)),
            Map.entry("purple_teleport", new RitualDefinition(0)),
            Map.entry("teleport_coordinate", new RitualDefinition(0)),
            Map.entry("teleport_to_player", new RitualDefinition(0)),
            Map.entry("teleport_summon", new RitualDefinition(0)),
            Map.entry("teleport_land", new RitualDefinition(0)),
            Map.entry("teleport_resurrection", new RitualDefinition(0)),
            Map.entry("vitality_contract", new RitualDefinition(0)),
            Map.entry("flowering", new RitualDefinition(0)),
            Map.entry("rain", new RitualDefinition(0)),
            Map.entry("coal_mining", new RitualDefinition(0)),
            Map.entry("iron_mining", new RitualDefinition(0)),
            Map.entry("diamond_mining", new RitualDefinition(2)),
            Map.entry("lightning_punishment", new RitualDefinition(0)),
            Map.entry("fog", new RitualDefinition(0)),
            Map.entry("fire_expansion", new RitualDefinition(0)),
            Map.entry("foresting", new RitualDefinition(0)),
            Map.entry("deforesting", new RitualDefinition(0)),
            Map.entry("meteor", new RitualDefinition(0)),
            Map.entry("purification", new RitualDefinition(0)),
            Map.entry("exorcism", new RitualDefinition(0)),
            Map.entry("raise_dead", new RitualDefinition(0)),
            Map.entry("light", new RitualDefinition(0)),
            Map.entry("dehydration", new RitualDefinition(0)),
            Map.entry("mirror_exchange", new RitualDefinition(0)),
            Map.entry("memory_of_death", new RitualDefinition(0)),
            Map.entry("soul_link", new RitualDefinition(0)),
            Map.entry("familiar_binding", new RitualDefinition(0)),
            Map.entry("familiar_revival", new RitualDefinition(0)),
            Map.entry("monster_binding", new RitualDefinition(0)),
            Map.entry("doubled", new RitualDefinition(0)),
            Map.entry("fake_life", new RitualDefinition(0)),
            Map.entry("rotting_growth", new RitualDefinition(0)),
            Map.entry("bone_dome", new RitualDefinition(0)),
            Map.entry("zone_claim", new RitualDefinition(1)),
            Map.entry("zone_provocation", new RitualDefinition(1)),
            Map.entry("cave_whisper", new RitualDefinition(0)),
            Map.entry("zone_beacon", new RitualDefinition(0)),
            Map.entry("soul_mill", new RitualDefinition(0)),
            Map.entry("daylight", new RitualDefinition(0)),
            Map.entry("harvest", new RitualDefinition(0)),
            Map.entry("degrass", new RitualDefinition(0)),
            Map.entry("green_plains", new RitualDefinition(0)),
            Map.entry("curse", new RitualDefinition(0)),
            Map.entry("babas_door", new RitualDefinition(0))
    );

    private RitualBalance() {
    }

    /**
     * A null result from the map means the id is not listed, and it becomes an
     * IllegalArgumentException naming the id instead of a null returned to callers. A null id
     * throws NullPointerException from the immutable map itself.
     */
    public static RitualDefinition definition(String ritualId) {
        RitualDefinition definition = RITUALS.get(ritualId);

        if (definition == null) {
            throw new IllegalArgumentException("No ritual balance definition for: " + ritualId);
        }

        return definition;
    }

    public static int minimumZone(String ritualId) {
        return definition(ritualId).minimumZone();
    }

    /**
     * Fixed overrides win over mana: exorcism always gets the standard 400 ticks, and meteor and
     * rotting_growth the catastrophic 3600, whatever they cost. Otherwise the mana cost picks a
     * tier by descending thresholds; for example, 600 mana fails the 1000 test and passes 550,
     * giving 900 ticks, and 249 or less falls through to 200.
     */
    public static int cooldownTicks(String ritualId) {
        // Rejects unknown ritual ids
        definition(ritualId);

        if ("exorcism".equals(ritualId)) {
            return STANDARD_COOLDOWN_TICKS;
        }

        if ("meteor".equals(ritualId) || "rotting_growth".equals(ritualId)) {
            return CATASTROPHIC_COOLDOWN_TICKS;
        }

        int requiredMana = RitualManaCosts.requiredMana(ritualId);

        if (requiredMana >= 1000) {
            return GRAND_COOLDOWN_TICKS;
        }

        if (requiredMana >= 550) {
            return MAJOR_COOLDOWN_TICKS;
        }

        if (requiredMana >= 250) {
            return STANDARD_COOLDOWN_TICKS;
        }

        return MINOR_COOLDOWN_TICKS;
    }

    /**
     * Fixed per-id instability, highest for deforesting at 25. Unlike cooldownTicks it does not
     * validate the id, so unknown ids get 0, and a null id throws NullPointerException from the
     * string switch.
     */
    public static double baseInstability(String ritualId) {
        return switch (ritualId) {
            case "curse" -> 10.0D;
            case "zone_provocation" -> 10.0D;
            case "doubled" -> 8.0D;
            case "deforesting" -> 25.0D;
            case "meteor", "rotting_growth" -> 15.0D;
            default -> 0.0D;
        };
    }

    /**
     * Scores one offering by its item alone. Checks run top to bottom and the first matching item
     * returns, so the stack count never enters the score, and any unlisted item scores 0.
     */
    public static int offeringPower(ItemStack stack) {
        // Stacks for which m_41619_ is true score 0 before the item is read.
        if (stack.m_41619_()) {
            return 0;
        }

        Item item = stack.m_41720_();

        if (item == Items.f_42416_) {
            return 1;
        }

        if (item == Items.f_42417_) {
            return 2;
        }

        if (item == Items.f_42616_) {
            return 3;
        }

        if (item == Items.f_42415_) {
            return 5;
        }

        if (item == Items.f_42418_) {
            return 10;
        }

        // Mod items are compared through get() on each registry entry; HOLY_BLOOD and CURSED_BLOOD
        // share 7, and MOB_SOUL and STABILIZED_ENDER_PEARL share 8.
        if (item == ModItems.MOB_SOUL.get()) {
            return 8;
        }

        if (item == ModItems.HOLY_BLOOD.get()) {
            return 7;
        }

        if (item == ModItems.PLAYER_BLOOD.get()) {
            return 4;
        }

        if (item == ModItems.CURSED_BLOOD.get()) {
            return 7;
        }

        if (item == ModItems.STABILIZED_ENDER_PEARL.get()) {
            return 8;
        }

        if (item == ModItems.CORRUPTED_ASH.get()) {
            return 3;
        }

        if (item == ModItems.RITUAL_ASH.get()) {
            return 1;
        }

        return 0;
    }

    /**
     * Per-ritual data held in RITUALS; its one component is the minimum zone that minimumZone
     * returns.
     */
    public record RitualDefinition(int minimumZone) {
    }

    /**
     * Raw energy of one detected chalk shape: its size times its colour's weight times its shape's
     * weight, capped at 60. For example, a cyan circle of size 5 gives 5 * 2 * 2 = 20.
     */
    public static int shapeEnergy(DetectedRitualShape shape) {
        // Cap example: a black pentagram of size 5 would give 5 * 6 * 3 = 90 and is clamped to 60.
        // Only the upper bound is clamped, so a size of 0 or less gives 0 or a negative value.
        return Math.min(60, shape.getSize() * colorWeight(shape.getColor()) * shapeWeight(shape.getShape()));
    }

    /**
     * Chalk colours weigh more the rarer the chalk, in the Rite Book's colour order: white 1 up to
     * black 6. Unknown colours weigh 1.
     */
    public static int colorWeight(String color) {
        // A null colour is mapped to the empty string first because a string switch on null
        // throws; it then lands in default with weight 1.
        return switch (color == null ? "" : color) {
            case "white" -> 1;
            case "cyan" -> 2;
            case "purple" -> 3;
            case "yellow" -> 4;
            case "red" -> 5;
            case "black" -> 6;
            default -> 1;
        };
    }

    /**
     * Shape families weigh more the richer the figure, in the scanner's order: square 1, cross 2,
     * diamond 2, circle 2, pentagram 3.
     */
    public static int shapeWeight(RitualShape shape) {
        // The switch has no default, so every RitualShape constant must have a case or this fails
        // to compile; a null shape throws NullPointerException.
        return switch (shape) {
            case SQUARE -> 1;
            case CROSS, DIAMOND, CIRCLE -> 2;
            case PENTAGRAM -> 3;
        };
    }
}
