/*
 * Pushes entities that wolfsbane repels away from wolfsbane blocks, and only on the server while
 * herbology is enabled. On every fifth tick of its age, a qualifying entity has the columns under
 * its bounding box scanned, from ten blocks below its feet up to its top. The first wolfsbane
 * block whose column the entity overlaps is passed to WitchHerbCropBlock for the push, and the
 * scan ends there.
 */
package com.nortevia.event;

import com.nortevia.block.WitchHerbCropBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WolfsbaneRepellentEvents
{
    /**
     * An entity is checked at ages 0, 5, 10 and so on. Because entities have different ages, their
     * checks are spread across ticks.
     */
    private static final int CHECK_INTERVAL_TICKS = 5;

    private WolfsbaneRepellentEvents()
    {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event)
    {
        if (!IModeFeatures.herbologyEnabled())
        {
            return;
        }

        Entity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level))
        {
            return;
        }
        if (entity.f_19797_ % CHECK_INTERVAL_TICKS != 0 || !WitchHerbCropBlock.isRepelledByWolfsbane(entity))
        {
            return;
        }

        // Scan the blocks under and around the entity, reaching 10 blocks below its feet
        AABB box = entity.m_20191_().m_82377_(0.001D, 0.0D, 0.001D);
        int minX = (int) Math.floor(box.f_82288_);
        int maxX = (int) Math.floor(box.f_82291_);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxZ = (int) Math.floor(box.f_82293_);
        // Both ends are clamped to the level's height limits. Feet at y=64 give minY 54 unless the
        // level's floor is higher.
        int minY = Math.max(level.m_141937_(), (int) Math.floor(box.f_82289_) - 10);
        int maxY = Math.min(level.m_151558_() - 1, (int) Math.floor(box.f_82292_));

        for (int x = minX; x <= maxX; x++)
        {
            for (int z = minZ; z <= maxZ; z++)
            {
                for (int y = minY; y <= maxY; y++)
                {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Positions that fail this level check are skipped before their block state is
                    // read.
                    if (!level.m_46805_(pos))
                    {
                        continue;
                    }

                    BlockState state = level.m_8055_(pos);
                    if (isWolfsbane(state) && WitchHerbCropBlock.intersectsWolfsbaneColumn(entity, pos))
                    {
                        WitchHerbCropBlock.repelFromWolfsbane(entity, pos);
                        // Returning after the first hit gives at most one push per check, even
                        // when several wolfsbane blocks are in range.
                        return;
                    }
                }
            }
        }
    }

    private static boolean isWolfsbane(BlockState state)
    {
        // Both the crop block and the plain wolfsbane block count.
        return state.m_60713_(ModBlocks.WOLFSBANE_CROP.get()) || state.m_60713_(ModBlocks.WOLFSBANE.get());
    }
}
