/*
 * Checks, once the test server has started, that the entries in ModSounds reach the sound
 * registry: an id resolves to the same object, the counts under "imode" match, and one sound keeps
 * its 40.0F range.
 */
package com.nortevia.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.nortevia.IModeTestServer;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** IMode registers the sound events with the mod bus; the register phase fills them. */
class ModSoundsTest {
    @Test
    void everySoundIsRegisteredUnderItsPathAndKeepsItsRange() {
        IModeTestServer.start();

        ResourceLocation id = new ResourceLocation("imode", "entity.samurai.attack");
        // assertSame demands the identical instance, not an equal copy.
        assertSame(ModSounds.SAMURAI_ATTACK.get(), ForgeRegistries.SOUND_EVENTS.getValue(id));
        assertEquals(ModSounds.SOUND_EVENTS.getEntries().size(),
                ForgeRegistries.SOUND_EVENTS.getKeys().stream().filter(key -> key.m_135827_().equals("imode")).count());
        assertEquals(40.0F, ModSounds.MAGIC_LECTERN_CREATE_SUCCESS.get().m_215668_(1.0F));
    }
}
