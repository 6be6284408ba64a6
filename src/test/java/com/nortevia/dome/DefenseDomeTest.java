/*
 * Checks a defence dome core block entity placed far from the origin: after activate(100), its
 * radius and remaining seconds are read back and used to place spawns and projectiles inside or
 * outside its shell. The first test checks that a natural spawn inside is refused while one beyond
 * the shell goes through, and that 60 server ticks take three seconds off the timer. The second
 * checks that a projectile crossing the shell from outside stops, one starting inside keeps
 * flying, a cure spell cannot reach a creature inside, and damage from a projectile that set out
 * outside is voided. The two tests use different core positions.
 */
package com.nortevia.dome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.entity.SpellEffectProjectileEntity;
import com.nortevia.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A defence dome core, powered as its ritual does, protecting its area on the stand-in server. */
class DefenseDomeTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    void aPoweredDomeKeepsHostileSpawnsOutOfItsAreaAndItsTimeDrains() {
        ServerLevel level = game.player.m_284548_();
        BlockPos core = new BlockPos(500, 64, 500);
        level.m_7731_(core, ModBlocks.DEFENSE_DOME_CORE.get().m_49966_(), 3);
        // Shared by both tests: the entity is taken from the level after placing, so the cast
        // below needs one present either way.
        if (level.m_7702_(core) == null) {
            // Where placing made no entity, it is made here as placing does.
            level.m_151523_(new DefenseDomeCoreBlockEntity(core, level.m_8055_(core)));
        }
        DefenseDomeCoreBlockEntity dome = (DefenseDomeCoreBlockEntity) level.m_7702_(core);
        // The radius and seconds are read after activation rather than assumed, so the checks
        // follow whatever values activate gives.
        dome.activate(100);
        int radius = dome.getDomeRadius();
        int seconds = dome.getRemainingSeconds();
        assertTrue(dome.isActive());
        // At night, so the zone's daytime rule does not stop the spawn outside the dome.
        level.m_8615_(13000L);

        // Three blocks off the core on both x and z lies inside the shell, where a natural spawn
        // is refused.
        assertNull(EntityType.f_20501_.m_262496_(level, core.m_7918_(3, 0, 3), MobSpawnType.NATURAL));
        // Five blocks beyond the radius along x lies outside the shell, where the night spawn goes
        // through.
        Zombie outside = EntityType.f_20501_.m_262496_(level, core.m_7918_(radius + 5, 0, 0), MobSpawnType.NATURAL);
        assertNotNull(outside);
        // Confirms the zombie outside is really in the level, found by a search over its own
        // bounding box.
        assertTrue(level.m_6249_(null, outside.m_20191_(), e -> e == outside).contains(outside));
        level.m_8615_(1000L);

        for (int tick = 0; tick < 60; tick++) {
            game.server.tick();
        }
        // The server runs 20 ticks a second, so 60 ticks take exactly 3 seconds off.
        assertEquals(seconds - 3, dome.getRemainingSeconds());
    }

    @Test
    void aProjectileCrossingAPoweredDomesShellIsStoppedWhileOneInsideFliesOn() {
        ServerLevel level = game.player.m_284548_();
        BlockPos core = new BlockPos(-500, 64, 500);
        level.m_7731_(core, ModBlocks.DEFENSE_DOME_CORE.get().m_49966_(), 3);
        if (level.m_7702_(core) == null) {
            level.m_151523_(new DefenseDomeCoreBlockEntity(core, level.m_8055_(core)));
        }
        DefenseDomeCoreBlockEntity dome = (DefenseDomeCoreBlockEntity) level.m_7702_(core);
        dome.activate(100);
        int radius = dome.getDomeRadius();

        Snowball incoming = new Snowball(EntityType.f_20477_, level);
        // Starts 1.5 blocks beyond the radius and moves 1 block a tick toward the core, so it
        // reaches the shell within the 5 ticks below.
        incoming.m_6034_(core.m_123341_() + radius + 1.5, 65, core.m_123343_() + 0.5);
        incoming.m_20256_(new Vec3(-1.0, 0.0, 0.0));
        Snowball inside = new Snowball(EntityType.f_20477_, level);
        // Starts at the core and moves 0.5 a tick, 2.5 blocks over 5 ticks, so it stays inside the
        // shell.
        inside.m_6034_(core.m_123341_() + 0.5, 65, core.m_123343_() + 0.5);
        inside.m_20256_(new Vec3(0.5, 0.0, 0.0));
        level.m_7967_(incoming);
        level.m_7967_(inside);

        for (int tick = 0; tick < 5; tick++) {
            game.server.tick();
        }
        assertFalse(incoming.m_6084_(), "stopped at the shell");
        assertTrue(inside.m_6084_());
        // Removed so it cannot strike the cow placed next.
        inside.m_146870_();

        // What sets out beyond the shell does not reach a creature inside: a cure spell striking it
        // as it crosses is stopped there, and damage from a projectile that set out there is void.
        Cow within = new Cow(EntityType.f_20557_, level);
        // One block inside the shell, near where the cure will cross it.
        within.m_6034_(core.m_123341_() + radius - 1.0, 64, core.m_123343_() + 0.5);
        level.m_7967_(within);
        // Gives the cow an effect the cure would clear, so a cure that got through would show as
        // the effect gone.
        within.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
        SpellEffectProjectileEntity cure = new SpellEffectProjectileEntity(level, game.player, "cure");
        cure.m_6034_(core.m_123341_() + radius + 1.5, 64.5, core.m_123343_() + 0.5);
        // Moving 2 blocks a tick it goes from radius + 1.5 to radius - 0.5 in one tick, crossing
        // the shell and passing the cow's spot.
        cure.m_20256_(new Vec3(-2.0, 0.0, 0.0));
        level.m_7967_(cure);
        game.server.tick();
        assertFalse(cure.m_6084_());
        assertTrue(within.m_21023_(MobEffects.f_19614_), "the cure never struck");
        // Damage is credited to the stopped snowball, which set out beyond the shell, with the
        // player as owner; 4 points are voided, so health stays at its maximum.
        within.m_6469_(level.m_269111_().m_269104_(incoming, game.player), 4.0F);
        assertEquals(within.m_21233_(), within.m_21223_());
        within.m_146870_();
    }
}
