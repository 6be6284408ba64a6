/*
 * Adds night-time bat spawns around players in the level matching ServerLevel.f_46428_, while
 * custom mob spawning is enabled. At the end of a qualifying level tick, each player with fewer
 * than 24 living bats nearby gets one or more spawn bursts. Each burst calls trySpawnBat, which
 * samples up to eight random spots and spawns at most one bat.
 */
package com.nortevia.event;

import com.nortevia.config.IModeFeatures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode")
public final class BatMoonSpawnEvents {
    private BatMoonSpawnEvents() {
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!IModeFeatures.customMobSpawningEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (level.m_46472_() != ServerLevel.f_46428_) {
            return;
        }

        long timeOfDay = level.m_46468_() % 24000L;
        // Runs only when m_46468_ modulo 24000 is between 13000 and 23000 inclusive and m_46467_
        // is a multiple of 200.
        if (timeOfDay < 13000L || timeOfDay > 23000L || level.m_46467_() % 200L != 0L) {
            return;
        }

        // Extra spawn bursts around the full moon
        int moonPhase = (int) ((level.m_46468_() / 24000L) % 8L);
        // Phase 0 gives 4 bursts, phases 1 and 7 give 3, and all others give 1. For example, an
        // m_46468_ of 63000 is day 2, phase 2, so 1 burst.
        int spawnBursts = 1 + (moonPhase == 0 ? 3 : moonPhase == 1 || moonPhase == 7 ? 2 : 0);
        for (net.minecraft.server.level.ServerPlayer player : level.m_6907_()) {
            int nearbyBats = level.m_6443_(
                    Bat.class,
                    player.m_20191_().m_82400_(48.0D),
                    LivingEntity::m_6084_
            ).size();
            // The count covers living bats inside the player's m_20191_ box inflated by 48; at 24
            // or more this player gets no bursts.
            if (nearbyBats >= 24) {
                continue;
            }

            for (int i = 0; i < spawnBursts; i++) {
                trySpawnBat(level, player);
            }
        }
    }

    private static void trySpawnBat(ServerLevel level, net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.core.BlockPos center = player.m_20183_();
        for (int attempt = 0; attempt < 8; attempt++) {
            int x = center.m_123341_() + level.f_46441_.m_188503_(49) - 24;
            // Y is never lower than m_141937_ plus 8; the random x and z offsets are shifted down
            // by 24 and the y offset by 20.
            int y = Math.max(level.m_141937_() + 8, center.m_123342_() + level.f_46441_.m_188503_(31) - 20);
            int z = center.m_123343_() + level.f_46441_.m_188503_(49) - 24;
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);

            if (!level.m_46805_(pos) || !level.m_8055_(pos).m_60795_() || level.m_46803_(pos) > 7) {
                continue;
            }

            Bat bat = EntityType.f_20549_.m_20615_(level);
            // A null bat ends the whole burst with no further attempts, and the return below
            // likewise stops after the first spawned bat.
            if (bat == null) {
                return;
            }

            bat.m_7678_(x + 0.5D, y + 0.5D, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            bat.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
            level.m_7967_(bat);
            return;
        }
    }
}
