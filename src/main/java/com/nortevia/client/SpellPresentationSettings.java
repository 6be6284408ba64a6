package com.nortevia.client;

import com.nortevia.item.GrimoireItem;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.unified.UnifiedSpellDefinition;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side look and sound of flux spells: the colour of their forms, how loud and at what pitch
 * their form sounds play, how far they carry, how strongly the sound follows the form's shape, and
 * which sound preset a spell uses. Settings are kept by spell id; a spell with none set uses the
 * defaults (nothing in the mod sets any yet). A blank id stands for the spell selected in the
 * grimoire the player holds.
 */
public final class SpellPresentationSettings {
    private static final Map<String, Settings> BY_SPELL = new HashMap<>();
    private static final Settings DEFAULTS = new Settings();
    private static final boolean muted = false;

    private SpellPresentationSettings() {
    }

    /** Sound set of a spell's forms: the original one or the reworked one. */
    public enum SoundPreset {
        LEGACY,
        NEW
    }

    /** How strongly a form's sound follows its width, amplitude and the running wave. */
    public enum DynamicResponse {
        OFF(0.0, 0.0),
        SUBTLE(0.5, 1.0),
        NORMAL(1.0, 2.0),
        STRONG(1.6, 4.0);

        private final double formStrength;
        private final double waveSemitones;

        DynamicResponse(double formStrength, double waveSemitones) {
            this.formStrength = formStrength;
            this.waveSemitones = waveSemitones;
        }

        public double formStrength() {
            return formStrength;
        }

        public double waveSemitones() {
            return waveSemitones;
        }
    }

    /** Distance, in blocks, at which a spell's sounds have faded out. */
    public enum AudibleRange {
        NEAR(24.0),
        NORMAL(48.0),
        FAR(96.0);

        private final double blocks;

        AudibleRange(double blocks) {
            this.blocks = blocks;
        }

        public double blocks() {
            return blocks;
        }
    }

    /** Tone colour of a spell's sounds as a pitch factor. */
    public enum Tone {
        DEEP(0.8),
        NORMAL(1.0),
        BRIGHT(1.25);

        private final double pitchMultiplier;

        Tone(double pitchMultiplier) {
            this.pitchMultiplier = pitchMultiplier;
        }

        public double pitchMultiplier() {
            return pitchMultiplier;
        }
    }

    /** One spell's presentation; the defaults are a violet flux glow at full volume. */
    public static final class Settings {
        public float red = 0.62F;
        public float green = 0.32F;
        public float blue = 1.0F;
        public double volume = 1.0;
        public double loopVolume = 1.0;
        public double impactVolume = 1.0;
        public double pitch = 1.0;
        public Tone tone = Tone.NORMAL;
        public AudibleRange audibleRange = AudibleRange.NORMAL;
        public DynamicResponse dynamicResponse = DynamicResponse.NORMAL;
        public SoundPreset soundPreset = SoundPreset.NEW;
    }

    private static Settings of(String spellId) {
        return BY_SPELL.getOrDefault(resolve(spellId), DEFAULTS);
    }

    private static String resolve(String spellId) {
        return spellId == null || spellId.isBlank() ? activeSpellId() : spellId;
    }

    /** The id of the spell selected in the grimoire the local player holds, or "" when none. */
    public static String activeSpellId() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91074_ == null) return "";
        for (ItemStack stack : new ItemStack[] {minecraft.f_91074_.m_21205_(), minecraft.f_91074_.m_21206_()}) {
            if (stack.m_41720_() instanceof GrimoireItem) {
                return GrimoireSpellData.selectedSnapshot(stack).map(UnifiedSpellDefinition::id).orElse("");
            }
        }
        return "";
    }

    public static boolean muted() {
        return muted;
    }

    public static float red() {
        return red("");
    }

    public static float green() {
        return green("");
    }

    public static float blue() {
        return blue("");
    }

    public static float red(String spellId) {
        return of(spellId).red;
    }

    public static float green(String spellId) {
        return of(spellId).green;
    }

    public static float blue(String spellId) {
        return of(spellId).blue;
    }

    public static double volume(String spellId) {
        return muted ? 0.0 : of(spellId).volume;
    }

    public static double loopVolume(String spellId) {
        return of(spellId).loopVolume;
    }

    public static double impactVolume(String spellId) {
        return of(spellId).impactVolume;
    }

    public static double pitch(String spellId) {
        return of(spellId).pitch;
    }

    public static Tone tone(String spellId) {
        return of(spellId).tone;
    }

    public static AudibleRange audibleRange(String spellId) {
        return of(spellId).audibleRange;
    }

    public static DynamicResponse dynamicResponse(String spellId) {
        return of(spellId).dynamicResponse;
    }

    public static SoundPreset soundPreset(String spellId) {
        return of(spellId).soundPreset;
    }
}
