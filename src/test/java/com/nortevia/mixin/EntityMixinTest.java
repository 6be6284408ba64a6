/*
 * Sets the iModeColdFeetActive flag in the player's persistent data directly and checks that it
 * alone decides whether m_203441_ is true for lava, and that it is never true for another fluid.
 */
package com.nortevia.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;

import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixins;

/** Cold feet: the flag in a player's persistent data lets the player stand on lava, through EntityMixin. */
class EntityMixinTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    void aPlayerWithColdFeetStandsOnLava() {
        game.player.getPersistentData().m_128379_("iModeColdFeetActive", true);

        assertTrue(game.player.m_203441_(Fluids.f_76195_.m_76145_()));
        // The mixin config named imode.mixins.json is among those Mixins has registered.
        assertTrue(Mixins.getConfigs().contains("imode.mixins.json"));
    }

    @Test
    void onlyLavaAndOnlyWithTheFlag() {
        // With the flag false lava gives false; with it true the other fluid, Fluids.f_76193_,
        // still gives false.
        game.player.getPersistentData().m_128379_("iModeColdFeetActive", false);
        assertFalse(game.player.m_203441_(Fluids.f_76195_.m_76145_()));

        game.player.getPersistentData().m_128379_("iModeColdFeetActive", true);
        assertFalse(game.player.m_203441_(Fluids.f_76193_.m_76145_()));
    }
}
