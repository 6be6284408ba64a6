/*
 * Models one spell as a built-in spell, a fluxogram-driven custom spell, or a placeholder for an
 * id that no longer resolves. All factories and load pass through a single private constructor, so
 * every instance gets the same repairs. Cooldowns are held in milliseconds and converted to and
 * from 50 ms ticks only at the edges. Presentation forms are a bit mask, either found by walking
 * the fluxogram tree for Form strings or read back from saved data. save and load move the fields
 * through NBT with a version number, which lets older data be upgraded on load.
 */
package com.nortevia.spell.unified;

import com.nortevia.spell.SpellDefinition;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class UnifiedSpellDefinition {
    /**
     * Written into every saved tag. load doubles mana for versions below 2 and trusts
     * CooldownMillis only from version 3 on.
     */
    public static final int DATA_VERSION = 3;
    public static final int MAX_NAME_LENGTH = 48;
    /**
     * Upper bound on the fluxogram's string form, checked only by isStructurallyValid for custom
     * spells.
     */
    public static final int MAX_FLUX_NBT_CHARS = 262_144;
    private static final String BUILTIN_PREFIX = "imode:spell/";
    private static final String CUSTOM_PREFIX = "imode:custom_spell/";

    private final String id;
    private final String displayName;
    private final String iconId;
    private final SpellSource source;
    private final int manaCost;
    private final long cooldownMillis;
    private final SpellSlotType slotType;
    private final String legacySpellId;
    private final CompoundTag fluxogram;
    /**
     * Bit mask built from the PRESENTATION_ flags below. Several bits can be set at once when the
     * fluxogram holds several forms.
     */
    private final int presentationForms;

    /**
     * Each flag is a distinct bit, so forms combine with OR, e.g. RAY | WAVE = 4 | 8 = 12.
     */
    public static final int PRESENTATION_PROJECTILE = 1;
    public static final int PRESENTATION_SELF = 1 << 1;
    public static final int PRESENTATION_RAY = 1 << 2;
    public static final int PRESENTATION_WAVE = 1 << 3;
    public static final int PRESENTATION_AIMED_AREA = 1 << 4;

    /**
     * Takes the cooldown in ticks and derives the presentation mask from the fluxogram, so 20
     * ticks becomes 1000 ms.
     */
    public UnifiedSpellDefinition(String id, String displayName, String iconId, SpellSource source, int manaCost,
                                  int cooldownTicks, SpellSlotType slotType, String legacySpellId, CompoundTag fluxogram) {
        this(id, displayName, iconId, source, manaCost, ticksToMillis(cooldownTicks), slotType,
                legacySpellId, fluxogram, presentationForms(fluxogram));
    }

    /**
     * Null source, slot type and legacy id become MISSING, ANY and an empty string, and negative
     * mana or cooldown is clamped to 0. The mask is taken as given, not recomputed.
     */
    private UnifiedSpellDefinition(String id, String displayName, String iconId, SpellSource source, int manaCost,
                                  long cooldownMillis, SpellSlotType slotType, String legacySpellId, CompoundTag fluxogram,
                                  int presentationForms) {
        this.id = sanitizeId(id);
        this.displayName = sanitizeName(displayName);
        this.iconId = SpellIconRegistry.repairIconId(iconId);
        this.source = source == null ? SpellSource.MISSING : source;
        this.manaCost = Math.max(0, manaCost);
        this.cooldownMillis = Math.max(0L, cooldownMillis);
        this.slotType = slotType == null ? SpellSlotType.ANY : slotType;
        this.legacySpellId = legacySpellId == null ? "" : legacySpellId;
        this.fluxogram = fluxogram == null ? new CompoundTag() : fluxogram.m_6426_();
        this.presentationForms = presentationForms;
    }

    public static UnifiedSpellDefinition builtIn(SpellDefinition spell) {
        // Passive built-ins are pinned to PASSIVE slots. All others fit any slot.
        SpellSlotType type = spell.isPassive() ? SpellSlotType.PASSIVE : SpellSlotType.ANY;
        return new UnifiedSpellDefinition(canonicalBuiltInId(spell), spell.displayName(),
                SpellIconRegistry.iconId(spell), SpellSource.BUILT_IN, spell.manaCost(), spell.cooldownTicks(),
                type, spell.id(), new CompoundTag());
    }

    public static UnifiedSpellDefinition custom(String id, String displayName, String iconId, int manaCost,
                                                long cooldownMillis, SpellSlotType slotType,
                                                CompoundTag fluxogram) {
        // The cooldown is already in milliseconds, so this goes straight to the private
        // constructor. The legacy id stays empty because custom spells have no built-in
        // counterpart.
        return new UnifiedSpellDefinition(id, displayName, iconId, SpellSource.FLUXOGRAM, manaCost,
                cooldownMillis, slotType, "", fluxogram, presentationForms(fluxogram));
    }

    public static UnifiedSpellDefinition missing(String id) {
        // A null or blank id gets a fixed fallback so the placeholder still has a parseable id.
        // Zero cost and ANY slot are used, but isMissing blocks assignment anyway.
        String repaired = id == null || id.isBlank() ? "imode:missing_spell" : id;
        return new UnifiedSpellDefinition(repaired, "Unavailable Spell", SpellIconRegistry.defaultIconId(),
                SpellSource.MISSING, 0, 0, SpellSlotType.ANY, "", new CompoundTag());
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String iconId() { return iconId; }
    public SpellSource source() { return source; }
    public int manaCost() { return manaCost; }
    public long cooldownMillis() { return cooldownMillis; }
    /**
     * Recomputed from milliseconds on each call, rounding up, so it can differ from the tick count
     * first passed in.
     */
    public int cooldownTicks() { return millisToTicks(cooldownMillis); }
    public SpellSlotType slotType() { return slotType; }
    public String legacySpellId() { return legacySpellId; }
    public CompoundTag fluxogram() { return fluxogram.m_6426_(); }
    public int presentationForms() { return presentationForms; }
    public boolean hasPresentationForm(int flag) { return (presentationForms & flag) != 0; }
    public boolean hasProjectileForm() { return hasPresentationForm(PRESENTATION_PROJECTILE); }
    public boolean hasSelfForm() { return hasPresentationForm(PRESENTATION_SELF); }
    public boolean hasRayForm() { return hasPresentationForm(PRESENTATION_RAY); }
    public boolean hasWaveForm() { return hasPresentationForm(PRESENTATION_WAVE); }
    public boolean hasAimedAreaForm() { return hasPresentationForm(PRESENTATION_AIMED_AREA); }
    /**
     * Ray and wave count as sustained. Projectile, ray and wave count as having dynamic audio.
     */
    public boolean hasSustainedForm() { return hasRayForm() || hasWaveForm(); }
    public boolean hasDynamicAudioForm() { return hasProjectileForm() || hasRayForm() || hasWaveForm(); }
    public boolean isCustom() { return source == SpellSource.FLUXOGRAM; }
    public boolean isMissing() { return source == SpellSource.MISSING; }

    public Optional<SpellDefinition> legacySpell() {
        return SpellDefinition.byId(legacySpellId);
    }

    public Component displayComponent() {
        // Red marks a missing spell, light purple a custom one and aqua a built-in.
        ChatFormatting color = isMissing() ? ChatFormatting.RED : isCustom() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA;
        return Component.m_237113_(displayName).m_130940_(color);
    }

    /**
     * Missing spells and null arguments are never assignable. Otherwise ANY on either side
     * matches, else the slot types must be equal. For example, a PASSIVE spell fits an ANY or
     * PASSIVE slot but no other specific type.
     */
    public boolean canAssignTo(GrimoireType grimoireType, SpellSlotType targetSlot) {
        if (isMissing() || grimoireType == null || targetSlot == null) return false;
        return targetSlot == SpellSlotType.ANY || slotType == SpellSlotType.ANY || slotType == targetSlot;
    }

    public boolean isStructurallyValid() {
        // The id and name must be non-blank, and the id must pass the ResourceLocation check.
        if (id.isBlank() || displayName.isBlank() || ResourceLocation.m_135820_(id) == null) return false;
        if (isCustom()) {
            // Custom spells need the custom prefix, a non-empty fluxogram, and a serialized size
            // within MAX_FLUX_NBT_CHARS.
            return id.startsWith(CUSTOM_PREFIX) && !fluxogram.m_128456_() && fluxogram.toString().length() <= MAX_FLUX_NBT_CHARS;
        }
        // Built-ins stay valid only while their legacy id still resolves to a SpellDefinition.
        // Missing placeholders never pass.
        return !isMissing() && legacySpell().isPresent();
    }

    public CompoundTag save() {
        return save(true);
    }

    private CompoundTag save(boolean includeFluxogram) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", DATA_VERSION);
        tag.m_128359_("Id", id);
        tag.m_128359_("Name", displayName);
        tag.m_128359_("Icon", iconId);
        tag.m_128359_("Source", source.name());
        tag.m_128405_("Mana", manaCost);
        // Both units are written. Cooldown holds ticks rounded up, for readers that only know
        // ticks. CooldownMillis holds the exact value, which load prefers from version 3.
        tag.m_128405_("Cooldown", cooldownTicks());
        tag.m_128356_("CooldownMillis", cooldownMillis);
        tag.m_128359_("SlotType", slotType.name());
        if (!legacySpellId.isBlank()) tag.m_128359_("LegacySpell", legacySpellId);
        // The fluxogram is left out of the client summary and whenever it is empty.
        if (includeFluxogram && !fluxogram.m_128456_()) tag.m_128365_("Fluxogram", fluxogram.m_6426_());
        // The mask is stored even without the fluxogram, so a client summary still reports its
        // forms.
        tag.m_128405_("PresentationForms", presentationForms);
        return tag;
    }

    public CompoundTag saveClientSummary() {
        return save(false);
    }

    public static Optional<UnifiedSpellDefinition> load(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) return Optional.empty();

        // Ids are trimmed and lowercased before the check, so stored case differences do not
        // reject a tag.
        String id = sanitizeId(tag.m_128461_("Id"));
        if (ResourceLocation.m_135820_(id) == null) return Optional.empty();

        // Unknown or blank enum names fall back to MISSING and ANY instead of failing the load.
        SpellSource source = parseEnum(SpellSource.class, tag.m_128461_("Source"), SpellSource.MISSING);
        SpellSlotType slotType = parseEnum(SpellSlotType.class, tag.m_128461_("SlotType"), SpellSlotType.ANY);
        // NBT type ids: 10 = compound, 3 = int, 4 = long
        CompoundTag flux = tag.m_128425_("Fluxogram", 10)
                ? tag.m_128469_("Fluxogram").m_6426_()
                : new CompoundTag();
        // A stored int mask wins. Otherwise it is recomputed from the fluxogram, which gives 0
        // when none is stored.
        int presentationForms = tag.m_128425_("PresentationForms", 3)
                ? tag.m_128451_("PresentationForms")
                : presentationForms(flux);

        // Tags without an int Version are treated as version 1.
        int version = tag.m_128425_("Version", 3) ? tag.m_128451_("Version") : 1;
        int manaCost = Math.max(0, tag.m_128451_("Mana"));
        // Version 1 mana is doubled, e.g. a stored 15 becomes 30. The long multiply and clamp cap
        // large values at Integer.MAX_VALUE instead of wrapping.
        if (version < 2 && manaCost > 0) {
            manaCost = (int) Math.min(Integer.MAX_VALUE, manaCost * 2L);
        }
        // Older tags, and version 3 tags lacking a long CooldownMillis, fall back to the Cooldown
        // tick count at 50 ms per tick.
        long cooldownMillis = version >= 3 && tag.m_128425_("CooldownMillis", 4)
                ? Math.max(0L, tag.m_128454_("CooldownMillis"))
                : ticksToMillis(Math.max(0, tag.m_128451_("Cooldown")));

        // The private constructor applies the usual repairs to name, icon and numbers. Structural
        // validity is not checked here, so callers needing it must call isStructurallyValid.
        UnifiedSpellDefinition definition = new UnifiedSpellDefinition(
                id,
                tag.m_128461_("Name"), tag.m_128461_("Icon"),
                source, manaCost, cooldownMillis, slotType, tag.m_128461_("LegacySpell"), flux, presentationForms);
        return Optional.of(definition);
    }

    public static String canonicalBuiltInId(SpellDefinition spell) {
        return BUILTIN_PREFIX + spell.id();
    }

    public static String customId(UUID uuid) {
        return CUSTOM_PREFIX + uuid;
    }

    private static int presentationForms(CompoundTag fluxogram) {
        // A null or empty fluxogram yields no forms. The cast selects the recursive overload.
        return fluxogram == null || fluxogram.m_128456_() ? 0 : presentationForms((Tag) fluxogram);
    }

    /**
     * Walks the whole NBT tree. Each compound adds the flag for its own Form string plus the flags
     * of all its values, and lists OR together their elements. For example, a root with Form "ray"
     * whose list holds a compound with Form "left_side" gives 4 | 2 = 6. Unknown form strings and
     * other tag kinds add nothing.
     */
    private static int presentationForms(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            // 8 = string tag
            final int form = compound.m_128425_("Form", 8)
                    ? switch (compound.m_128461_("Form")) {
                        case "projectile" -> PRESENTATION_PROJECTILE;
                        // Every placement variant around the player counts as the self form.
                        case "self", "under_player", "above_player", "ahead_of_player", "behind_player",
                                "left_side", "right_side" -> PRESENTATION_SELF;
                        case "ray" -> PRESENTATION_RAY;
                        case "wave" -> PRESENTATION_WAVE;
                        case "aimed_area" -> PRESENTATION_AIMED_AREA;
                        default -> 0;
                    }
                    : 0;
            int result = form;
            for (String key : compound.m_128431_()) result |= presentationForms(compound.m_128423_(key));
            return result;
        }
        if (tag instanceof ListTag list) {
            int result = 0;
            for (Tag child : list) result |= presentationForms(child);
            return result;
        }
        return 0;
    }

    private static long ticksToMillis(int ticks) {
        // Negative ticks clamp to 0. The long factor keeps large tick counts from overflowing int.
        return Math.max(0, ticks) * 50L;
    }

    private static int millisToTicks(long millis) {
        // Rounds up to whole ticks: 1 ms gives 1 tick, 75 ms gives 2 and 1000 ms gives 20. Results
        // beyond int range clamp to Integer.MAX_VALUE.
        if (millis <= 0L) return 0;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (millis + 49L) / 50L));
    }

    /**
     * Trims, then keeps at most MAX_NAME_LENGTH characters, dropping ISO control characters and
     * the section sign. It trims again because removals can leave spaces at the edges. For
     * example, "Fire Ball" with a tab inside becomes "FireBall". Null gives an empty name, which
     * isStructurallyValid rejects.
     */
    public static String sanitizeName(String value) {
        if (value == null) return "";
        StringBuilder clean = new StringBuilder();
        String trimmed = value.trim();
        for (int i = 0; i < trimmed.length() && clean.length() < MAX_NAME_LENGTH; i++) {
            char c = trimmed.charAt(i);
            if (!Character.isISOControl(c) && c != '\u00A7') clean.append(c);
        }
        return clean.toString().trim();
    }

    private static String sanitizeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E fallback) {
        if (name == null || name.isBlank()) return fallback;
        try {
            // Enum.valueOf is case-sensitive, so stored names must match a constant exactly or the
            // fallback is returned.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
