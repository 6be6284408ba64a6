/*
 * Binds creatures as familiars through FamiliarData and summons or recalls them by using the bound
 * charm in the main hand, then checks the effect each kind has on its owner. bindAndSummon builds
 * a stone strip, turns a freshly spawned creature into a pending contract and then a bound charm,
 * removes the creature, and uses the charm, returning the one new familiar. familiars lists the
 * familiars currently in the level. Most tests end with one more use of the charm, which recalls
 * the familiar out of the level, as the crow test checks.
 */
package com.nortevia.familiar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.config.IModeServerConfig;
import com.nortevia.contract.ContractData;
import com.nortevia.menu.FamiliarStorageMenu;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A creature bound by contract comes out of its charm, follows its owner, levels up and goes back in. */
class FamiliarTest {
    private final IModeTestServer game = IModeTestServer.start();

    private List<LivingEntity> familiars(ServerLevel level) {
        // Builds a fresh list on each call, keeping only living entities that pass the alive check
        // and that FamiliarData marks as familiars.
        return level.allEntities().stream().filter(e -> e instanceof LivingEntity living && living.m_6084_() && FamiliarData.isFamiliar(living))
                .map(e -> (LivingEntity) e).toList();
    }

    /** Binds a fresh creature of the type as the ritual and the signed contract do, puts the charm in hand and uses it. */
    private LivingEntity bindAndSummon(EntityType<? extends LivingEntity> type) {
        ServerLevel level = game.player.m_284548_();
        // Lays a stone strip 81 by 17 blocks, x -40 to 40 and z -8 to 8, at y 63, for the player
        // and the familiar.
        for (int x = -40; x <= 40; x++) {
            for (int z = -8; z <= 8; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        game.player.m_6034_(0.5, 64, 0.5);
        LivingEntity creature = type.m_20615_(level);
        creature.m_6034_(3.5, 64, 0.5);
        level.m_7967_(creature);
        // The spawned creature only serves to draw up the contract. It is removed once the charm
        // exists, so the familiar found afterwards is the one the charm summoned.
        ItemStack contract = FamiliarData.makePendingContract(creature, new ItemStack(ModItems.BLANK_FAMILIAR_CHARM.get()));
        ItemStack charm = FamiliarData.createBoundCharmFromContract(contract, game.player).orElseThrow();
        creature.m_146870_();
        game.player.m_21008_(InteractionHand.MAIN_HAND, charm);

        // Familiars already out before the use are subtracted, so exactly one new one must appear,
        // and it must be of the requested type.
        List<LivingEntity> before = familiars(level);
        game.player.useItem(InteractionHand.MAIN_HAND);
        List<LivingEntity> out = familiars(level).stream().filter(f -> !before.contains(f)).toList();
        assertEquals(1, out.size());
        assertEquals(type, out.get(0).m_6095_());
        return out.get(0);
    }

    @Test
    void aBoundCrowIsSummonedFollowsLevelsUpAndIsRecalledWithItsProgress() {
        ServerLevel level = game.player.m_284548_();
        LivingEntity familiar = bindAndSummon(ModEntities.CROW.get());

        // Player and crow start 61 blocks apart, at x 30.5 and -30.5. Within 20 ticks the crow
        // must be closer than 48 blocks, compared as squared distances against 2304.
        game.player.m_6034_(30.5, 64, 0.5);
        familiar.m_6034_(-30.5, 64, 0.5);
        for (int i = 0; i < 20; i++) {
            game.server.tick();
        }
        assertTrue(familiar.m_20280_(game.player) < 48 * 48, "distance " + Math.sqrt(familiar.m_20280_(game.player)));

        int levelBefore = FamiliarProgress.level(familiar);
        // Ten victims spawned near the player each take 1000 damage credited to the player, and
        // these kills must raise the familiar's level.
        for (int i = 0; i < 10; i++) {
            LivingEntity victim = EntityType.f_20460_.m_20615_(level);
            victim.m_6034_(32.5, 64, 2.5);
            level.m_7967_(victim);
            victim.m_6469_(level.m_269111_().m_269075_(game.player), 1000.0F);
        }
        assertTrue(FamiliarProgress.level(familiar) > levelBefore, "level " + FamiliarProgress.level(familiar));

        // One use recalls the crow, and the charm in hand must then carry the familiar's level.
        // The next use summons a familiar with that same level, and the last use recalls it again.
        game.player.useItem(InteractionHand.MAIN_HAND);
        assertTrue(familiars(level).isEmpty());
        assertEquals(FamiliarProgress.level(familiar), FamiliarProgress.level(game.player.m_21205_()));
        game.player.useItem(InteractionHand.MAIN_HAND);
        assertEquals(FamiliarProgress.level(familiar), FamiliarProgress.level(familiars(level).get(0)));
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void anAngelFamiliarHealsItsHurtOwner() {
        bindAndSummon(ModEntities.ANGEL.get());
        // Starting from 8 health, the angel must bring the player to at least 12 within 160 ticks.
        game.player.m_21153_(8.0F);
        for (int i = 0; i < 160; i++) {
            game.server.tick();
        }
        assertTrue(game.player.m_21223_() >= 12.0F, "health " + game.player.m_21223_());
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void aFallenFamiliarLeavesADeadCharmThatSummonsNothing() {
        ServerLevel level = game.player.m_284548_();
        LivingEntity familiar = bindAndSummon(ModEntities.TINY_CUTE_OWL.get());

        // Deals 10000 damage each tick for up to 100 rounds, stopping once the familiar is dead.
        // The held charm must then be the dead charm, and using it must summon nothing.
        for (int i = 0; i < 100 && familiar.m_6084_(); i++) {
            familiar.m_6469_(level.m_269111_().m_269264_(), 10000.0F);
            game.server.tick();
        }

        assertEquals(ModItems.DEAD_FAMILIAR_CHARM.get(), game.player.m_21205_().m_41720_());
        assertTrue(familiars(level).isEmpty());
        game.player.useItem(InteractionHand.MAIN_HAND);
        assertTrue(familiars(level).isEmpty());
    }

    @Test
    void aSecondCharmStaysInWhileAnotherFamiliarIsOut() {
        ServerLevel level = game.player.m_284548_();
        bindAndSummon(ModEntities.CROW.get());
        // The crow's charm is copied into the inventory and the held stack is emptied, which frees
        // the hand for the second charm while the crow stays out.
        ItemStack first = game.player.m_21205_();
        game.player.m_150109_().m_36054_(first.m_41777_());
        first.m_41764_(0);

        // The owl only serves to draw up the second charm and is never added to the level. Using
        // that charm while the crow is out must leave the crow as the only familiar.
        LivingEntity creature = ModEntities.TINY_CUTE_OWL.get().m_20615_(level);
        ItemStack second = FamiliarData.createBoundCharmFromContract(
                FamiliarData.makePendingContract(creature, new ItemStack(ModItems.BLANK_FAMILIAR_CHARM.get())), game.player).orElseThrow();
        game.player.m_21008_(InteractionHand.MAIN_HAND, second);
        game.player.useItem(InteractionHand.MAIN_HAND);

        assertEquals(List.of(ModEntities.CROW.get()), familiars(level).stream().map(LivingEntity::m_6095_).toList());
        familiars(level).forEach(LivingEntity::m_146870_);
        game.player.m_150109_().m_6211_();
    }

    @Test
    void aDonkeyFamiliarKeepsItsStorageThroughRecallAndSummon() {
        ServerLevel level = game.player.m_284548_();
        LivingEntity donkey = bindAndSummon(EntityType.f_20560_);

        game.player.interactOn(donkey, InteractionHand.MAIN_HAND);
        assertTrue(game.player.f_36096_ instanceof FamiliarStorageMenu, String.valueOf(game.player.f_36096_));
        // Five diamonds go into the first slot of the donkey's storage menu. Recalling must keep
        // them with the charm, and after summoning again the same slot must show all five.
        game.player.f_36096_.m_38853_(0).m_5852_(new ItemStack(Items.f_42415_, 5));
        game.player.m_6915_();

        game.player.useItem(InteractionHand.MAIN_HAND);
        assertTrue(familiars(level).isEmpty());
        assertTrue(FamiliarStorageData.hasStoredItems(game.player.m_21205_()));
        game.player.useItem(InteractionHand.MAIN_HAND);
        LivingEntity again = familiars(level).get(0);
        game.player.interactOn(again, InteractionHand.MAIN_HAND);
        ItemStack kept = game.player.f_36096_.m_38853_(0).m_7993_();
        assertEquals(Items.f_42415_, kept.m_41720_());
        assertEquals(5, kept.m_41613_());
        game.player.m_6915_();
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void aSquidFamiliarLetsItsOwnerBreatheInWater() {
        ServerLevel level = game.player.m_284548_();
        bindAndSummon(EntityType.f_20480_);
        level.m_7731_(new BlockPos(20, 64, 0), Blocks.f_49990_.m_49966_(), 3);
        game.player.m_6034_(20.5, 64, 0.5);
        game.server.tick();
        assertTrue(game.player.m_21023_(MobEffects.f_19608_));
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void aCowFamiliarAddsFoodWhenItsOwnerFinishesEating() {
        bindAndSummon(EntityType.f_20557_);
        // With food at 10, eating the berries from the offhand, together with what the cow adds,
        // must bring food to exactly 13 within 40 ticks.
        game.player.m_36324_().m_38705_(10);
        game.player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.NIGHTSHADE_BERRIES.get()));
        game.player.useItem(InteractionHand.OFF_HAND);
        for (int i = 0; i < 40; i++) {
            game.server.tick();
        }
        assertEquals(13, game.player.m_36324_().m_38702_());
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void aFoxFamiliarBringsAnItemIntoItsOwnersInventory() {
        ServerLevel level = game.player.m_284548_();
        bindAndSummon(EntityType.f_20452_);
        // Three diamonds are dropped 8 blocks away. Within 200 ticks the fox must have brought all
        // three into the inventory and left none on the ground.
        level.m_7967_(new ItemEntity(level, 8.5, 64, 0.5, new ItemStack(Items.f_42415_, 3)));
        for (int i = 0; i < 200; i++) {
            game.server.tick();
        }
        assertEquals(3, game.player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Items.f_42415_)).mapToInt(ItemStack::m_41613_).sum());
        assertTrue(level.allEntities().stream().noneMatch(e -> e instanceof ItemEntity item && item.m_32055_().m_150930_(Items.f_42415_)), "left on the ground");
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void aHorseFamiliarsOpeningSprintCostsFood() {
        bindAndSummon(EntityType.f_20457_);
        game.player.m_36324_().m_38705_(10);
        // Sprinting for 80 ticks from a food level of 10 must leave food below 10.
        game.player.m_6858_(true);
        for (int i = 0; i < 80; i++) {
            game.server.tick();
        }
        game.player.m_6858_(false);
        assertTrue(game.player.m_36324_().m_38702_() < 10, "food " + game.player.m_36324_().m_38702_());
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void aWanderingTraderFamiliarsDiscountDoesNotPileUpOnTheSameTrader() {
        ServerLevel level = game.player.m_284548_();
        bindAndSummon(EntityType.f_20494_);
        WanderingTrader trader = EntityType.f_20494_.m_20615_(level);
        trader.m_6034_(-3.5, 64, 0.5);
        level.m_7967_(trader);
        MerchantOffer offer = new MerchantOffer(new ItemStack(Items.f_42616_, 12), new ItemStack(Items.f_42415_), 4, 1, 0.05F);
        trader.m_6616_().add(offer);

        // The first visit applies the discount and marks the trader's persistent data. Removing
        // that mark lets the second visit apply the discount again, and the offer's adjustment
        // must still come to -6, not -12.
        game.player.interactOn(trader, InteractionHand.MAIN_HAND);
        // As when the trader's 6000-tick cooldown has run out.
        trader.getPersistentData().m_128473_("iModeFamiliarTradeDiscount50");
        game.player.interactOn(trader, InteractionHand.MAIN_HAND);
        // Half of 12 off, on each visit alike.
        assertEquals(-6, offer.m_45375_());
        trader.m_146870_();
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void aGoatFamiliarSoftensItsOwnersFall() {
        bindAndSummon(EntityType.f_147035_);
        game.player.m_21153_(20.0F);
        // Starting from 20 health, the fall call with 13.0 and 1.0 must leave the player at
        // exactly 16.
        game.player.m_142535_(13.0F, 1.0F, game.player.m_284548_().m_269111_().m_268989_());
        assertEquals(16.0F, game.player.m_21223_());
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void withFamiliarsOffAnOrdinaryContractIsLeftToTheOtherHandlers() {
        BlockPos pos = new BlockPos(0, 70, 30);
        ItemStack contract = ContractData.makeUnsigned(new ItemStack(ModItems.CONTRACT.get()), "iron_skin", new CompoundTag());
        // FAMILIARS is switched off for the call and back on in finally. signPlacedContract must
        // then return PASS for an ordinary unsigned contract, so other handlers can deal with it.
        IModeServerConfig.FAMILIARS.set(false);
        try {
            assertEquals(InteractionResult.PASS, FamiliarContractSigning.signPlacedContract(game.player.m_284548_(), pos, game.player,
                    new ContractBlockEntity(pos, ModBlocks.CONTRACT_BLOCK.get().m_49966_()), contract,
                    new ItemStack(ModItems.PLAYER_BLOOD.get()), Direction.NORTH));
        } finally {
            IModeServerConfig.FAMILIARS.set(true);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPiglinBruteFamiliarStrengthensItsOwnerCarryingGold() {
        ServerLevel level = game.player.m_284548_();
        // The piglin brute type is looked up by its id, and the unchecked cast makes it fit
        // bindAndSummon.
        bindAndSummon((EntityType<? extends LivingEntity>) EntityType.m_20632_("minecraft:piglin_brute").orElseThrow());
        // An item goes into the inventory before the player hits a golem 1.5 blocks away, and the
        // golem must lose more than 1.1 health.
        game.player.m_150109_().m_36054_(new ItemStack(Items.f_42417_));
        LivingEntity golem = EntityType.f_20460_.m_20615_(level);
        golem.m_6034_(1.5, 64, 0.5);
        level.m_7967_(golem);
        game.player.attack(golem);
        assertTrue(golem.m_21233_() - golem.m_21223_() > 1.1F, "damage " + (golem.m_21233_() - golem.m_21223_()));
        golem.m_146870_();
        game.player.useItem(InteractionHand.MAIN_HAND);
    }
}
