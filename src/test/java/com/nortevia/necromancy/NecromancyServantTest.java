/*
 * Raises necromancy servants on a server-only test instance and checks their ownership, lifetime
 * and response to death knell orders, and what fossil deposits drop. raise builds a 13 by 13 stone
 * floor at y 63 around a rite anchor and starts the field. It then drops a body and a soul beside
 * the anchor, ticks 40 times and returns the one servant that was not there before. Orders go out
 * as DeathKnellCommandC2SPacket on RITUAL_FX_CHANNEL once SimpleChannel.clientPlayer is set. Each
 * order is checked through NecromancyCommandState a few ticks later. Each test works at an x of
 * its own, and tests that switch the scope to SELECTED send ALL again at the end, because the
 * command state outlives a single test.
 */
package com.nortevia.necromancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.item.AncientRemainsItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.DeathKnellCommandC2SPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

/** A raised servant comes from a body and a soul offered at the field, and obeys its owner's death knell. */
class NecromancyServantTest {
    /**
     * start, not startClient: these tests only need the server and never read a screen.
     */
    private final IModeTestServer game = IModeTestServer.start();
    /**
     * Every placement, drop and entity query in this class goes through the player's level.
     */
    private final ServerLevel level = game.player.m_284548_();

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.server.tick();
        }
    }

    /** Drops the offering beside the focus, where the field picks it up. */
    private void offer(BlockPos focus, ItemStack stack) {
        // Drops at the centre of the block one east of the focus: for focus (0, 64, 0), the stack
        // lands at (1.5, 64, 0.5).
        level.m_7967_(new ItemEntity(level, focus.m_123341_() + 1.5, focus.m_123342_(), focus.m_123343_() + 0.5, stack));
    }

    private List<LivingEntity> servants() {
        // Checks every entity in the level, so servants raised by earlier tests at other x values
        // are counted too; callers compare against a list taken earlier.
        return level.allEntities().stream().filter(e -> e instanceof LivingEntity living && NecromancyServantData.isServant(living))
                .map(e -> (LivingEntity) e).toList();
    }

    /** Raises one servant from a body of the given tier at a field around a rite anchor at x. */
    private LivingEntity raise(int x, NecromancyPreservationTier tier) {
        BlockPos focus = new BlockPos(x, 64, 0);
        // Offsets from -6 to 6 on both axes give a 13 by 13 floor, 169 blocks, one layer below the
        // anchor.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                level.m_7731_(new BlockPos(x + dx, 63, dz), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        level.m_7731_(focus, ModBlocks.RITE_ANCHOR.get().m_49966_(), 3);
        // Stands the player at (x + 2.5, 64, 2.5), two blocks off the anchor on both axes and on
        // the new floor.
        game.player.m_6034_(x + 2.5, 64, 2.5);
        // Taken before the field starts, so the filter below counts only this call's servant and
        // not servants left by other tests.
        List<LivingEntity> before = servants();
        // startField must accept this anchor and player; if it returns false, nothing below is
        // worth checking.
        assertTrue(NecromancyRitualManager.startField(level, focus, game.player));
        // The body comes from AncientRemainsItem.create with the level's own random source, so
        // only the tier is fixed by the caller.
        offer(focus, AncientRemainsItem.create(NecromancyBodyType.HUMAN, tier, level.f_46441_));
        offer(focus, new ItemStack(ModItems.MOB_SOUL.get()));
        // 40 ticks lets the field take both offerings and raise its servant before the count.
        tick(40);
        List<LivingEntity> raised = servants().stream().filter(s -> !before.contains(s)).toList();
        // Exactly one new servant, so a field that raised none or raised twice from one offering
        // fails here.
        assertEquals(1, raised.size());
        return raised.get(0);
    }

    @Test
    void aRaisedServantTakesTheDeathKnellsStanceAndFollowOrders() {
        LivingEntity servant = raise(0, NecromancyPreservationTier.WEATHERED);
        // The player who started the field must be recorded as the servant's owner.
        assertTrue(NecromancyServantData.isOwner(servant, game.player));

        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEATH_KNELL.get()));
        // sendToServer delivers each packet as coming from the player set here, so this line must
        // run before the first send.
        SimpleChannel.clientPlayer = game.player;
        // The scope is set to ALL first, so the stance order that follows reaches every owned
        // servant, this one included.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.ALL.ordinal()));
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_STANCE, NecromancyCombatStance.PASSIVE.ordinal()));
        tick(5);
        assertEquals(NecromancyCombatStance.PASSIVE, NecromancyCommandState.fromEntity(servant).combatStance());

        // With m_20260_ set true around the use, using the knell on the ground at (4, 63, 4) must
        // give the servant a GUARD order; the flag is reset straight after so later uses are not
        // affected.
        game.player.m_20260_(true);
        BlockPos ground = new BlockPos(4, 63, 4);
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false));
        game.player.m_20260_(false);
        tick(5);
        assertEquals(NecromancyMovementOrder.GUARD, NecromancyCommandState.fromEntity(servant).movementOrder());

        // A FOLLOW order by packet must replace the GUARD given through the block use.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_MOVEMENT, NecromancyMovementOrder.FOLLOW.ordinal()));
        tick(5);
        assertEquals(NecromancyMovementOrder.FOLLOW, NecromancyCommandState.fromEntity(servant).movementOrder());
    }

    @Test
    void aSelectedServantThatDiesComesBackStillSelected() {
        LivingEntity servant = raise(1200, NecromancyPreservationTier.PRISTINE);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEATH_KNELL.get()));
        game.player.m_20260_(true);
        // The same m_20260_ flag around a use on the servant itself marks it as selected; the
        // SELECTED scope later must still reach it.
        game.player.interactOn(servant, InteractionHand.MAIN_HAND);
        game.player.m_20260_(false);
        // Taken after the selection and before the kill, so the servant that comes back shows up
        // as new.
        List<LivingEntity> before = servants();
        // 1000 damage from the level's damage sources is far above a servant's health, and
        // m_213877_ must then report the entity as removed.
        servant.m_6469_(level.m_269111_().m_269264_(), 1000.0F);
        assertTrue(servant.m_213877_());
        // 120 ticks for the servant to come back; only living entities missing from the earlier
        // list count.
        tick(120);
        List<LivingEntity> back = servants().stream().filter(s -> s.m_6084_() && !before.contains(s)).toList();
        assertEquals(1, back.size());
        NecromancyCombatStance stance = NecromancyCommandState.fromEntity(back.get(0)).combatStance();
        // The stance to order is whichever differs from the current one, so the later assertion
        // cannot pass when the order changes nothing.
        NecromancyCombatStance other = stance == NecromancyCombatStance.AGGRESSIVE ? NecromancyCombatStance.PASSIVE : NecromancyCombatStance.AGGRESSIVE;

        SimpleChannel.clientPlayer = game.player;
        // SELECTED scope plus the stance order must reach the returned servant, which proves the
        // selection carried over to the new entity.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.SELECTED.ordinal()));
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_STANCE, other.ordinal()));
        tick(5);
        assertEquals(other, NecromancyCommandState.fromEntity(back.get(0)).combatStance());
        // Clears the selection and restores ALL scope, so later tests do not start with a
        // selection-only scope.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.CLEAR_SELECTION, 0));
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.ALL.ordinal()));
    }

    @Test
    void aBetterPreservedBodyServesLonger() {
        // DEADLINE_TAG holds a long read from the servant's persistent data and compared with the
        // level's m_46467_ value; a servant from a better tier must get a later deadline.
        long fragmented = raise(200, NecromancyPreservationTier.FRAGMENTED).getPersistentData().m_128454_(NecromancyServantData.DEADLINE_TAG);
        long pristine = raise(400, NecromancyPreservationTier.PRISTINE).getPersistentData().m_128454_(NecromancyServantData.DEADLINE_TAG);
        // The fragmented deadline must lie ahead of the current value, so even the poorest body
        // serves for a while.
        assertTrue(fragmented > level.m_46467_(), "fragmented " + fragmented);
        assertTrue(pristine > fragmented, fragmented + " vs " + pristine);
    }

    @Test
    void aServantDestroyedWhileItsChunkIsUnloadedIsGoneWhenItLoads() {
        LivingEntity servant = raise(1400, NecromancyPreservationTier.WEATHERED);
        // The servant's full state is written to a tag before it is removed as unloaded with its
        // chunk; the tag stands for what is stored on disk.
        CompoundTag saved = servant.m_20240_(new CompoundTag());
        servant.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEATH_KNELL.get()));
        SimpleChannel.clientPlayer = game.player;
        // The DESTROY orders go out while the servant is out of the world, so they can only take
        // effect through state kept apart from the entity.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.ALL.ordinal()));
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.DESTROY, 0));
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.DESTROY, 0));

        // A new entity of the same type is built from the saved tag and added back, as a chunk
        // load would do; five ticks later it must no longer be alive.
        LivingEntity loaded = (LivingEntity) servant.m_6095_().m_20615_(level);
        loaded.m_20258_(saved);
        level.m_7967_(loaded);
        tick(5);
        assertFalse(loaded.m_6084_());
    }

    @Test
    void aMobMarkedToDropNothingIsNoServant() {
        LivingEntity zombie = EntityType.f_20501_.m_20615_(level);
        // markNoLoot must set NO_LOOT_TAG, yet that tag alone must not make the zombie count as a
        // servant combatant.
        NecromancyServantData.markNoLoot(zombie);
        assertTrue(zombie.getPersistentData().m_128471_(NecromancyServantData.NO_LOOT_TAG));
        assertFalse(NecromancyServantData.isServantCombatant(zombie));
    }

    @Test
    void breakingAFossilDepositWithAPickaxeYieldsRemains() {
        // Each deposit test uses its own x (600, 700, 1000), so drops and blocks from one test do
        // not show up in another.
        BlockPos deposit = new BlockPos(600, 64, 0);
        level.m_7731_(deposit, ModBlocks.DEEP_FOSSIL_DEPOSIT.get().m_49966_(), 3);
        game.player.m_6034_(600.5, 64, 2.5);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));

        // destroyBlock breaks the deposit as the player does, with the held tool, so the drop
        // depends on what is in the main hand.
        game.player.destroyBlock(deposit);

        assertTrue(level.m_8055_(deposit).m_60795_());
        // Only item entities at the deposit's own block position count, so drops from elsewhere in
        // the shared level are ignored.
        List<ItemStack> drops = level.allEntities().stream().filter(e -> e instanceof ItemEntity item && item.m_20183_().equals(deposit))
                .map(e -> ((ItemEntity) e).m_32055_()).toList();
        assertEquals(1, drops.size());
        assertEquals(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get(), drops.get(0).m_41720_());
    }

    @Test
    void aFossilDepositOutlastsTheExplosionThatTakesTheStoneAboveIt() {
        BlockPos deposit = new BlockPos(1000, 64, 0);
        level.m_7731_(deposit, ModBlocks.DEEP_FOSSIL_DEPOSIT.get().m_49966_(), 3);
        level.m_7731_(deposit.m_7494_(), Blocks.f_50069_.m_49966_(), 3);

        // A strength 2 explosion centred in the stone block above the deposit, at (1000.5, 65,
        // 0.5); the stone must go and the deposit must stay.
        level.m_254849_(null, 1000.5D, 65.0D, 0.5D, 2.0F, Level.ExplosionInteraction.BLOCK);

        assertTrue(level.m_8055_(deposit).m_60713_(ModBlocks.DEEP_FOSSIL_DEPOSIT.get()));
        assertTrue(level.m_46859_(deposit.m_7494_()));
    }

    @Test
    void withoutAPickaxeTheDepositYieldsNoRemains() {
        BlockPos deposit = new BlockPos(700, 64, 0);
        level.m_7731_(deposit, ModBlocks.DEEP_FOSSIL_DEPOSIT.get().m_49966_(), 3);
        // The empty stack in hand makes this the no-tool case of the pickaxe test above.
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

        game.player.destroyBlock(deposit);

        assertTrue(level.allEntities().stream().noneMatch(e -> e instanceof ItemEntity item && item.m_20183_().equals(deposit)));
    }

    @Test
    void ordersWithoutAKnellInHandOrToAnEmptySelectionChangeNothing() {
        LivingEntity servant = raise(800, NecromancyPreservationTier.WEATHERED);
        // As in the selection test, the stance to order is always the one different from the
        // current one.
        NecromancyCombatStance stance = NecromancyCommandState.fromEntity(servant).combatStance();
        NecromancyCombatStance other = stance == NecromancyCombatStance.AGGRESSIVE ? NecromancyCombatStance.PASSIVE : NecromancyCombatStance.AGGRESSIVE;
        SimpleChannel.clientPlayer = game.player;

        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // With no knell in the main hand, the stance order must change nothing, even though scope
        // and sender are valid.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_STANCE, other.ordinal()));
        tick(5);
        assertEquals(stance, NecromancyCommandState.fromEntity(servant).combatStance());

        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEATH_KNELL.get()));
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.SELECTED.ordinal()));
        // SELECTED scope after CLEAR_SELECTION leaves the order with no targets, so the stance
        // must stay as it was.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.CLEAR_SELECTION, 0));
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_STANCE, other.ordinal()));
        tick(5);
        assertEquals(stance, NecromancyCommandState.fromEntity(servant).combatStance());
        // ALL scope is restored for later tests, since the scope kept for this player lasts beyond
        // the test.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.ALL.ordinal()));
    }
}

