/*
 * Exercises the mod's crops and wolfsbane in one server that start() boots only once and then
 * shares with every test in the JVM. Crops are planted at fixed positions that differ between
 * tests. They are grown by calling their random tick directly, broken as the player, and their
 * drops are gathered from a box around the block. Each test sets the level's time itself, because
 * what a broken crop gives depends on the time.
 */
package com.nortevia.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The mod's crops on farmland: random ticks grow them, breaking them gives their harvest. Its herbs go into a flower pot. */
class HerbCropsTest {
    /**
     * Every test instance calls start(), but only the first call boots; the rest get the same
     * server, so blocks placed by earlier tests stay in the world.
     */
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Sets the farmland from the class note first and then the crop at pos, and returns pos so a
     * caller can plant and keep the position in one expression.
     */
    private static BlockPos plant(ServerLevel level, BlockPos pos, CropBlock crop) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50093_.m_49966_(), 3);
        level.m_7731_(pos, crop.m_49966_(), 3);
        return pos;
    }

    @Test
    void aMandrakeGrowsToRipeWithRandomTicksAtNight() {
        ServerLevel level = game.player.m_284548_();
        // The test name puts 18000 at night, and the mandrake's growth is checked there.
        level.m_8615_(18000L);
        BlockPos pos = plant(level, new BlockPos(40, 64, 40), ModBlocks.MANDRAKE_CROP.get());

        // Stops once the age reaches MAX_AGE. The cap of 5000 random ticks makes a crop that never
        // ripens fail the assertion below instead of looping forever.
        for (int i = 0; i < 5000 && level.m_8055_(pos).m_61143_(MandrakeCropBlock.AGE) < MandrakeCropBlock.MAX_AGE; i++) {
            // The state is read again on each pass, because a tick may have replaced it with the
            // next age.
            BlockState state = level.m_8055_(pos);
            // Calls the block's random tick directly, with the level's own random source, instead
            // of waiting for the world to pick this block.
            state.m_60734_().m_213898_(state, level, pos, level.m_213780_());
        }

        assertEquals(MandrakeCropBlock.MAX_AGE, level.m_8055_(pos).m_61143_(MandrakeCropBlock.AGE));
    }

    @Test
    void aNightCropBrokenByDayGivesOnlyItsSeed() {
        ServerLevel level = game.player.m_284548_();
        // 6000 is the daytime of the test name, outside the night crop's window.
        level.m_8615_(6000L);
        BlockPos pos = plant(level, new BlockPos(50, 64, 50), ModBlocks.NIGHTSHADE_CROP.get());

        // Breaks the block as the player with drops on; the break must report success.
        assertTrue(level.m_46953_(pos, true, game.player));

        // The search box is the block's box grown by one on each side. Only one stack may be found
        // there: one seed and no herb.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.0));
        assertEquals(1, drops.size());
        assertEquals(ModItems.NIGHTSHADE_SEEDS.get(), drops.get(0).m_32055_().m_41720_());
        assertEquals(1, drops.get(0).m_32055_().m_41613_());
    }

    @Test
    void eachHerbCropGrowsToRipeWithRandomTicks() {
        ServerLevel level = game.player.m_284548_();
        level.m_8615_(18000L);
        // Eight herb crops, planted two blocks apart on x from 70 at z 40, so none shares a
        // position.
        List<CropBlock> crops = List.of(ModBlocks.MUGWORT_CROP.get(), ModBlocks.SILVER_SAGE_CROP.get(), ModBlocks.GRAVE_MOSS_CROP.get(),
                ModBlocks.BLOOD_NETTLE_CROP.get(), ModBlocks.MOONFLOWER_CROP.get(), ModBlocks.VERVAIN_CROP.get(),
                ModBlocks.YARROW_CROP.get(), ModBlocks.WOLFSBANE_CROP.get());
        for (int c = 0; c < crops.size(); c++) {
            CropBlock crop = crops.get(c);
            BlockPos pos = plant(level, new BlockPos(70 + 2 * c, 64, 40), crop);
            // The same capped loop as above, ending as soon as the crop's own check on the current
            // state passes.
            for (int i = 0; i < 5000 && !crop.m_52307_(level.m_8055_(pos)); i++) {
                BlockState state = level.m_8055_(pos);
                crop.m_213898_(state, level, pos, level.m_213780_());
            }
            // The crop's name is the failure message, so a failing assertion tells which of the
            // eight crops did not ripen.
            assertEquals(crop.m_7419_(), crop.m_52305_(level.m_8055_(pos)), crop.toString());
        }
    }

    @Test
    void aRipeCropBrokenByThePlayerInItsWindowGivesItsHarvestAndASeed() {
        ServerLevel level = game.player.m_284548_();
        // Each crop with its harvest window's time of day and the items it must give.
        Map<CropBlock, Object[]> harvests = Map.of(
                ModBlocks.MUGWORT_CROP.get(), new Object[] {18000L, ModItems.MUGWORT_HERB.get(), ModItems.MUGWORT_SEEDS.get()},
                ModBlocks.SILVER_SAGE_CROP.get(), new Object[] {6000L, ModItems.SILVER_SAGE_HERB.get(), ModItems.SILVER_SAGE_SEEDS.get()},
                ModBlocks.GRAVE_MOSS_CROP.get(), new Object[] {18000L, ModItems.GRAVE_MOSS_SPORES.get(), ModItems.GRAVE_MOSS_SPORES.get()},
                ModBlocks.BLOOD_NETTLE_CROP.get(), new Object[] {18000L, ModItems.BLOOD_NETTLE_HERB.get(), ModItems.BLOOD_NETTLE_SEEDS.get()},
                ModBlocks.MOONFLOWER_CROP.get(), new Object[] {18000L, ModItems.MOONFLOWER_HERB.get(), ModItems.MOONFLOWER_SEEDS.get()},
                ModBlocks.VERVAIN_CROP.get(), new Object[] {6000L, ModItems.VERVAIN_HERB.get(), ModItems.VERVAIN_SEEDS.get()},
                ModBlocks.YARROW_CROP.get(), new Object[] {6000L, ModItems.YARROW_HERB.get(), ModItems.YARROW_SEEDS.get()},
                ModBlocks.WOLFSBANE_CROP.get(), new Object[] {18000L, ModItems.WOLFSBANE_HERB.get(), ModItems.WOLFSBANE_SEEDS.get()});
        // This row runs at z 60, with x from 70 in steps of three, away from the growth test's row
        // at z 40.
        int x = 70;
        // Map.of gives no fixed order, but each pass sets its own time and position, so the order
        // of crops does not matter.
        for (Map.Entry<CropBlock, Object[]> harvest : harvests.entrySet()) {
            CropBlock crop = harvest.getKey();
            // The time is set before each break because the drops depend on the window: 18000 for
            // the night crops, 6000 for the day ones.
            level.m_8615_((Long) harvest.getValue()[0]);
            BlockPos pos = plant(level, new BlockPos(x, 64, 60), crop);
            x += 3;
            // Puts the crop into the state the test treats as ripe, without ticking, before the
            // player breaks it.
            level.m_7731_(pos, crop.m_52289_(crop.m_7419_()), 3);

            game.player.destroyBlock(pos);

            // Each found drop goes through peek before its item is read; the list keeps the order
            // in which the level returns the entities.
            List<Item> drops = level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.0)).stream()
                    .peek(ItemEntity::m_146870_).map(drop -> drop.m_32055_().m_41720_()).toList();
            // The expected list is the harvest first and the seed second. For grave moss that is
            // the spores twice.
            assertEquals(List.of(harvest.getValue()[1], harvest.getValue()[2]), drops, crop.toString());
        }
    }

    @Test
    void aHerbUsedOnAnEmptyPotIsPottedAndThePotBrokenGivesBackThePotAndTheHerb() {
        ServerLevel level = game.player.m_284548_();
        BlockPos pos = new BlockPos(100, 64, 50);
        level.m_7731_(pos, Blocks.f_50276_.m_49966_(), 3);
        // The player holds the flower block's item, two in a stack, so one must be left after
        // potting.
        Item wolfsbane = ModBlocks.WOLFSBANE.get().m_5456_();
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(wolfsbane, 2));

        // Uses the held item on the pot's top face, with the hit point at the block's centre.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        assertEquals(ModBlocks.POTTED_WOLFSBANE.get(), level.m_8055_(pos).m_60734_());
        // Potting takes exactly one herb, so the stack of two drops to one.
        assertEquals(1, game.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());

        game.player.destroyBlock(pos);
        List<Item> drops = level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.0)).stream()
                .map(drop -> drop.m_32055_().m_41720_()).toList();
        // Breaking the potted herb must give the pot's item first and the herb second, exactly
        // these two.
        assertEquals(List.of(Items.f_42618_, wolfsbane), drops);
    }

    @Test
    void wolfsbaneCropAndFlowerTurnBackAnAnimalWalkingIntoThem() {
        ServerLevel level = game.player.m_284548_();
        BlockPos crop = plant(level, new BlockPos(90, 64, 44), ModBlocks.WOLFSBANE_CROP.get());
        BlockPos flower = new BlockPos(90, 64, 48);
        level.m_7731_(flower, ModBlocks.WOLFSBANE.get().m_49966_(), 3);

        // The same check runs for the crop at z 44 and for the plain flower at z 48.
        for (BlockPos wolfsbane : List.of(crop, flower)) {
            Pig pig = EntityType.f_20510_.m_20615_(level);
            // The pig starts at x 89.5 on the wolfsbane's z and is given a motion of one along x,
            // toward the wolfsbane at x 90.
            pig.m_6034_(89.5, 64.0, wolfsbane.m_123343_() + 0.5);
            pig.m_20256_(new Vec3(1.0, 0.0, 0.0));
            level.m_7967_(pig);
            game.server.tick();
            // After one server tick, x must still be 89.5 within 1e-6: the pig did not move into
            // the wolfsbane.
            assertEquals(89.5, pig.m_20185_(), 1.0E-6, wolfsbane.toString());
            pig.m_146870_();
        }
    }
}
