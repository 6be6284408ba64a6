/*
 * Drives mod items through the same player calls the game uses: using in the air, using on blocks,
 * interacting with creatures, attacking and anvil slots. It then checks results on the stacks, the
 * player's food and effects, the entities and their persistent data. Timed effects such as eating,
 * pearl flight, regrowth, workbench work and raising fields are waited out by ticking the server a
 * set number of times. The helpers place a stone floor and raise a necromancy servant. An
 * after-each reset clears hands, sneaking and the main inventory list.
 */
package com.nortevia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.OssuaryWorkbenchBlockEntity;
import com.nortevia.mana.ManaData;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.menu.OssuaryWorkbenchMenu;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** More items used by the player as the game does it: held, carried, used in the air, on blocks and on creatures. */
class ItemUsesMoreTest {
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Each test then starts with empty hands, standing, and an empty main inventory list, which
     * the later searches of that list by item type depend on.
     */
    @AfterEach
    void emptyHands() {
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        game.player.m_20260_(false);
        game.player.m_150109_().f_35974_.replaceAll(stack -> ItemStack.f_41583_);
    }

    /**
     * Advances the server one tick at a time in the calling thread, so delays such as 32 ticks for
     * eating finish before the next assertion.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.server.tick();
        }
    }

    /**
     * Places stone at height 63 and returns that position; callers take the position one up, at
     * the player's standing height of 64. Flag 3 updates neighbours and sends the change to
     * clients.
     */
    private BlockPos floor(int x, int z) {
        BlockPos pos = new BlockPos(x, 63, z);
        game.player.m_284548_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        return pos;
    }

    /** Drops a zombie construct and a mob soul into a raising field at x, -40; returns the servant raised. */
    private Zombie raiseServant(int x) {
        ServerLevel level = game.player.m_284548_();
        BlockPos focus = floor(x, -40).m_7494_();
        // The player stands 1.5 blocks from the focus on the z axis, close enough to be the
        // field's owner and to drop items into it.
        game.player.m_6021_(x + 0.5, 64, -38.5);
        NecromancyRitualManager.startField(level, focus, game.player);
        game.player.m_36176_(new ItemStack(ModItems.CONSTRUCT_ITEMS.get("zombie_construct_tier_3").get()), false);
        game.player.m_36176_(new ItemStack(ModItems.MOB_SOUL.get()), false);
        // Forty ticks let the dropped construct and soul land in the field and the raising run.
        ticks(40);
        // Only a zombie within 6 blocks of the focus that carries the servant flag counts;
        // orElseThrow fails the test when none rose.
        return level.m_45976_(Zombie.class, new AABB(focus).m_82400_(6)).stream()
                .filter(zombie -> zombie.getPersistentData().m_128471_("iModeNecromancyServant")).findFirst().orElseThrow();
    }

    @Test
    void theStabilizedPearlFliesToTheAimedBlockAndCarriesItsThrowerThere() {
        // Yaw 0 faces +z and pitch 0 is level, so from eye height above y 64 the aim meets this
        // block 11.5 blocks ahead.
        BlockPos wall = new BlockPos(100, 65, 112);
        game.player.m_284548_().m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        game.player.m_6021_(100.5, 64, 100.5);
        game.player.m_146922_(0.0F);
        game.player.m_146926_(0.0F);
        ItemStack pearls = new ItemStack(ModItems.STABILIZED_ENDER_PEARL.get(), 2);
        game.player.m_21008_(InteractionHand.MAIN_HAND, pearls);

        // One of the two pearls is spent, and ten ticks are enough for the flight and the
        // teleport.
        assertEquals(InteractionResult.CONSUME, game.player.useItem(InteractionHand.MAIN_HAND));
        assertEquals(1, pearls.m_41613_());
        ticks(10);

        // The thrower lands 0.15 short of the wall face at z 112, that is 111.85, with x
        // unchanged.
        assertEquals(112.0 - 0.15, game.player.m_20189_(), 1e-6);
        assertEquals(100.5, game.player.m_20185_(), 1e-6);

        // Aimed at the open sky: nothing is thrown and nothing spent.
        game.player.m_146926_(-90.0F);
        // The cooldown from the first throw is cleared, so the FAIL below comes from the empty aim
        // and not from the cooldown.
        game.player.m_36335_().m_41527_(ModItems.STABILIZED_ENDER_PEARL.get());
        assertEquals(InteractionResult.FAIL, game.player.useItem(InteractionHand.MAIN_HAND));
        assertEquals(1, pearls.m_41613_());
    }

    @Test
    void aBlankFamiliarCharmHasNothingToSummon() {
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLANK_FAMILIAR_CHARM.get()));
        assertTrue(game.act(() -> game.player.useItem(InteractionHand.MAIN_HAND), 0).contains("No familiar bound."));
    }

    @Test
    void theOccultHamFeedsAHungryPlayerPieceByPieceAndKeepsTheRest() {
        ItemStack ham = OccultHamItem.createFullStack(ModItems.OCCULT_HAM.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, ham);
        game.player.m_36324_().m_38705_(20);
        // At a full food level of 20 the ham refuses to be eaten.
        assertEquals(InteractionResult.FAIL, game.player.useItem(InteractionHand.MAIN_HAND));

        game.player.m_36324_().m_38705_(13);
        // Saturation starts at zero, so the 3.0 checked below is exactly what the ham added.
        game.player.m_36324_().m_38717_(0.0F);
        assertEquals(InteractionResult.CONSUME, game.player.useItem(InteractionHand.MAIN_HAND));
        ticks(32);

        // 7 missing, 3 a piece: 3 pieces eaten, 9 food restored (capped at 20), and a third of it
        // as saturation.
        assertEquals(20, game.player.m_36324_().m_38702_());
        assertEquals(3.0F, game.player.m_36324_().m_38722_(), 1.0E-4F);
        // A full ham holds 9 pieces, so 9 - 3 eaten leaves 6.
        assertEquals(6, OccultHamItem.pieces(ham));
        // The partly eaten ham stays the same stack object in the hand and is not replaced by a
        // leftover.
        assertSame(ham, game.player.m_21205_());

        // Carried, it regrows a piece each regrowth time.
        ticks(OccultHamItem.regenTicks(ham) + 1);
        assertEquals(7, OccultHamItem.pieces(ham));
    }

    @Test
    void theWitchCageTakesACreatureButRefusesAnotherPlayer() {
        ServerLevel level = game.player.m_284548_();
        ServerPlayer other = game.server.addPlayer("Caged", 0);
        ItemStack cage = new ItemStack(ModBlocks.WITCH_CAGE.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, cage);

        game.player.interactOn(other, InteractionHand.MAIN_HAND);
        // The other player is neither removed nor recorded: the cage stack still has no tag at
        // all.
        assertFalse(other.m_213877_());
        assertFalse(cage.m_41782_());

        Cow cow = new Cow(EntityType.f_20557_, level);
        level.m_7967_(cow);
        game.player.interactOn(cow, InteractionHand.MAIN_HAND);
        assertTrue(cow.m_213877_());
        // The captured creature is recorded in the stack under BlockEntityTag, then
        // CapturedEntity, with its type id.
        assertEquals("minecraft:cow", cage.m_41737_("BlockEntityTag").m_128469_("CapturedEntity").m_128461_("id"));
        // The extra player is taken off the server's player list and removed, so it does not
        // remain for later tests.
        game.server.m_6846_().m_11314_().remove(other);
        other.m_146870_();
    }

    @Test
    void nightshadeBerriesAreEatenAndPoisonTheEater() {
        ItemStack berries = new ItemStack(ModItems.NIGHTSHADE_BERRIES.get(), 2);
        game.player.m_21008_(InteractionHand.MAIN_HAND, berries);
        game.player.m_36324_().m_38705_(10);

        assertEquals(InteractionResult.CONSUME, game.player.useItem(InteractionHand.MAIN_HAND));
        ticks(32);

        // From a food level of 10, one berry restores 1; one of the two berries is used and the
        // poison has amplifier 1.
        assertEquals(11, game.player.m_36324_().m_38702_());
        assertEquals(1, berries.m_41613_());
        assertEquals(1, game.player.m_21124_(MobEffects.f_19614_).m_19564_());
    }

    @Test
    void theBindingNeedleTakesACreaturesBloodIdentityAndCursedBloodFromAWerewolf() {
        ServerLevel level = game.player.m_284548_();
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BINDING_NEEDLE.get()));
        // The needle is used while sneaking; the pig's blood must carry its UUID, an entity-blood
        // mark and its type id.
        game.player.m_20260_(true);
        LivingEntity pig = EntityType.f_20510_.m_20615_(level);
        pig.m_6034_(3, 64, 3);
        level.m_7967_(pig);
        assertEquals(InteractionResult.CONSUME, game.player.interactOn(pig, InteractionHand.MAIN_HAND));
        ItemStack blood = game.player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_41720_() == ModItems.PLAYER_BLOOD.get()).findFirst().orElseThrow();
        assertEquals(pig.m_20148_(), BloodIdentityData.getOwnerId(blood).orElseThrow());
        assertTrue(BloodIdentityData.isEntityBlood(blood));
        assertEquals("minecraft:pig", BloodIdentityData.getEntityTypeId(blood).orElseThrow());

        // The needle's cooldown is cleared so the second use on the wolf is not blocked.
        game.player.m_36335_().m_41527_(ModItems.BINDING_NEEDLE.get());
        LivingEntity wolf = EntityType.f_20499_.m_20615_(level);
        // This persistent flag is what makes the wolf give cursed werewolf blood instead of plain
        // entity blood.
        wolf.getPersistentData().m_128379_("iModeWildWerewolfWolf", true);
        level.m_7967_(wolf);
        game.player.interactOn(wolf, InteractionHand.MAIN_HAND);
        ItemStack cursed = game.player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_41720_() == ModItems.CURSED_BLOOD.get()).findFirst().orElseThrow();
        assertTrue(BloodIdentityData.isWerewolfBlood(cursed));
        assertEquals(wolf.m_20148_(), BloodIdentityData.getOwnerId(cursed).orElseThrow());
        pig.m_146870_();
        wolf.m_146870_();
    }

    @Test
    void bloodUsedBesideAWeirdCoinBindsItOnlyWhenMarked() {
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PLAYER_BLOOD.get()));
        game.player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.WEIRD_COIN.get(), 2));
        // Unmarked blood fails and leaves both coins untouched.
        assertEquals(InteractionResult.FAIL, game.player.useItem(InteractionHand.MAIN_HAND));
        assertEquals(2, game.player.m_21206_().m_41613_());

        // Binding to the player marks the held blood, after which the same use succeeds and spends
        // one coin.
        BloodIdentityData.bindToPlayer(game.player.m_21205_(), game.player);
        assertEquals(InteractionResult.CONSUME, game.player.useItem(InteractionHand.MAIN_HAND));
        assertEquals(1, game.player.m_21206_().m_41613_());
        // The blood is spent and the new coin takes the slot it emptied.
        ItemStack coin = game.player.m_21205_();
        assertSame(ModItems.BLOODBOUND_COIN.get(), coin.m_41720_());
        assertTrue(BloodboundCoinItem.isBound(coin));
        assertEquals(game.player.m_20148_(), BloodboundCoinItem.getBoundPlayerId(coin).orElseThrow());
    }

    @Test
    void theInfiniteHammerMendsAWornItemInAnAnvilAndComesBackOneStageLighter() {
        ItemStack sword = new ItemStack(ModItems.WITCH_SWORD.get());
        sword.m_41721_(500);
        ItemStack hammer = InfiniteHammerItem.createFullStack(ModItems.INFINITE_HAMMER.get());
        // The expected damage after mending subtracts the hammer's next repair percent of 980,
        // rounded up. At 50 percent that is 490, leaving a damage of 10.
        int mended = 500 - (int) Math.ceil(980 * InfiniteHammerItem.nextRepairPercent(hammer) / 100.0);
        // Three levels, so the single-level cost shows up as the drop to 2.
        game.player.f_36078_ = 3;
        game.player.m_5893_(new SimpleMenuProvider((id, inventory, player) -> new AnvilMenu(id, inventory), Component.m_237113_("Repair & Name")));
        AnvilMenu anvil = (AnvilMenu) game.player.f_36096_;

        // A hammer does not mend a hammer: no result at all.
        anvil.m_38853_(0).m_5852_(InfiniteHammerItem.createFullStack(ModItems.INFINITE_HAMMER.get()));
        anvil.m_38853_(1).m_5852_(hammer);
        assertTrue(anvil.m_38853_(2).m_7993_().m_41619_());

        anvil.m_38853_(0).m_5852_(sword);
        assertEquals(mended, anvil.m_38853_(2).m_7993_().m_41773_());
        // Shift-taking the result moves the mended sword into the inventory, where it is found
        // below.
        anvil.m_7648_(game.player, 2);
        ticks(1);

        assertEquals(2, game.player.f_36078_);
        assertTrue(anvil.m_38853_(0).m_7993_().m_41619_());
        // The hammer is not used up: it stays in the right slot with one stage fewer.
        ItemStack returned = anvil.m_38853_(1).m_7993_();
        assertSame(ModItems.INFINITE_HAMMER.get(), returned.m_41720_());
        assertEquals(InfiniteHammerItem.MAX_STAGES - 1, InfiniteHammerItem.stages(returned));
        assertTrue(game.player.m_150109_().f_35974_.stream()
                .anyMatch(stack -> stack.m_41720_() == ModItems.WITCH_SWORD.get() && stack.m_41773_() == mended));
        // Closing the anvil sends the hammer back into the inventory, where the next search finds
        // it.
        game.player.m_6915_();

        // Carried in the pack, it regains the stage once its regeneration time is up.
        ItemStack carried = game.player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_41720_() == ModItems.INFINITE_HAMMER.get()).findFirst().orElseThrow();
        // After its regeneration time in the pack, the hammer is back to its maximum number of
        // stages.
        ticks(InfiniteHammerItem.regenTicks(carried));
        assertEquals(InfiniteHammerItem.MAX_STAGES, InfiniteHammerItem.stages(carried));
    }

    @Test
    void theWitchSwordStrikesWithItsDiamondEdgeAndWearsByAHit() {
        ServerLevel level = game.player.m_284548_();
        ItemStack sword = new ItemStack(ModItems.WITCH_SWORD.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, sword);
        LivingEntity golem = EntityType.f_20460_.m_20615_(level);
        golem.m_6034_(-3, 64, -3);
        level.m_7967_(golem);
        float before = golem.m_21223_();

        assertTrue(game.player.attack(golem));

        // Hand 1 + sword 6 + diamond 3.
        assertEquals(before - 10.0F, golem.m_21223_(), 1e-4);
        // A single hit wears the sword by 1 point of damage.
        assertEquals(1, sword.m_41773_());
        golem.m_146870_();
    }

    @Test
    void aConstructDroppedIntoARaisingFieldRisesAsAServantOfItsCoresQuality() {
        Zombie servant = raiseServant(-40);
        // The servant records the preservation tier of core tier 3 and its owner's UUID in its
        // persistent data.
        assertEquals(OssuaryCoreTier.TIER_3.preservationTier().m_7912_(), servant.getPersistentData().m_128461_("iModeNecromancyPreservationTier"));
        assertEquals(game.player.m_20148_(), servant.getPersistentData().m_128342_("iModeNecromancyOwner"));
        servant.m_146870_();
    }

    @Test
    void theOssuaryWorkbenchSalvagesIdentifiedRemainsIntoABaseOssuaryCore() {
        BlockPos bench = floor(-50, -40).m_7494_();
        game.player.m_284548_().m_7731_(bench, ModBlocks.OSSUARY_WORKBENCH.get().m_49966_(), 3);
        // Using an empty hand on the bench's top face opens its menu, which is then read as the
        // player's open container.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(bench), Direction.UP, bench, false));
        OssuaryWorkbenchMenu menu = (OssuaryWorkbenchMenu) game.player.f_36096_;
        menu.m_38853_(OssuaryWorkbenchBlockEntity.SLOT_INPUT_1).m_5852_(new ItemStack(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get()));

        // Identifying and then salvaging run one after the other, so both durations plus one tick
        // must pass.
        ticks(OssuaryWorkbenchBlockEntity.IDENTIFY_TICKS + OssuaryWorkbenchBlockEntity.SALVAGE_TICKS + 1);

        ItemStack core = menu.m_38853_(OssuaryWorkbenchBlockEntity.SLOT_OUTPUT).m_7993_();
        assertSame(ModItems.OSSUARY_CORE_TIER_1.get(), core.m_41720_());
        // The remains have left the queue, and only the base core is left in the output.
        assertTrue(menu.m_38853_(OssuaryWorkbenchBlockEntity.SLOT_QUEUE_START).m_7993_().m_41619_());
        game.player.m_6915_();

        // Saved and loaded again, the bench keeps the core.
        OssuaryWorkbenchBlockEntity reloaded = new OssuaryWorkbenchBlockEntity(bench, game.player.m_284548_().m_8055_(bench));
        reloaded.m_142466_(game.player.m_284548_().m_7702_(bench).m_187482_());
        assertSame(ModItems.OSSUARY_CORE_TIER_1.get(), reloaded.m_8020_(OssuaryWorkbenchBlockEntity.SLOT_OUTPUT).m_41720_());
    }

    @Test
    void theDeathKnellRalliesRaisedServantsToTheBlockItRingsOn() {
        Zombie servant = raiseServant(-60);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEATH_KNELL.get()));
        // The bell is rung on a floor ten blocks from the servant's field, so the servant must be
        // sent there.
        BlockPos ground = floor(-70, -40);

        List<String> shown = game.act(() -> game.player.useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false)), 1);

        // The pattern accepts any servant count, since only the wording of the rally message is
        // being checked.
        assertTrue(shown.stream().anyMatch(line -> line.matches("Rallying \\d+ servant\\(s\\) to the marked spot\\.")), shown.toString());
        assertTrue(servant.getPersistentData().m_128471_("iModeNecromancyRallyPending"));
        // The rally target is the block above the rung block, where servants stand, stored as a
        // packed long.
        assertEquals(ground.m_7494_().m_121878_(), servant.getPersistentData().m_128454_("iModeNecromancyRallyPos"));
        servant.m_146870_();
    }
}
