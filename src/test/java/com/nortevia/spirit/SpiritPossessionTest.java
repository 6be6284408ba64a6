/*
 * Drives the mod's spirit features through a test server: each test spawns entities on the level
 * taken from the test player and runs game.server.tick() in loops. It then checks possession
 * hooks, stored spirit identities, jar block state, alignment targeting and candle hypnosis. Each
 * test lays its floor in its own x band (around 100, 300, 500 and 700, with the candle at 900) so
 * entities in the shared level stay apart. SpiritIdentity values read before an event are compared
 * with those read afterwards to show that the same spirit came back.
 */
package com.nortevia.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.block.SpiritJarBlock;
import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.HealerGnomeEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SacredHolyKnightEntity;
import com.nortevia.entity.SpiritPossessionKind;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.entity.WanderingSpiritEntity;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A wandering spirit possesses a nearby creature with its identity, and the host's death or a jar releases it. */
class SpiritPossessionTest {
    /**
     * JUnit makes a new instance for each test method, so start() runs once per test; the level is
     * read from the player that the returned server holds.
     */
    private final IModeTestServer game = IModeTestServer.start();
    private final ServerLevel level = game.player.m_284548_();

    /**
     * Lists the WanderingSpiritEntity instances anywhere in the level for which m_6084_ is true,
     * so tests can count the spirits that appear after a host dies or a jar is opened.
     */
    private List<WanderingSpiritEntity> spirits() {
        return level.allEntities().stream().filter(e -> e instanceof WanderingSpiritEntity && e.m_6084_())
                .map(e -> (WanderingSpiritEntity) e).toList();
    }

    @Test
    void aWanderingSpiritPossessesAHostAndIsReleasedWhenItDies() {
        // Fills a 21 by 21 square (x 90 to 110, z -10 to 10) at y 63 with one block type, flag 3,
        // so the host at y 64 and the spirit two blocks from it stand on it.
        for (int x = 90; x <= 110; x++) {
            for (int z = -10; z <= 10; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        Mob host = EntityType.f_20460_.m_20615_(level);
        host.m_6034_(100.5, 64, 0.5);
        level.m_7967_(host);
        WanderingSpiritEntity spirit = ModEntities.WANDERING_SPIRIT.get().m_20615_(level);
        spirit.m_6034_(102.5, 64, 0.5);
        level.m_7967_(spirit);
        // The identity is read from a record of the free spirit before any tick, so it can be
        // compared with the host's identity list and with the spirit released later.
        SpiritIdentity identity = SpiritPossessionData.resolveRecordIdentity(spirit.createPossessionRecord());

        // Ticks at most 600 times and stops early once hasPossession reports the host taken, which
        // bounds how long the spirit gets to reach a host two blocks away.
        for (int i = 0; i < 600 && !EvilSpiritPossessionHooks.hasPossession(host); i++) {
            game.server.tick();
        }
        assertTrue(EvilSpiritPossessionHooks.hasWanderingSpiritPossession(host));
        // Once inside the host, the spirit entity must be gone; its identity is kept only in
        // hostIdentities at level 1.
        assertFalse(spirit.m_6084_());
        assertEquals(List.of(identity), SpiritPossessionData.hostIdentities(host, 1));

        // Per the test name the host dies here; after one tick no possession may remain, and
        // exactly one live spirit in the whole level, holding the identity read before possession,
        // may exist.
        host.m_6469_(level.m_269111_().m_269075_(game.player), 10000.0F);
        game.server.tick();
        assertFalse(EvilSpiritPossessionHooks.hasPossession(host));
        List<WanderingSpiritEntity> released = spirits();
        assertEquals(1, released.size());
        assertEquals(identity, SpiritPossessionData.resolveRecordIdentity(released.get(0).createPossessionRecord()));
    }

    @Test
    void aRevealedSpiritIsSealedInAJarThatPlacesFilled() {
        // This floor spans x 290 to 310, and the checks below count only spirits at x 290 or more,
        // which leaves out spirits near the other tests' floors.
        for (int x = 290; x <= 310; x++) {
            for (int z = -10; z <= 10; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        game.player.m_6034_(300.5, 64, 0.5);
        game.player.m_146922_(0.0F);
        WanderingSpiritEntity spirit = ModEntities.WANDERING_SPIRIT.get().m_20615_(level);
        spirit.m_6034_(300.5, 64, 3.5);
        level.m_7967_(spirit);
        // The second argument is 200 more than level.m_46467_(); only after this call does the
        // test try to catch the spirit with a jar.
        SpiritInteractionHelper.revealSpirit(spirit, level.m_46467_() + 200L);
        SpiritIdentity identity = SpiritPossessionData.resolveRecordIdentity(spirit.createPossessionRecord());
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EMPTY_SPIRIT_JAR.get()));

        // interactOn with the empty jar in the main hand must, within 25 ticks, turn the held item
        // into a filled jar with a stored spirit and leave no spirit at x 290 or more.
        game.player.interactOn(spirit, InteractionHand.MAIN_HAND);
        for (int i = 0; i < 25; i++) {
            game.server.tick();
        }
        ItemStack jar = game.player.m_21205_();
        assertEquals(ModItems.FILLED_SPIRIT_JAR.get(), jar.m_41720_());
        assertTrue(SpiritJarData.hasStoredSpirit(jar));
        assertFalse(spirit.m_6084_());
        assertTrue(spirits().stream().noneMatch(e -> e.m_20183_().m_123341_() >= 290));

        BlockPos ground = new BlockPos(302, 63, 0);
        // Using the filled jar on the top face of the floor block at (302, 63, 0) must put a jar
        // block at ground.m_7494_() with FILLED set to TRUE and leave the hand empty per m_41619_.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false));
        assertEquals(Boolean.TRUE, level.m_8055_(ground.m_7494_()).m_61143_(SpiritJarBlock.FILLED));
        assertTrue(game.player.m_21205_().m_41619_());

        // Used by hand, the placed jar sets the same spirit free and stands empty.
        BlockPos placed = ground.m_7494_();
        // A second use on the placed block, now with an empty hand, must flip FILLED to FALSE and
        // free exactly one spirit at x 290 or more that holds the identity read before capture.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(placed), Direction.UP, placed, false));
        assertEquals(Boolean.FALSE, level.m_8055_(placed).m_61143_(SpiritJarBlock.FILLED));
        List<WanderingSpiritEntity> freed = spirits().stream().filter(e -> e.m_20183_().m_123341_() >= 290).toList();
        assertEquals(1, freed.size());
        assertEquals(identity, SpiritPossessionData.resolveRecordIdentity(freed.get(0).createPossessionRecord()));
        // Using the now empty jar again must not free another spirit: the count at x 290 or more
        // stays 1.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(placed), Direction.UP, placed, false));
        assertEquals(1, spirits().stream().filter(e -> e.m_20183_().m_123341_() >= 290).count());
        freed.get(0).m_146870_();
    }

    @Test
    void anEvilSpiritPossessionTurnsItsHostEvilSoHolyKnightsHuntIt() {
        for (int x = 490; x <= 510; x++) {
            for (int z = -10; z <= 10; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        Mob host = EntityType.f_20457_.m_20615_(level);
        host.m_6034_(500.5, 64, 0.5);
        level.m_7967_(host);
        SacredHolyKnightEntity knight = ModEntities.SACRED_HOLY_KNIGHT.get().m_20615_(level);
        knight.m_6034_(500.5, 64, 8.5);
        // canTarget must be false before the possession, and the knight is added to the level only
        // after the host turns evil, so its 20 ticks of targeting already see an evil host.
        assertFalse(MobAlignment.canTarget(knight, host));
        // addPossession with the EVIL_SPIRIT kind and level 1, with no spirit entity involved,
        // must make hasHostilePossession and isEvil true at once, before any tick.
        EvilSpiritPossessionHooks.addPossession(host, SpiritPossessionKind.EVIL_SPIRIT, 1);

        assertTrue(EvilSpiritPossessionHooks.hasHostilePossession(host));
        assertTrue(MobAlignment.isEvil(host));
        level.m_7967_(knight);
        for (int i = 0; i < 20; i++) {
            game.server.tick();
        }
        assertEquals(host, knight.m_5448_());
    }

    @Test
    void evilVotingSpiritsLendTheirHostTheirStatsAndSetItOnGoodCreatures() {
        for (int x = 690; x <= 710; x++) {
            for (int z = -10; z <= 10; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        Mob host = EntityType.f_20510_.m_20615_(level);
        host.m_6034_(700.5, 64, 0.5);
        level.m_7967_(host);
        Mob bystander = EntityType.f_20557_.m_20615_(level);
        bystander.m_6034_(701.5, 64, 0.5);
        level.m_7967_(bystander);
        HealerGnomeEntity gnome = ModEntities.HEALER_GNOME.get().m_20615_(level);
        gnome.m_6034_(700.5, 64, 2.5);
        level.m_7967_(gnome);
        // The host's m_21233_ value is saved before any possession, so the rise from the ravager
        // identity can be checked.
        float baseHealth = host.m_21233_();
        // The two spirits with fixed identities are never added to the level; only their
        // possession records go into the host, under the WANDERING_SPIRIT kind.
        for (SpiritIdentity identity : List.of(SpiritIdentity.RAVAGER, SpiritIdentity.CAVE_SPIDER)) {
            WanderingSpiritEntity spirit = ModEntities.WANDERING_SPIRIT.get().m_20615_(level);
            spirit.setSpiritIdentity(identity);
            EvilSpiritPossessionHooks.addPossession(host, SpiritPossessionKind.WANDERING_SPIRIT, spirit.createPossessionRecord());
        }
        // The ravager's health bonus, scaled by level 1, is on the host at once.
        assertTrue(host.m_21233_() > baseHealth);
        // With a ravager and a cave spider inside, behavior must come out LEAN_EVIL.
        assertEquals(SpiritPossessionPersonality.Behavior.LEAN_EVIL, SpiritPossessionPersonality.behavior(host));

        // The gnome's m_21223_ is read before ticking, so harm shows as a lower value after 20
        // ticks.
        float gnomeHealth = gnome.m_21223_();
        for (int i = 0; i < 20; i++) {
            game.server.tick();
        }
        // Two evil votes pick the good gnome over the nearer neutral cow, and the cave spider's bite poisons it.
        assertEquals(gnome, host.m_5448_());
        assertTrue(gnome.m_21223_() < gnomeHealth);
        assertTrue(gnome.m_21023_(MobEffects.f_19614_));
        // The bystander's m_21223_ must still equal its m_21233_, so the host hurt only the gnome.
        assertEquals(bystander.m_21233_(), bystander.m_21223_());
    }

    @Test
    void aSpiritHypnotizedByACandleWakesWhenTheCandleIsTakenAway() {
        // No floor is laid for this test; the spirit starts at (903.5, 66, 0.5), three blocks off
        // in x and two blocks above the candle.
        BlockPos candle = new BlockPos(900, 64, 0);
        level.m_7731_(candle, Blocks.f_152483_.m_49966_().m_61124_(CandleBlock.f_152791_, true), 3);
        WanderingSpiritEntity spirit = ModEntities.WANDERING_SPIRIT.get().m_20615_(level);
        spirit.m_6034_(903.5, 66, 0.5);
        level.m_7967_(spirit);
        // hypnotizeNearCandle gets null as its second argument; five ticks later isHypnotized must
        // still hold.
        SpiritLevelData.hypnotizeNearCandle(spirit, null, candle);
        for (int i = 0; i < 5; i++) {
            game.server.tick();
        }
        assertTrue(SpiritLevelData.isHypnotized(spirit), "drifting toward the lit candle");

        // Overwriting the candle position with Blocks.f_50016_ takes the candle away; the spirit
        // then gets 40 ticks for the hypnosis to end.
        level.m_7731_(candle, Blocks.f_50016_.m_49966_(), 3);
        for (int i = 0; i < 40; i++) {
            game.server.tick();
        }
        // The result is stored and asserted only after m_146870_() is called, so the spirit gets
        // that call even when the assertion fails.
        boolean hypnotized = SpiritLevelData.isHypnotized(spirit);
        spirit.m_146870_();
        assertFalse(hypnotized, "the hypnosis ends once the candle is gone");
    }
}
