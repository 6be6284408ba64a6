/*
 * Every fifth tick of a mob on a server, if the spirit helper reports that salt blocks that mob,
 * each inactive salt line block in the 3 by 3 area at the mob's feet and one layer below is
 * switched to active. Each switched block then gets a tick scheduled 30 ticks later.
 */
package com.nortevia.event;

import com.nortevia.block.SaltLineBlock;
import com.nortevia.entity.SpiritInteractionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SaltActivationEvents {
    private static final int CHECK_INTERVAL_TICKS = 5;
    private static final int ACTIVE_RESET_TICKS = 30;

    private SaltActivationEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Uses the mob's own tick count, so different mobs run their checks on different ticks.
        if (mob.f_19797_ % CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        if (!SpiritInteractionHelper.isBlockedBySalt(mob)) {
            return;
        }

        BlockPos base = mob.m_20183_();
        for (int y = -1; y <= 0; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    BlockPos saltPos = base.m_7918_(x, y, z);
                    if (!level.m_46805_(saltPos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(saltPos);
                    // Already-active blocks are skipped, so their scheduled tick is not pushed
                    // back on every check while the mob stays beside them.
                    if (!(state.m_60734_() instanceof SaltLineBlock)
                            || state.m_61143_(SaltLineBlock.ACTIVE)) {
                        continue;
                    }

                    // Flag 3 updates neighbours and sends the change to clients.
                    level.m_7731_(saltPos, state.m_61124_(SaltLineBlock.ACTIVE, true), 3);
                    level.m_186460_(saltPos, state.m_60734_(), ACTIVE_RESET_TICKS);
                }
            }
        }
    }
}
