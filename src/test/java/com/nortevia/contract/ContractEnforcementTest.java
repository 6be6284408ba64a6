/*
 * Exercises contract enforcement in one world across eight ordered tests that build on each other:
 * breaking a placed contract's support, the Collector's vortex, a revival contract signed in blood
 * on a chalk wall with its bound ally, a paid Coward's Gambit, expiry, the signer's death, and
 * dropping items while caught. Each contract sits at its own x coordinate so that walls and allies
 * don't overlap. Order 7 checks the wall left by order 3, and order 8 respawns the player who died
 * in order 7. Most tests move the player back to 0.5, 64, 0.5 when they finish.
 */
package com.nortevia.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import java.util.List;

import com.nortevia.block.ContractBlock;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.registry.ModBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A signed contract enforced when its signer dies on the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContractEnforcementTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    @Order(1)
    void breakingTheWallUnderAPlacedSignedContractIsCountedByTheCollector() {
        ServerPlayer player = game.player;
        var level = player.m_284548_();
        // The contract is set one block north of this support, facing north, so destroying the
        // support is what leaves it hanging unsupported.
        BlockPos support = new BlockPos(20, 64, 20);
        level.m_7731_(support, Blocks.f_50069_.m_49966_(), 3);
        BlockPos placed = support.m_121945_(Direction.NORTH);
        BlockState state = ModBlocks.CONTRACT_BLOCK.get().m_49966_().m_61124_(ContractBlock.FACING, Direction.NORTH);
        level.m_7731_(placed, state, 3);
        // If setting the block left no contract block entity at that spot, one is added by hand so
        // the cast and setContractStack below have a target.
        if (!(level.m_7702_(placed) instanceof ContractBlockEntity)) {
            level.m_151523_(new ContractBlockEntity(placed, state));
        }
        ItemStack contract = ContractData.makeUnsigned(new ItemStack(ModItems.CONTRACT.get()), "iron_skin", new CompoundTag());
        // Activates the contract for this player with placed recorded as its position, the same
        // block the break below leaves without support.
        ContractData.activate(contract, player.m_20148_(), "Player", System.currentTimeMillis(), 0L, level, placed);
        ((ContractBlockEntity) level.m_7702_(placed)).setContractStack(contract);

        List<String> shown = game.act(() -> player.destroyBlock(support), 1);

        assertTrue(shown.contains("Contract support broken. The Collector is counting it."), shown.toString());
        // One broken contract gives a count of 1 and a Collector risk of 10; order 7 builds its
        // expected totals on these same numbers.
        assertEquals(1, player.getPersistentData().m_128451_("iModeBrokenContractCount"));
        assertEquals(10, player.getPersistentData().m_128451_("iModeCollectorRisk"));
    }

    @Test
    @Order(2)
    void aCaughtPlayerIsHeldInsideTheCollectorsVortexUntilTheCollectorDies() {
        ServerPlayer player = game.player;
        var level = player.m_284548_();
        // The player and the collector start 40 blocks apart on the x axis, at -600.5 and -640.5.
        player.m_6034_(-600.5, 64, 0.5);
        com.nortevia.entity.ContractCollectorEntity collector = com.nortevia.registry.ModEntities.CONTRACT_COLLECTOR.get().m_20615_(level);
        collector.m_6034_(-640.5, 64, 0.5);
        level.m_7967_(collector);
        try {
            // startBinding goes through act with 0 as its second argument, and one explicit tick
            // follows before the escape attempt.
            List<String> caught = game.act(() -> com.nortevia.event.ContractCollectorVortexEvents.startBinding(collector, player), 0);
            assertTrue(caught.get(0).startsWith("The Contract Collector has caught you."), caught.toString());
            game.server.tick();

            // The player is moved 32 blocks east of where they were caught; after one tick they
            // must be back within 30 blocks of -600.5, which rules out staying at -568.5.
            player.m_6034_(-600.5 + 32.0, 64, 0.5);
            game.server.tick();
            assertTrue(Math.abs(player.m_20185_() + 600.5) <= 30.0, "pulled back inside: " + player.m_20185_());

            // The huge damage kills the collector in one blow, and the same 32-block move must
            // then hold to within 1.0E-6, showing nothing pulls the player back any more.
            collector.m_6469_(level.m_269111_().m_269264_(), 100000.0F);
            player.m_6034_(-600.5 + 32.0, 64, 0.5);
            game.server.tick();
            assertEquals(-600.5 + 32.0, player.m_20185_(), 1.0E-6, "the vortex collapsed with its collector");
        } finally {
            collector.m_146870_();
            player.m_20095_();
            player.m_21153_(player.m_21233_());
            player.m_6034_(0.5, 64, 0.5);
        }
    }

    /** The player signs, in blood, a revival contract placed on a red chalk wall at {@code placed}. */
    private List<String> signRevivalContractOnARedChalkWall(BlockPos placed) {
        ServerPlayer player = game.player;
        var level = player.m_284548_();
        BlockState state = ModBlocks.CONTRACT_BLOCK.get().m_49966_().m_61124_(ContractBlock.FACING, Direction.NORTH);
        level.m_7731_(placed, state, 3);
        // Same fallback as in order 1: a block entity is added if placing the block did not create
        // one.
        if (!(level.m_7702_(placed) instanceof ContractBlockEntity)) {
            level.m_151523_(new ContractBlockEntity(placed, state));
        }
        // This zombie only supplies the dead for the revival contract and is never added to the
        // level, so the zombie found later can only be the ally the signing brings back.
        net.minecraft.world.entity.monster.Zombie dead = new net.minecraft.world.entity.monster.Zombie(net.minecraft.world.entity.EntityType.f_20501_, level);
        // A fixed seed of 3 builds the same contract on every run, so the glyph count and the
        // buffs checked later are repeatable.
        ItemStack contract = ReworkedContractData.makeDroppedRevivalContract(dead, net.minecraft.util.RandomSource.m_216335_(3L), false);
        ((ContractBlockEntity) level.m_7702_(placed)).setContractStack(contract);
        // Places one red glyph per point of complexity, five to a row, starting one block above
        // the contract. The x offset i % 5 - 2, raised by one once i % 5 reaches 2, gives -2, -1,
        // 1, 2, 3, so the column straight above the contract stays empty. For example, i = 7 lands
        // at x + 1, two rows up.
        for (int i = 0; i < ReworkedContractData.getComplexity(contract); i++) {
            level.m_7731_(placed.m_7918_(i % 5 - 2 + (i % 5 >= 2 ? 1 : 0), i / 5 + 1, 0),
                    ModBlocks.RED_CHALK_GLYPH_1.get().m_49966_().m_61124_(com.nortevia.block.ChalkGlyphBlock.FACING, Direction.NORTH), 3);
        }
        // Lays an 11 by 7 floor at y 63, spanning five blocks either side of the contract and z
        // from -6 to 0, under the spots where the witness and the player stand.
        for (int x = placed.m_123341_() - 5; x <= placed.m_123341_() + 5; x++) {
            for (int z = -6; z <= 0; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        // The witness stands at x + 1.5, z -3.5 on that floor, and is discarded after signing so
        // it does not linger into later orders.
        net.minecraft.world.entity.animal.Cow witness = new net.minecraft.world.entity.animal.Cow(net.minecraft.world.entity.EntityType.f_20557_, level);
        witness.m_6034_(placed.m_123341_() + 1.5, 64, -3.5);
        level.m_7967_(witness);
        player.m_6034_(placed.m_123341_() + 0.5, 64, -1.5);
        ItemStack blood = new ItemStack(ModItems.PLAYER_BLOOD.get());
        // The blood is bound to this player before it is held, and the signing is then the use of
        // that blood on the contract's north face.
        com.nortevia.item.BloodIdentityData.bindToPlayer(blood, player);
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, blood);

        List<String> shown = game.act(() -> player.useItemOn(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(placed), Direction.NORTH, placed, false)), 1);
        witness.m_146870_();
        return shown;
    }

    @Test
    @Order(3)
    void aRevivalContractSignedInBloodOnARedChalkWallBringsTheDeadBackAsABoundAlly() {
        ServerPlayer player = game.player;
        var level = player.m_284548_();
        // Each order uses its own x coordinate; order 7 later asserts that this wall at 700 is
        // gone once the signer dies.
        BlockPos placed = new BlockPos(700, 65, 0);

        List<String> shown = signRevivalContractOnARedChalkWall(placed);

        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Contract signed.")), shown.toString());
        assertTrue(ReworkedContractData.isSigned(((ContractBlockEntity) level.m_7702_(placed)).getContractStack()));
        assertTrue(player.m_21205_().m_41619_(), "the blood is spent");
        // Only the signing can have added a zombie within 8 blocks, so exactly one is expected,
        // and its name starting with "Bound " marks it as the ally.
        List<net.minecraft.world.entity.monster.Zombie> allies = level.m_45976_(net.minecraft.world.entity.monster.Zombie.class, player.m_20191_().m_82400_(8.0));
        assertEquals(1, allies.size());
        assertTrue(allies.get(0).m_7770_().getString().startsWith("Bound "));

        // The signer near the placed contract carries its buffs from the next tick.
        java.util.Map<String, net.minecraft.world.effect.MobEffect> effects = java.util.Map.of(
                "night_vision", net.minecraft.world.effect.MobEffects.f_19611_, "water_breathing", net.minecraft.world.effect.MobEffects.f_19608_,
                "fire_resistance", net.minecraft.world.effect.MobEffects.f_19607_, "strength", net.minecraft.world.effect.MobEffects.f_19600_,
                "move_speed", net.minecraft.world.effect.MobEffects.f_19596_, "defense", net.minecraft.world.effect.MobEffects.f_19606_,
                "max_health", net.minecraft.world.effect.MobEffects.f_19616_);
        // One tick is run first because the buffs reach the signer on the tick after signing.
        game.server.tick();
        List<String> buffs = ReworkedContractData.getBuffs(((ContractBlockEntity) level.m_7702_(placed)).getContractStack());
        // Buffs without an entry in effects are skipped, but at least one of the contract's buffs
        // must have an entry, and each one that does must be on the player.
        assertTrue(buffs.stream().anyMatch(effects::containsKey), buffs.toString());
        buffs.stream().filter(effects::containsKey).forEach(buff -> assertTrue(player.m_21023_(effects.get(buff)), buff));

        // The idle ally takes an evil mob beside it as its target, keeps it and hits it.
        net.minecraft.world.entity.monster.Zombie foe = new net.minecraft.world.entity.monster.Zombie(net.minecraft.world.entity.EntityType.f_20501_, level);
        // The foe stands at 703.5, -1.5, three blocks east of the player's signing spot at 700.5,
        // -1.5; the 60 ticks of act then give the idle ally time to pick it as its target.
        foe.m_6034_(703.5, 64, -1.5);
        level.m_7967_(foe);
        game.act(() -> { }, 60);
        assertEquals(foe, allies.get(0).m_5448_());
        assertTrue(allies.get(0).m_7327_(foe), "the ally's blow lands");
        // Both zombies are removed and the player is moved back, so order 4 finds only its own
        // ally within 8 blocks.
        foe.m_146870_();
        allies.get(0).m_146870_();
        player.m_6034_(0.5, 64, 0.5);
    }

    @Test
    @Order(4)
    void aBoundAllyKilledWhileItsOwnerIsAwayBurnsItsWallContract() {
        ServerPlayer player = game.player;
        var level = player.m_284548_();
        BlockPos placed = new BlockPos(900, 65, 0);
        signRevivalContractOnARedChalkWall(placed);
        net.minecraft.world.entity.monster.Zombie ally = level.m_45976_(net.minecraft.world.entity.monster.Zombie.class, player.m_20191_().m_82400_(8.0)).get(0);

        // The player moves 40 blocks east, from 900.5 to 940.5, so the owner is away when the ally
        // dies.
        player.m_6034_(940.5, 64, -1.5);
        ally.m_6469_(level.m_269111_().m_269264_(), 1000.0F);

        // The ally's death is the only thing happening here, so it alone must take the contract
        // off the wall at 900.
        assertFalse(level.m_8055_(placed).m_60713_(ModBlocks.CONTRACT_BLOCK.get()));
        player.m_6034_(0.5, 64, 0.5);
    }

    @Test
    @Order(5)
    void aCowardsGambitPaidWithTheCoinInTimeStaysOnTheWallPastTheMinute() {
        ServerPlayer player = game.player;
        var level = player.m_284548_();
        BlockPos placed = new BlockPos(1100, 65, 0);
        BlockState state = ModBlocks.CONTRACT_BLOCK.get().m_49966_().m_61124_(ContractBlock.FACING, Direction.NORTH);
        level.m_7731_(placed, state, 3);
        if (!(level.m_7702_(placed) instanceof ContractBlockEntity)) {
            level.m_151523_(new ContractBlockEntity(placed, state));
        }
        ((ContractBlockEntity) level.m_7702_(placed)).setContractStack(new ItemStack(ModItems.CONTRACT.get()));
        // Places 36 glyphs in four rows of nine, with x offsets -4 to 4 that include the column
        // above the contract. The first 12 glyphs (row one and three of row two) are purple, the
        // rest red. For example, i = 12 gives offset -1 at height 2, the first red glyph.
        for (int i = 0; i < 36; i++) {
            level.m_7731_(placed.m_7918_(i % 9 - 4, i / 9 + 1, 0), (i < 12 ? ModBlocks.PURPLE_CHALK_GLYPH_1 : ModBlocks.RED_CHALK_GLYPH_1).get().m_49966_(), 3);
        }
        player.m_6034_(placed.m_123341_() + 0.5, 64, -1.5);
        Runnable use = () -> player.useItemOn(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(placed), Direction.NORTH, placed, false));
        // The first use, with this vanilla item in hand, starts the gambit; the second, with the
        // weird coin, writes it.
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.f_42584_));
        assertTrue(game.act(use, 1).get(0).startsWith("Coward's Gambit started."));
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(ModItems.WEIRD_COIN.get()));
        assertTrue(game.act(use, 1).get(0).startsWith("Coward's Gambit is written."));

        // 1200 ticks is one minute at Minecraft's 20 ticks per second, the minute the test name
        // refers to.
        game.act(() -> { }, 1200);

        assertTrue(level.m_8055_(placed).m_60713_(ModBlocks.CONTRACT_BLOCK.get()), "the paid gambit did not burn");
        player.m_6034_(0.5, 64, 0.5);
    }

    @Test
    @Order(6)
    void aContractThatExpiresWithItsOwnerAtTheWallBurnsAndTakesItsAlly() {
        ServerPlayer player = game.player;
        var level = player.m_284548_();
        BlockPos placed = new BlockPos(1300, 65, 0);
        signRevivalContractOnARedChalkWall(placed);
        net.minecraft.world.entity.monster.Zombie ally = level.m_45976_(net.minecraft.world.entity.monster.Zombie.class, player.m_20191_().m_82400_(8.0)).get(0);

        ((ContractBlockEntity) level.m_7702_(placed)).getContractStack().m_41784_().m_128356_(ReworkedContractData.EXPIRES_AT_TAG, 1L);
        game.act(() -> { }, 20);

        assertFalse(ally.m_6084_());
        assertFalse(level.m_8055_(placed).m_60713_(ModBlocks.CONTRACT_BLOCK.get()), "the expired contract burned off the wall");
        player.m_6034_(0.5, 64, 0.5);
    }

    @Test
    @Order(7)
    void aSignersDeathTearsTheirContractAndTheCollectorCountsIt() {
        ServerPlayer player = game.player;
        // A revival contract signed on a wall beside the player burns too, and its ally goes with it.
        BlockPos near = new BlockPos(1500, 65, 0);
        signRevivalContractOnARedChalkWall(near);
        net.minecraft.world.entity.monster.Zombie ally = player.m_284548_().m_45976_(net.minecraft.world.entity.monster.Zombie.class, player.m_20191_().m_82400_(8.0)).get(0);
        // This second contract is carried in the inventory rather than placed, an activated
        // iron_skin contract like the one in order 1.
        ItemStack contract = ContractData.makeUnsigned(new ItemStack(ModItems.CONTRACT.get()), "iron_skin", new CompoundTag());
        ContractData.activate(contract, player.m_20148_(), "Player", System.currentTimeMillis(), 0L,
                player.m_284548_(), BlockPos.f_121853_);
        player.m_150109_().m_36054_(contract);
        // The active stack is read back from the inventory, so the broken check below looks at the
        // stack the player actually holds.
        ItemStack carried = player.m_150109_().f_35974_.stream().filter(ContractData::isActive).findFirst().orElseThrow();

        // The death must tear the carried contract and burn both walls this player signed, the one
        // at 700 and the one at near.
        player.m_6469_(player.m_284548_().m_269111_().m_269264_(), 1000.0F);

        assertFalse(player.m_6084_());
        assertTrue(ReworkedContractData.isBroken(carried));
        // The revival contract this player signed and placed on the wall (order 3) burns with the carried one.
        assertFalse(player.m_284548_().m_8055_(new BlockPos(700, 65, 0)).m_60713_(ModBlocks.CONTRACT_BLOCK.get()));
        assertFalse(player.m_284548_().m_8055_(near).m_60713_(ModBlocks.CONTRACT_BLOCK.get()));
        assertFalse(ally.m_6084_());
        // Order 1 left one break and 10 risk; the death adds three breaks and 30 risk, which keeps
        // 10 risk per break.
        assertEquals(1 + 3, player.getPersistentData().m_128451_("iModeBrokenContractCount"));
        assertEquals(10 + 30, player.getPersistentData().m_128451_("iModeCollectorRisk"));
    }

    @Test
    @Order(8)
    void aCaughtPlayerDyingOnABlockAtTheTopOfTheWorldKeepsTheirItemsForTheDrops() {
        // The signer died in the order before.
        ServerPlayer player = game.server.m_6846_().respawn(game.player, false);
        var level = player.m_284548_();
        // This block lies under the player at -900.5, 320, 0.5, because those coordinates floor to
        // x -901 and z 0; y 320 puts the player at the top of the world.
        level.m_7731_(new BlockPos(-901, 319, 0), Blocks.f_50069_.m_49966_(), 3);
        player.m_6034_(-900.5, 320, 0.5);
        com.nortevia.entity.ContractCollectorEntity collector = com.nortevia.registry.ModEntities.CONTRACT_COLLECTOR.get().m_20615_(level);
        collector.m_6034_(-910.5, 64, 0.5);
        level.m_7967_(collector);
        // startBinding is called directly, without act, so the player is already caught when the
        // diamonds are added and the lethal damage lands.
        com.nortevia.event.ContractCollectorVortexEvents.startBinding(collector, player);
        player.m_150109_().m_36054_(new ItemStack(net.minecraft.world.item.Items.f_42415_, 3));

        player.m_6469_(level.m_269111_().m_269264_(), 1000.0F);

        assertFalse(player.m_6084_());
        // Sums the stack sizes of dropped diamonds within 4 blocks, so three single items and one
        // stack of three both pass.
        assertEquals(3, level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, player.m_20191_().m_82400_(4.0)).stream()
                .filter(item -> item.m_32055_().m_150930_(net.minecraft.world.item.Items.f_42415_))
                .mapToInt(item -> item.m_32055_().m_41613_()).sum(), "the diamonds drop");
        // Only the collector is discarded; as the last order, this test does not move the player
        // back.
        collector.m_146870_();
    }
}
