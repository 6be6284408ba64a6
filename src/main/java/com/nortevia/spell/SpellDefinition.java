/*
 * Catalogues every spell as an enum constant carrying an id, display name, cast time in ticks,
 * coin price and chat color, and derives the rest from those constants. The passive flag is
 * checked first by the mana cost, cooldown and text methods, so passive spells get zero cost and
 * cooldown and their own mana-drain wording. The text helpers build on each other: cooldown and
 * cast-time strings feed the mana line, which feeds the codex page, which feeds the book page,
 * while the scroll tooltip assembles Component lines from the same pieces. byId maps a stored id
 * string back to its constant.
 */
package com.nortevia.spell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Constant order is significant: scrollModelData is computed from ordinal(), so inserting,
 * removing or reordering constants shifts the model data of every constant declared after the
 * change.
 */
public enum SpellDefinition {
    FIREBALL("fireball", "Fireball", 24, 30, ChatFormatting.GOLD),
    LIGHTNING("lightning", "Lightning Strike", 36, 40, ChatFormatting.YELLOW),
    WIND("wind", "Wind", 14, 22, ChatFormatting.AQUA),
    PROPULSION("propulsion", "Propulsion", 10, 16, ChatFormatting.BLUE),
    SUNBURN("sunburn", "Sunburn", 42, 36, ChatFormatting.GOLD),
    ENERGY_BOLT("energy_bolt", "Energy Bolt", 18, 26, ChatFormatting.LIGHT_PURPLE),
    CLONE("clone", "Clone", 1, 64, ChatFormatting.DARK_PURPLE),
    REDSTONE_SIGNAL("redstone_signal", "Redstone Signal", 1, 18, ChatFormatting.RED),
    POCKET_CHEST("pocket_chest", "Pocket Chest", 1, 35, ChatFormatting.DARK_PURPLE),
    BLOOD_COMPASS("blood_compass", "Blood Compass", 20, 30, ChatFormatting.RED),
    MIRROR_SWAP("mirror_swap", "Mirror Swap", 200, 80, ChatFormatting.AQUA),
    GRAVITY_FALLS("gravity_falls", "Gravity Falls", 20, 54, ChatFormatting.BLUE),
    GRAVITY_FALLS_II("gravity_falls_ii", "Gravity Falls II", 30, 92, ChatFormatting.DARK_PURPLE),
    TIMELESS("timeless", "Timeless", 30, 110, ChatFormatting.DARK_AQUA),
    ULTRA_GRAVITY("ultra_gravity", "Ultra Gravity", 20, 70, ChatFormatting.DARK_PURPLE),
    AIR_FRYER("air_fryer", "Air Fryer", 12, 45, ChatFormatting.GOLD),
    AURA_RELEASE("aura_release", "Aura Release", 1, 120, ChatFormatting.LIGHT_PURPLE),
    GRAVITY_WELL("gravity_well", "Gravity Well", 20, 54, ChatFormatting.DARK_PURPLE),
    MAGNETISM("magnetism", "Magnetism", 20, 40, ChatFormatting.GREEN),
    PUPPET_CURSE("puppet_curse", "Puppet Curse", 30, 48, ChatFormatting.DARK_PURPLE),
    DROUGHT_TOUCH("drought_touch", "Drought Touch", 12, 30, ChatFormatting.YELLOW),
    WET_HANDS("wet_hands", "Wet Hands", 10, 28, ChatFormatting.AQUA),
    DEBT_OF_FLESH("debt_of_flesh", "Debt of Flesh", 20, 46, ChatFormatting.RED),
    WITCH_SIGHT("witch_sight", "Witch Sight", 8, 34, ChatFormatting.LIGHT_PURPLE),
    CROW_SWARM("crow_swarm", "Crow Swarm", 24, 44, ChatFormatting.DARK_GRAY),
    CURE("cure", "Cure", 16, 60, ChatFormatting.GREEN),
    DEAGRO("deagro", "Deagro", 12, 36, ChatFormatting.DARK_PURPLE),
    /**
     * Passive constants carry 0 cast ticks, which castTimeText would report as "instant", but the
     * codex page and tooltip never show cast time for passives.
     */
    MANA_ABSORPTION("mana_absorption", "Mana Absorption", 0, 20, ChatFormatting.AQUA),
    MANA_ABSORPTION_II("mana_absorption_ii", "Mana Absorption II", 0, 45, ChatFormatting.AQUA),
    MANA_ABSORPTION_III("mana_absorption_iii", "Mana Absorption III", 0, 80, ChatFormatting.DARK_AQUA),
    MANA_SHIELD("mana_shield", "Mana Shield", 0, 65, ChatFormatting.DARK_AQUA),
    INVISIBILITY("invisibility", "Invisibility", 0, 95, ChatFormatting.GRAY),
    FEATHER_STEPS("feather_steps", "Feather Steps", 8, 30, ChatFormatting.WHITE),
    SECOND_HEART("second_heart", "Second Heart", 0, 120, ChatFormatting.RED),
    COLD_FEET("cold_feet", "Cold Feet", 0, 80, ChatFormatting.AQUA),
    /**
     * Declared last, so its ordinal is 35 and its scroll model data is 37.
     */
    MANA_ABSORPTION_IV("mana_absorption_iv", "Mana Absorption IV", 0, 120, ChatFormatting.DARK_AQUA);

    /**
     * Matched exactly and case-sensitively by byId; if two constants shared an id, the one
     * declared first would always win.
     */
    private final String id;
    private final String displayName;
    /**
     * Measured in game ticks, read as 20 per second by castTimeText.
     */
    private final int castTicks;
    /**
     * Only exposed through coinPrice(); none of the text methods here display it.
     */
    private final int coinPrice;
    private final ChatFormatting color;

    SpellDefinition(String id, String displayName, int castTicks, int coinPrice, ChatFormatting color) {
        this.id = id;
        this.displayName = displayName;
        this.castTicks = castTicks;
        this.coinPrice = coinPrice;
        this.color = color;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int castTicks() {
        return castTicks;
    }

    public int coinPrice() {
        return coinPrice;
    }

    /**
     * Passive status comes solely from this list, not from castTicks: WITCH_SIGHT has 8 cast ticks
     * yet counts as passive, and each of the nine listed constants skips cost, cooldown and
     * cast-time output.
     */
    public boolean isPassive() {
        return this == MANA_ABSORPTION
                || this == MANA_ABSORPTION_II
                || this == MANA_ABSORPTION_III
                || this == MANA_ABSORPTION_IV
                || this == MANA_SHIELD
                || this == INVISIBILITY
                || this == WITCH_SIGHT
                || this == SECOND_HEART
                || this == COLD_FEET;
    }

    /**
     * Passives return 0 before the switch. Every active constant has its own case and the switch
     * result is doubled, so FIREBALL costs 14 * 2 = 28 and REDSTONE_SIGNAL costs 3 * 2 = 6.
     */
    public int manaCost() {
        if (isPassive()) {
            return 0;
        }
        // An active constant added without a case here would fall to default and cost 1 * 2 = 2.
        return switch (this) {
            case FIREBALL -> 14;
            case LIGHTNING -> 30;
            case WIND -> 10;
            case PROPULSION -> 6;
            case SUNBURN -> 36;
            case ENERGY_BOLT -> 8;
            case CLONE -> 45;
            case REDSTONE_SIGNAL -> 3;
            case POCKET_CHEST -> 8;
            case BLOOD_COMPASS -> 6;
            case MIRROR_SWAP -> 55;
            case GRAVITY_FALLS -> 24;
            case GRAVITY_FALLS_II -> 55;
            case TIMELESS -> 75;
            case ULTRA_GRAVITY -> 65;
            case AIR_FRYER -> 28;
            case AURA_RELEASE -> 50;
            case GRAVITY_WELL -> 36;
            case MAGNETISM -> 18;
            case PUPPET_CURSE -> 35;
            case DROUGHT_TOUCH -> 12;
            case WET_HANDS -> 8;
            case DEBT_OF_FLESH -> 32;
            case CROW_SWARM -> 40;
            case CURE -> 30;
            case DEAGRO -> 18;
            case FEATHER_STEPS -> 10;
            default -> 1;
        } * 2;
    }

    /**
     * Values are ticks; an active constant with no case would get 0, which cooldownText renders as
     * "none" and which drops the cooldown line from the scroll tooltip.
     */
    public int cooldownTicks() {
        if (isPassive()) {
            return 0;
        }
        return switch (this) {
            case FIREBALL -> 40;
            case LIGHTNING -> 120;
            case WIND -> 40;
            case PROPULSION -> 20;
            case SUNBURN -> 160;
            case ENERGY_BOLT -> 20;
            case CLONE -> 300;
            case REDSTONE_SIGNAL -> 10;
            case POCKET_CHEST -> 40;
            case BLOOD_COMPASS -> 20;
            case MIRROR_SWAP -> 300;
            case GRAVITY_FALLS -> 120;
            case GRAVITY_FALLS_II -> 360;
            case TIMELESS -> 700;
            case ULTRA_GRAVITY -> 400;
            case AIR_FRYER -> 160;
            case AURA_RELEASE -> 360;
            case GRAVITY_WELL -> 200;
            case MAGNETISM -> 80;
            case PUPPET_CURSE -> 240;
            case DROUGHT_TOUCH -> 60;
            case WET_HANDS -> 40;
            case DEBT_OF_FLESH -> 200;
            case CROW_SWARM -> 240;
            case CURE -> 6000;
            case DEAGRO -> 160;
            case FEATHER_STEPS -> 600;
            default -> 0;
        };
    }

    /**
     * Pairs the display name with the constant's own color; the scroll tooltip appends it after
     * the "Stored spell: " label.
     */
    public Component displayComponent() {
        return Component.m_237113_(displayName).m_130940_(color);
    }

    /**
     * The switch has no default and covers all 36 constants, so adding a constant without a
     * description here fails to compile.
     */
    public String shortDescription() {
        return switch (this) {
            case FIREBALL -> "Throws a burning projectile that explodes on impact.";
            case LIGHTNING -> "Calls a lightning strike onto the targeted point or enemy.";
            case WIND -> "Pushes nearby enemies and loose bodies away from the caster.";
            case PROPULSION -> "Launches the caster with a short burst of controlled force.";
            case SUNBURN -> "Burns creatures touched by sunlight-heavy witchfire.";
            case ENERGY_BOLT -> "Shoots a fast raw-mana bolt.";
            case CLONE -> "Creates fragile copies that distract nearby enemies.";
            case REDSTONE_SIGNAL -> "Emits a short magical redstone pulse.";
            case POCKET_CHEST -> "Opens a small carried storage pocket.";
            case BLOOD_COMPASS -> "Shows the direction of the last living entity the caster damaged.";
            case MIRROR_SWAP -> "Swaps position through mirror-bound space.";
            case GRAVITY_FALLS -> "Drags the target downward with extra gravity.";
            case GRAVITY_FALLS_II -> "Fires a curse that reverses entity gravity inside the struck chunk.";
            case TIMELESS -> "Fires a curse that pauses entities inside the struck chunk.";
            case ULTRA_GRAVITY -> "Crushes the target under severe gravity.";
            case AIR_FRYER -> "Suspends and burns enemies in hot air.";
            case AURA_RELEASE -> "Releases stored aura in a burst around the caster.";
            case GRAVITY_WELL -> "Creates a pull that drags entities toward its center.";
            case MAGNETISM -> "Pulls loose items and metal-bound targets inward.";
            case PUPPET_CURSE -> "Curses a target with forced movement and weakness.";
            case DROUGHT_TOUCH -> "Dries nearby water and wet blocks.";
            case WET_HANDS -> "Shoots a wet charm that places water where it strikes.";
            case DEBT_OF_FLESH -> "Trades flesh and pain for violent witch power.";
            case CROW_SWARM -> "Fills an area with crows that repeatedly strike anything caught inside.";
            case CURE -> "Shoots a cleansing projectile that removes one negative effect and can cure werewolf infection or zombie villagers.";
            case DEAGRO -> "Breaks enemy attention and calms nearby attackers.";
            case FEATHER_STEPS -> "Softens movement so sculk sensors, shriekers, and catalysts ignore the caster for one minute.";
            case WITCH_SIGHT -> "Reveals hidden spirits, spirit traces, and ritual problems while it burns mana.";
            case MANA_ABSORPTION -> "Slowly pulls stray mana into the caster.";
            case MANA_ABSORPTION_II -> "Pulls stray mana into the caster faster.";
            case MANA_ABSORPTION_III -> "Strongly pulls stray mana into the caster.";
            case MANA_ABSORPTION_IV -> "Overwhelmingly pulls stray mana into the caster.";
            case MANA_SHIELD -> "Converts incoming damage into direct mana loss while it has power.";
            case INVISIBILITY -> "Hides the caster while it burns 20 mana every second.";
            case SECOND_HEART -> "While enabled, lethal damage is denied and half your hearts return.";
            case COLD_FEET -> "Lets the caster walk across lava as though its surface were solid, without taking lava or hot-floor damage.";
        };
    }

    /**
     * Whole seconds print without a decimal, for example 40 ticks gives "2 s", while other values
     * keep one decimal, for example 14 ticks gives "0.7 s". Locale.ROOT keeps the decimal point a
     * dot whatever the server or client locale is.
     */
    public String castTimeText() {
        if (castTicks <= 0) {
            return "instant";
        }
        if (castTicks % 20 == 0) {
            return castTicks / 20 + " s";
        }
        return String.format(Locale.ROOT, "%.1f s", castTicks / 20.0D);
    }

    public String typeText() {
        return isPassive() ? "Passive" : "Active";
    }

    /**
     * The specific drain checks must run before the general isPassive branch; otherwise
     * MANA_SHIELD, WITCH_SIGHT, INVISIBILITY, SECOND_HEART and COLD_FEET would read "No mana cost
     * while equipped." For actives the result is like "Mana cost: 28 / Cooldown: 2 s" for
     * FIREBALL.
     */
    public String manaText() {
        if (this == MANA_SHIELD) {
            return "Mana drain: 4 per second.";
        }
        if (this == WITCH_SIGHT) {
            return "Mana drain: 10 per second.";
        }
        if (this == INVISIBILITY || this == SECOND_HEART || this == COLD_FEET) {
            return "Mana drain: 20 per second.";
        }
        if (isPassive()) {
            return "No mana cost while equipped.";
        }
        return "Mana cost: " + manaCost() + " / Cooldown: " + cooldownText();
    }

    /**
     * Ticks are rounded up to whole seconds, so 30 ticks gives (30 + 19) / 20 = 2 s. Only exact
     * multiples of 60 seconds switch to minutes: CURE's 6000 ticks becomes 300 s, shown as "5
     * min", while TIMELESS's 700 ticks becomes 35 s.
     */
    public String cooldownText() {
        int ticks = cooldownTicks();
        if (ticks <= 0) {
            return "none";
        }
        int seconds = Math.max(1, (ticks + 19) / 20);
        if (seconds % 60 == 0) {
            return seconds / 60 + " min";
        }
        return seconds + " s";
    }

    /**
     * Passive pages omit the cast-time line; active pages place cast time before the mana and
     * cooldown line.
     */
    public String codexPageText() {
        if (isPassive()) {
            return shortDescription() + "\n\n" + manaText();
        }
        return shortDescription()
                + "\n\nCast time: " + castTimeText()
                + "\n" + manaText();
    }

    /**
     * Puts the display name on its own line, followed by a blank line, above the codex text.
     */
    public String bookPageText() {
        return displayName + "\n\n" + codexPageText();
    }

    // Model data skips one value starting at CROW_SWARM.
    public int scrollModelData() {
        // For example, WITCH_SIGHT (ordinal 23) gives 24, CROW_SWARM (ordinal 24) gives 26 and
        // MANA_ABSORPTION_IV (ordinal 35) gives 37, so the value 25 is never produced and FIREBALL
        // starts at 1.
        return ordinal() < CROW_SWARM.ordinal() ? ordinal() + 1 : ordinal() + 2;
    }

    /**
     * Lines follow a fixed order: stored spell, cast time, mana, cooldown, description, learn
     * hint. Passives skip both the cast-time and cooldown lines, and an active spell with zero
     * cooldown also skips the cooldown line. List.copyOf returns an unmodifiable list, so callers
     * cannot append to it.
     */
    public List<Component> scrollTooltipLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("Stored spell: ").m_7220_(displayComponent()));
        if (!isPassive()) {
            lines.add(Component.m_237113_("Cast time: " + castTimeText()).m_130940_(ChatFormatting.GRAY));
        }
        lines.add(manaCostComponent());
        if (!isPassive() && cooldownTicks() > 0) {
            lines.add(Component.m_237113_("Cooldown: " + cooldownText()).m_130940_(ChatFormatting.GRAY));
        }
        lines.add(Component.m_237113_(shortDescription()).m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237113_("Right-click to learn forever").m_130940_(ChatFormatting.DARK_PURPLE));
        return List.copyOf(lines);
    }

    /**
     * Uses the same check order as manaText but drops the cooldown and the trailing period.
     * MANA_SHIELD uses fixed AQUA rather than its DARK_AQUA constant color, and the other drain
     * spells use their own color.
     */
    public Component manaCostComponent() {
        if (this == MANA_SHIELD) {
            return Component.m_237113_("Mana drain: 4 per second").m_130940_(ChatFormatting.AQUA);
        }
        if (this == WITCH_SIGHT) {
            return Component.m_237113_("Mana drain: 10 per second").m_130940_(color);
        }
        if (this == INVISIBILITY || this == SECOND_HEART || this == COLD_FEET) {
            return Component.m_237113_("Mana drain: 20 per second").m_130940_(color);
        }
        if (isPassive()) {
            return Component.m_237113_("No mana cost").m_130940_(ChatFormatting.AQUA);
        }
        return Component.m_237113_("Mana cost: " + manaCost()).m_130940_(ChatFormatting.DARK_AQUA);
    }

    /**
     * Scans the constants in declaration order with a case-sensitive comparison. Because
     * spell.id.equals(id) is false for null, an unknown or null id returns an empty Optional
     * rather than throwing.
     */
    public static Optional<SpellDefinition> byId(String id) {
        return Arrays.stream(values()).filter(spell -> spell.id.equals(id)).findFirst();
    }
}
