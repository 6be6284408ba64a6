/*
 * Drives the mod's event handlers through the server's own game flow: damage log, salt-pile chunk
 * processing, cursed items and carried items, loot and experience rules, wolfsbane, evil animals,
 * cursed carpet, occult ham, full-moon bats, the mysterious merchant, knight escorts, potion
 * overdoses, censer smoke and werewolves. The two tests marked @Order(1) run before the unmarked
 * ones, since they count a damage log expected to hold one line and the salt-pile chunks handled
 * since start. Tests take the player's actions through destroyBlock, useItemOn, useItem and act,
 * then check the outcome. Tests remove what they spawn and reset health, position, time, config
 * and tags they changed, so later tests start from the same state.
 */
package com.nortevia.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import com.nortevia.entity.GoodFairyEntity;
import com.nortevia.item.CursedItemData;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;

import com.nortevia.IModeTestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import com.nortevia.mana.ManaData;
import com.nortevia.config.IModeServerConfig;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.entity.AngelEntity;
import com.nortevia.entity.MysteriousMerchantEntity;
import com.nortevia.entity.SacredHolyKnightEntity;
import com.nortevia.entity.WerewolfEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Gameplay event handlers firing from the stand-in's own game flow. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameplayEventsTest {
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * One block east of the player's spot at the origin, close enough to strike it.
     */
    private Zombie zombieNextToThePlayer() {
        ServerLevel level = game.player.m_284548_();
        Zombie zombie = new Zombie(EntityType.f_20501_, level);
        zombie.m_6034_(1.5, 64, 0.5);
        level.m_7967_(zombie);
        return zombie;
    }

    @Test
    @Order(1)
    void aHitFromAMobIsWrittenToTheDamageLog() {
        Zombie zombie = zombieNextToThePlayer();
        // One strike on the player, which the damage log records.
        zombie.m_7327_(game.player);

        List<String> log = game.run("/imode damagelog");
        // Exactly one line, as this is among the first tests run.
        assertEquals(1, log.size(), log.toString());
        // A line starts with the attacker's name, then ": -" and the damage.
        assertTrue(log.get(0).startsWith(zombie.m_5446_().getString() + ": -"), log.toString());
        zombie.m_146870_();
    }

    @Test
    @Order(1)
    void chunksLoadedAroundThePlayerAreQueuedAndProcessedForSaltPiles() {
        // 100 ticks allow 10 rounds of up to 4 chunks, room for 40, so all 25 loaded chunks leave
        // the pending list.
        for (int tick = 0; tick < 100; tick++) {
            game.server.tick();
        }
        // Saves the generation data into a fresh tag; 10 is the NBT type id for a compound, the
        // element type of both lists.
        CompoundTag saved = SaltPileGenerationData.get(game.player.m_284548_()).m_7176_(new CompoundTag());
        // 25 chunks around the player load; at most 4 are processed each 10 ticks.
        assertEquals(25, saved.m_128437_("processed", 10).size(), saved.toString());
        assertEquals(0, saved.m_128437_("pending", 10).size());
    }

    @Test
    void aHeldCursedItemGivesItsCurseAndACarriedScreamingMandrakeHurtsEachSecond() {
        // A fixed seed makes the same curse every run; the 2 shows up below as the effect's
        // amplifier.
        ItemStack sword = CursedItemData.applyRandomCurse(new ItemStack(Items.f_42383_), new Random(7), 2);
        game.player.m_21008_(InteractionHand.MAIN_HAND, sword);
        game.player.m_150109_().m_36054_(new ItemStack(ModItems.SCREAMING_MANDRAKE_ROOT.get()));
        game.player.m_21153_(20.0F);

        // 20 ticks is one second, so the carried mandrake hurts once: 20 health falls to 19.
        game.act(() -> { }, 20);

        assertTrue(game.player.m_21023_(CursedItemData.effect(sword)));
        assertEquals(2, game.player.m_21124_(CursedItemData.effect(sword)).m_19564_());
        assertEquals(19.0F, game.player.m_21223_(), 1.0E-4F);
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Takes every mandrake out of the main inventory and restores health for later tests.
        game.player.m_150109_().f_35974_.replaceAll(stack -> stack.m_150930_(ModItems.SCREAMING_MANDRAKE_ROOT.get()) ? ItemStack.f_41583_ : stack);
        game.player.m_21153_(20.0F);
    }

    @Test
    void aCreatureKilledByAnEvilMobDropsNothingWhileOneKilledByThePlayerDropsItsLoot() {
        ServerLevel level = game.player.m_284548_();
        Zombie zombie = zombieNextToThePlayer();
        GoodFairyEntity byZombie = new GoodFairyEntity(ModEntities.GOOD_FAIRY.get(), level);
        GoodFairyEntity byPlayer = new GoodFairyEntity(ModEntities.GOOD_FAIRY.get(), level);
        byZombie.m_6034_(30.5, 64, 30.5);
        // Placed on opposite sides of x 0, so a drop's x sign tells which kill it came from.
        byPlayer.m_6034_(-30.5, 64, -30.5);
        level.m_7967_(byZombie);
        level.m_7967_(byPlayer);

        byZombie.m_6469_(level.m_269111_().m_269333_(zombie), 1000.0F);
        byPlayer.m_6469_(level.m_269111_().m_269075_(game.player), 1000.0F);

        // An 80-block box around the fairy at 30.5 also reaches the one at -30.5, 61 blocks off on
        // each axis.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, byZombie.m_20191_().m_82400_(80.0));
        // No drop with x above 0, so the fairy the zombie killed left nothing.
        assertTrue(drops.stream().noneMatch(drop -> drop.m_20182_().f_82479_ > 0), drops.toString());
        assertTrue(drops.stream().anyMatch(drop -> drop.m_20182_().f_82479_ < 0 && drop.m_32055_().m_150930_(Items.f_42525_)));

        // A werewolf the player hurt earns the player its experience, unless a good fairy lands the killing blow.
        GoodFairyEntity fairy = new GoodFairyEntity(ModEntities.GOOD_FAIRY.get(), level);
        WerewolfEntity finishedByFairy = new WerewolfEntity(ModEntities.WEREWOLF.get(), level);
        WerewolfEntity diedOfItself = new WerewolfEntity(ModEntities.WEREWOLF.get(), level);
        finishedByFairy.m_6034_(30.5, 64, -60.5);
        diedOfItself.m_6034_(-30.5, 64, 60.5);
        level.m_7967_(fairy);
        for (WerewolfEntity werewolf : List.of(finishedByFairy, diedOfItself)) {
            level.m_7967_(werewolf);
            // The player hurts both werewolves first, so either death could earn the player's
            // experience.
            werewolf.m_6469_(level.m_269111_().m_269075_(game.player), 1.0F);
        }
        finishedByFairy.m_6469_(level.m_269111_().m_269333_(fairy), 1000.0F);
        diedOfItself.m_6469_(level.m_269111_().m_269264_(), 1000.0F);
        assertTrue(finishedByFairy.m_21224_() && diedOfItself.m_21224_());
        // Finished by the fairy: no orbs nearby; dying of generic damage: orbs worth more than 0.
        assertEquals(0, level.m_45976_(ExperienceOrb.class, finishedByFairy.m_20191_().m_82400_(2.0)).size());
        assertTrue(level.m_45976_(ExperienceOrb.class, diedOfItself.m_20191_().m_82400_(2.0)).stream().mapToInt(ExperienceOrb::m_20801_).sum() > 0);
        zombie.m_146870_();
        fairy.m_146870_();
        drops.forEach(ItemEntity::m_146870_);
    }

    @Test
    void anAnimalSteppingOverWolfsbaneIsPutBackWhileAZombieWalksOn() {
        ServerLevel level = game.player.m_284548_();
        // Both mobs start at x 108.5 moving 1 block a tick toward the wolfsbane at x 110.
        level.m_7731_(new BlockPos(110, 64, 110), ModBlocks.WOLFSBANE.get().m_49966_(), 3);
        Cow cow = new Cow(EntityType.f_20557_, level);
        Zombie zombie = new Zombie(EntityType.f_20501_, level);
        for (var mob : List.of(cow, zombie)) {
            mob.m_6034_(108.5, 64, 110.5);
            mob.m_20256_(new Vec3(1.0, 0.0, 0.0));
            // The check runs on every fifth tick of a mob's age: here the third tick, once it stepped in.
            mob.f_19797_ = 3;
            level.m_7967_(mob);
        }

        game.act(() -> { }, 10);

        // 109.5 is one block past the start, where the cow stood before the step onto the
        // wolfsbane.
        assertEquals(109.5, cow.m_20185_(), 1.0E-6, "put back where it stood before the step");
        // The zombie keeps going past the wolfsbane's block.
        assertTrue(zombie.m_20185_() > 110.5, String.valueOf(zombie.m_20185_()));
        cow.m_146870_();
        zombie.m_146870_();
    }

    @Test
    void anEvilAnimalHitsTheCowBesideIt() {
        ServerLevel level = game.player.m_284548_();
        Cow evil = new Cow(EntityType.f_20557_, level);
        Cow cow = new Cow(EntityType.f_20557_, level);
        evil.m_6034_(-40.5, 64, 40.5);
        cow.m_6034_(-38.5, 64, 40.5);
        evil.getPersistentData().m_128379_("iModeEvilAnimal", true);
        // Its age is 10 ticks out of step with the game time, as most animals' are.
        evil.f_19797_ = (int) (level.m_46467_() % 40L) + 10;
        level.m_7967_(evil);
        level.m_7967_(cow);

        game.act(() -> { }, 60);

        assertTrue(cow.m_21223_() < cow.m_21233_(), String.valueOf(cow.m_21223_()));
        evil.m_146870_();
        cow.m_146870_();
    }

    @Test
    void aCursedCarpetFeedsThePlayerOnItManaAndBreaksIntoOneCursedCarpet() {
        ServerLevel level = game.player.m_284548_();
        BlockPos ground = new BlockPos(140, 63, 140);
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CURSED_WHITE_CARPET.get()));
        // Places the carpet on top of the ground block.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false));
        BlockPos carpet = ground.m_7494_();
        assertTrue(level.m_8055_(carpet).m_60713_(Blocks.f_50336_), level.m_8055_(carpet).toString());

        game.player.m_6034_(140.5, 64, 140.5);
        // Standing on the carpet for 20 ticks raises mana from 50 to 52.
        ManaData.set(game.player, 50);
        game.act(() -> { }, 20);
        assertEquals(52, ManaData.get(game.player));
        game.player.m_6034_(0.5, 64, 0.5);

        // Breaking reports false yet the carpet is gone, and exactly one cursed carpet drops.
        assertTrue(!game.player.destroyBlock(carpet) && level.m_8055_(carpet).m_60795_());
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new net.minecraft.world.phys.AABB(carpet).m_82400_(1.0));
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).m_32055_().m_150930_(ModItems.CURSED_WHITE_CARPET.get()));
        drops.get(0).m_146870_();
    }

    @Test
    void anOccultHamIsTakenFromAPlayerWhoDiesAndCannotBeUsedOnACreature() {
        ServerLevel level = game.player.m_284548_();
        // A second player, added to the player list and to the level, holds the ham.
        ServerPlayer other = new ServerPlayer(game.server, level, "Other", 0);
        game.server.m_6846_().add(other);
        level.m_7967_(other);
        other.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.OCCULT_HAM.get()));
        Cow cow = new Cow(EntityType.f_20557_, level);
        level.m_7967_(cow);
        List<net.minecraftforge.eventbus.api.Event> reached = new java.util.ArrayList<>();
        // Listens at LOWEST priority and receives cancelled events too, so it records the
        // interaction after every other handler and shows whether one cancelled it.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.LOWEST, true,
                net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract.class, reached::add);

        // Using the ham on the cow must be cancelled.
        other.interactOn(cow, InteractionHand.MAIN_HAND);
        assertTrue(reached.get(0).isCanceled());

        other.m_150109_().m_36054_(new ItemStack(Items.f_42413_));
        // 1000 generic damage kills the second player with an extra item in its inventory.
        other.m_6469_(level.m_269111_().m_269264_(), 1000.0F);
        // The dead player's inventory falls where it died, all but the ham.
        List<ItemEntity> dropped = level.m_45976_(ItemEntity.class, other.m_20191_().m_82400_(1.0));
        // Only the extra item falls; the ham does not drop.
        assertEquals(List.of(Items.f_42413_), dropped.stream().map(item -> item.m_32055_().m_41720_()).toList());
        dropped.forEach(ItemEntity::m_146870_);
        // After respawning, the main hand is empty: the ham did not come back.
        game.server.m_6846_().respawn(other, false);
        assertTrue(other.m_21205_().m_41619_(), "the dead body's ham is gone");
        cow.m_146870_();
    }

    /**
     * Lays a square floor of side 2 * radius + 1 at height 63 around the centre.
     */
    private void floor(int centerX, int centerZ, int radius) {
        ServerLevel level = game.player.m_284548_();
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    @Test
    void batsSpawnAroundThePlayerOnAFullMoonNight() {
        ServerLevel level = game.player.m_284548_();
        // 13000 is night; the finally block restores daytime even if an assertion fails.
        level.m_8615_(13000L);
        try {
            for (int tick = 0; tick < 200; tick++) {
                game.server.tick();
            }
            List<Bat> bats = level.m_45976_(Bat.class, game.player.m_20191_().m_82400_(48.0));
            // A full moon (phase 0) gives four bursts a pass; one pass ran in these 200 ticks.
            assertTrue(!bats.isEmpty() && bats.size() <= 4, bats.toString());
            bats.forEach(Bat::m_146870_);
        } finally {
            level.m_8615_(1000L);
        }
    }

    @Test
    void aMysteriousMerchantAppearsNearAPlayerFightingInAHighZoneOnceInItsCooldown() {
        ServerLevel level = game.player.m_284548_();
        // 30 blocks into zone 12, on a floor reaching 26 blocks each way.
        int x = DifficultyZoneManager.zoneStartDistance(12) + 30;
        floor(x, 0, 26);
        game.player.m_6034_(x + 0.5, 64, 0.5);
        double rate = IModeServerConfig.MYSTERIOUS_MERCHANT_SPAWN_RATE.get();
        // A rate of 1.0 makes the merchant come on the first fight; the old rate is restored in
        // finally.
        IModeServerConfig.MYSTERIOUS_MERCHANT_SPAWN_RATE.set(1.0);
        try {
            Zombie zombie = new Zombie(EntityType.f_20501_, level);
            zombie.m_6034_(x + 1.5, 64, 0.5);
            level.m_7967_(zombie);
            zombie.m_7327_(game.player);
            List<MysteriousMerchantEntity> merchants = level.m_45976_(MysteriousMerchantEntity.class, game.player.m_20191_().m_82400_(64.0));
            assertEquals(1, merchants.size());
            // The merchant must appear at least 7 blocks from the player, at floor height 64.
            assertTrue(merchants.get(0).m_20270_(game.player) >= 7.0F && merchants.get(0).m_20186_() == 64.0);
            merchants.get(0).m_146870_();

            // A second fight within the cooldown brings no merchant.
            zombie.m_7327_(game.player);
            assertTrue(level.m_45976_(MysteriousMerchantEntity.class, game.player.m_20191_().m_82400_(64.0)).isEmpty(), "cooling down");
            zombie.m_146870_();
        } finally {
            IModeServerConfig.MYSTERIOUS_MERCHANT_SPAWN_RATE.set(rate);
            game.player.m_21153_(game.player.m_21233_());
            game.player.m_6034_(0.5, 64, 0.5);
        }
    }

    @Test
    void aNaturallySpawnedSacredKnightComesWithAnAngelAndOneFromAnEggDoesNot() {
        ServerLevel level = game.player.m_284548_();
        floor(-300, -300, 12);
        // A natural iMode spawn comes through one roll in three (ZoneDifficultyEvents); the game tries again.
        SacredHolyKnightEntity natural = null;
        // Up to 40 tries, since a try can be refused.
        for (int attempt = 0; natural == null && attempt < 40; attempt++) {
            natural = ModEntities.SACRED_HOLY_KNIGHT.get().m_262496_(level, new BlockPos(-300, 64, -300), MobSpawnType.NATURAL);
        }
        floor(-400, -400, 12);
        // A spawn-egg spawn on its own floor, 100 blocks off on both axes, so the two knights'
        // angels are counted apart.
        SacredHolyKnightEntity fromEgg = ModEntities.SACRED_HOLY_KNIGHT.get().m_262496_(level, new BlockPos(-400, 64, -400), MobSpawnType.SPAWN_EGG);

        // Every knight brings its healer on joining (IModeGameplayEvents); a natural one gets its encounter's angel too.
        assertEquals(1, level.m_45976_(AngelEntity.class, fromEgg.m_20191_().m_82400_(6.0)).size());
        assertEquals(2, level.m_45976_(AngelEntity.class, natural.m_20191_().m_82400_(6.0)).size());
    }

    @Test
    void aCarriedWitchRelicRaisesThePlayersStatsUntilItIsPutAway() {
        float maxHealth = game.player.m_21233_();
        game.player.m_150109_().m_36054_(new ItemStack(ModItems.WITCH_RELIC.get()));
        // One tick for the relic to take effect: maximum health rises by 5.
        game.server.tick();
        assertEquals(maxHealth + 5.0F, game.player.m_21233_(), 1.0E-4F);
        // Full health at the raised maximum, so the check below shows health pulled back to the
        // normal maximum.
        game.player.m_21153_(game.player.m_21233_());

        game.player.m_150109_().f_35974_.replaceAll(stack -> stack.m_150930_(ModItems.WITCH_RELIC.get()) ? ItemStack.f_41583_ : stack);
        game.server.tick();
        assertEquals(maxHealth, game.player.m_21233_(), 1.0E-4F);
        assertEquals(maxHealth, game.player.m_21223_(), 1.0E-4F, "health falls back within the maximum");
    }

    @Test
    void aGoodFairyTurnsOnAPlayerWhoBreaksGrassAndForgivesOneWhoPutsOutAFire() {
        ServerLevel level = game.player.m_284548_();
        GoodFairyEntity fairy = new GoodFairyEntity(ModEntities.GOOD_FAIRY.get(), level);
        fairy.m_6034_(5.5, 64, 5.5);
        level.m_7967_(fairy);
        BlockPos grass = new BlockPos(3, 63, 3);
        BlockPos fire = new BlockPos(4, 64, 4);
        level.m_7731_(grass, Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(fire, Blocks.f_50083_.m_49966_(), 3);

        // Breaking grass near the fairy makes the player its target; putting out the fire clears
        // it.
        game.player.destroyBlock(grass);
        assertEquals(game.player, fairy.m_5448_());
        game.player.destroyBlock(fire);
        assertEquals(null, fairy.m_5448_());

        // Once the blessing's three seconds have passed, planting a crop forgives as well.
        game.act(() -> { }, 60);
        level.m_7731_(grass, Blocks.f_50440_.m_49966_(), 3);
        game.player.destroyBlock(grass);
        assertEquals(game.player, fairy.m_5448_());
        BlockPos field = new BlockPos(6, 63, 3);
        level.m_7731_(field, Blocks.f_50093_.m_49966_(), 3);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIGHTSHADE_SEEDS.get()));
        // Planting seeds on the field block forgives the player again.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(field), Direction.UP, field, false));
        assertEquals(null, fairy.m_5448_());
        fairy.m_146870_();
    }

    @Test
    void aThornSkinPotionHurtsTheAttackerAndDrinkingItAgainTooSoonHurtsThePlayerForHisOwnBlows() {
        ServerPlayer player = game.player;
        Runnable drink = () -> {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POTION_BLOOD_NETTLE_THORN_SKIN.get()));
            player.useItem(InteractionHand.MAIN_HAND);
        };
        // The first dose: a zombie's strike on the player hurts the zombie back.
        game.act(drink, 40);
        Zombie zombie = zombieNextToThePlayer();
        zombie.m_7327_(player);
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "thorn skin reflects the hit");

        // A second dose too soon: the player's own blow on a cow hurts the player.
        game.act(drink, 40);
        player.m_21153_(player.m_21233_());
        Cow cow = new Cow(EntityType.f_20557_, player.m_284548_());
        cow.m_6034_(1.5, 64, 1.5);
        player.m_284548_().m_7967_(cow);
        player.attack(cow);
        assertTrue(player.m_21223_() < player.m_21233_(), "the overdose turns the player's blows on himself");

        // Clears both timing tags so the overdose does not carry into later tests.
        player.getPersistentData().m_128473_(PotionEffectEvents.BLOOD_NETTLE_SELF_HURT_UNTIL);
        player.getPersistentData().m_128473_("iModePotionThornSkinUntil");
        player.m_21153_(player.m_21233_());
        zombie.m_146870_();
        cow.m_146870_();
    }

    @Test
    void aYarrowPotionHealsAndASecondTooSoonLocksAllHealing() {
        ServerPlayer player = game.player;
        Runnable drink = () -> {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POTION_YARROW_INSTANT_HEALTH.get()));
            player.useItem(InteractionHand.MAIN_HAND);
        };
        player.m_21153_(10.0F);
        // From 10 health the first dose heals above 10.
        game.act(drink, 40);
        assertTrue(player.m_21223_() > 10.0F);

        player.m_21153_(10.0F);
        // A second dose too soon locks healing, so health stays at 10.
        game.act(drink, 40);
        assertEquals(10.0F, player.m_21223_(), 1.0E-4F, "the overdose blocks the potion's own heal");
        player.getPersistentData().m_128473_(PotionEffectEvents.YARROW_HEALING_LOCK_UNTIL);
        player.m_21153_(player.m_21233_());
    }

    @Test
    void aCenserBurningNightshadePoisonsWhatStandsInItsSmokeOnly() {
        ServerLevel level = game.player.m_284548_();
        BlockPos censerPos = new BlockPos(200, 64, 200);
        level.m_7731_(censerPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(censerPos, ModBlocks.WITCH_CENSER.get().m_49966_(), 3);
        game.player.m_6034_(202.5, 64, 200.5);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIGHTSHADE_HERB.get()));
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(censerPos), Direction.UP, censerPos, false));
        // The effect radius is read from the block entity once nightshade burns in it.
        int radius = ((com.nortevia.block.entity.IModeGeoBlockEntity) level.m_7702_(censerPos)).getCenserEffectRadius();
        Zombie near = new Zombie(EntityType.f_20501_, level);
        near.m_6034_(201.5, 64, 200.5);
        Zombie far = new Zombie(EntityType.f_20501_, level);
        // Three blocks beyond the radius, outside the smoke.
        far.m_6034_(200.5 + radius + 3, 64, 200.5);
        level.m_7967_(near);
        level.m_7967_(far);

        game.act(() -> { }, 20);

        assertTrue(near.m_21023_(net.minecraft.world.effect.MobEffects.f_19614_));
        // The player, two blocks from the censer, stands in the smoke too.
        assertTrue(game.player.m_21023_(net.minecraft.world.effect.MobEffects.f_19614_));
        assertTrue(!far.m_21023_(net.minecraft.world.effect.MobEffects.f_19614_));
        near.m_146870_();
        far.m_146870_();
        game.player.m_21195_(net.minecraft.world.effect.MobEffects.f_19614_);
        game.player.m_6034_(0.5, 64, 0.5);
    }

    @Test
    void markedVillagersAndWildWolvesTurnIntoWerewolvesAtNight() {
        ServerLevel level = game.player.m_284548_();
        net.minecraft.world.entity.npc.Villager villager = new net.minecraft.world.entity.npc.Villager(EntityType.f_20492_, level);
        villager.m_6034_(10.5, 64, 10.5);
        villager.getPersistentData().m_128379_(WerewolfVillageEvents.WEREWOLF_VILLAGER_TAG, true);
        net.minecraft.world.entity.animal.Wolf wolf = new net.minecraft.world.entity.animal.Wolf(EntityType.f_20499_, level);
        wolf.m_6034_(-10.5, 64, 10.5);
        wolf.getPersistentData().m_128379_(WerewolfVillageEvents.WILD_WEREWOLF_WOLF_TAG, true);
        level.m_7967_(villager);
        level.m_7967_(wolf);

        // 160 daytime ticks: neither has turned.
        game.act(() -> { }, 160);
        assertTrue(villager.m_6084_() && wolf.m_6084_(), "by day they keep their form");
        // By day an evil creature the hidden werewolf strikes does not turn on it.
        com.nortevia.entity.CorruptedHolyKnightEntity knight = ModEntities.CORRUPTED_HOLY_KNIGHT.get().m_20615_(level);
        knight.m_6034_(12.5, 64, 10.5);
        level.m_7967_(knight);
        game.server.tick();
        // The villager strikes the evil knight by day; the knight must not take the villager as
        // its target.
        game.act(() -> knight.m_6469_(level.m_269111_().m_269333_(villager), 1.0F), 1);
        assertNotEquals(villager, knight.m_5448_());
        knight.m_146870_();

        level.m_8615_(13000L);
        // Werewolves hunt at night; a creative player is left alone by them.
        game.player.setCreative(true);
        try {
            game.act(() -> { }, 160);
        } finally {
            level.m_8615_(1000L);
            game.player.setCreative(false);
        }
        // Both originals are gone, replaced by exactly two werewolves within 96 blocks.
        assertTrue(!villager.m_6084_() && !wolf.m_6084_());
        List<com.nortevia.entity.WerewolfEntity> werewolves = level.m_45976_(com.nortevia.entity.WerewolfEntity.class, game.player.m_20191_().m_82400_(96.0));
        assertEquals(2, werewolves.size());
        werewolves.forEach(werewolf -> werewolf.m_146870_());
        level.m_45976_(Bat.class, game.player.m_20191_().m_82400_(64.0)).forEach(Bat::m_146870_);
    }
}
