package com.nortevia.spell.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Buff and Debuff palettes of the flux editor, read from the registered mob effects. */
class FluxEffectPaletteTest {
    /**
     * Static, so the server starts once for the whole class.
     */
    @BeforeAll
    static void boot() {
        IModeTestServer.start();
        // The game registers its vanilla effects at bootstrap; here, when the class loads.
        assertSame(MobEffects.f_19614_, FluxDebuffRegistry.effect("minecraft:poison"));
    }

    @Test
    void debuffPaletteListsOnlyHarmfulEffectsSortedById() {
        List<String> names = FluxDebuffRegistry.selectableIds().stream().map(ResourceLocation::toString).toList();
        assertTrue(names.contains("minecraft:poison"));
        assertTrue(names.contains("minecraft:wither"));
        assertFalse(names.contains("minecraft:speed"));
        assertFalse(names.contains("minecraft:glowing"));
        // The list must equal its own sorted copy, so the ids come in string order.
        assertEquals(names.stream().sorted().toList(), names);
    }

    @Test
    void debuffStrengthRules() {
        // Nausea, blindness and darkness take no strength, so they clamp to 1; the rest to 3.
        assertFalse(FluxDebuffRegistry.needsStrength("minecraft:nausea"));
        assertEquals(1, FluxDebuffRegistry.clampStrength("minecraft:nausea", 3));
        // Strength is clamped into 1..3: 9 gives 3 and 0 gives 1.
        assertEquals(3, FluxDebuffRegistry.clampStrength("minecraft:wither", 9));
        assertEquals(1, FluxDebuffRegistry.clampStrength("minecraft:wither", 0));
        // Unregistered ids need neither strength nor a real name.
        assertFalse(FluxDebuffRegistry.needsStrength("imode:no_such_curse"));
        // The name is built from the id's path: "no_such_curse" becomes "No Such Curse".
        assertEquals("No Such Curse", FluxDebuffRegistry.displayName("imode:no_such_curse"));
        // Instant effects take no duration.
        assertFalse(FluxDebuffRegistry.needsDuration("minecraft:instant_damage"));
        assertTrue(FluxDebuffRegistry.needsDuration("minecraft:poison"));
    }

    @Test
    void buffPaletteLeavesHarmfulEffectsOut() {
        List<String> names = FluxBuffRegistry.selectableIds().stream().map(ResourceLocation::toString).toList();
        assertTrue(names.contains("minecraft:speed"));
        assertFalse(names.contains("minecraft:poison"));
        // Buff strength is capped lower here: 5 clamps to 2 for resistance.
        assertEquals(2, FluxBuffRegistry.clampStrength("minecraft:resistance", 5));
    }
}
