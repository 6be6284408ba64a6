/*
 * Spawns ritual ghosts near rite anchors or dense chalk glyphs close to players. On the end phase
 * of a server level tick, in one fixed dimension and only every 600 ticks of level time, each
 * player not filtered out is checked for a ritual site within 32 blocks horizontally and 8
 * vertically. A site that is found gets a 10% roll. If fewer than two tagged living ritual ghosts
 * are already near it, one spawn is attempted, trying up to 14 random positions.
 */
package com.nortevia.event;

import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.entity.WitchyGhostEntity;
import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WitchGhostRitualEvents {
    /**
     * Level time must be an exact multiple of 600, so checks happen on one tick in 600, however
     * many players are online.
     */
    private static final int CHECK_INTERVAL_TICKS = 600;
    private static final int SCAN_RADIUS = 32;
    private static final double SPAWN_CHANCE_PER_SITE = 0.10D;

    private WitchGhostRitualEvents() {
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!IModeFeatures.spiritsEnabled() || !IModeFeatures.customMobSpawningEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (level.m_46472_() != Level.f_46428_ || level.m_46467_() % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }

        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            BlockPos ritual = findNearbyRitualSite(level, player.m_20183_());
            // A roll above 0.10 skips the player, which gives each found site about a 10% chance
            // per check; a player with no site costs no roll.
            if (ritual == null || level.f_46441_.m_188500_() > SPAWN_CHANCE_PER_SITE) {
                continue;
            }

            // Counts living ghosts carrying the ritual tag within 28 blocks horizontally and 12
            // vertically of the site; two or more stop the spawn.
            AABB area = new AABB(ritual).m_82377_(28.0D, 12.0D, 28.0D);
            int existing = level.m_6443_(WitchyGhostEntity.class, area,
                    ghost -> ghost.m_6084_() && ghost.getPersistentData().m_128471_("iModeRitualGhost")).size();
            if (existing >= 2) {
                continue;
            }

            spawnRitualGhost(level, ritual);
        }
    }

    /**
     * Scans a 65 by 17 by 65 box of loaded positions. The last rite anchor met in scan order takes
     * precedence over chalk. Without an anchor, 12 or more chalk glyph blocks make the player's
     * own block position the site.
     */
    private static BlockPos findNearbyRitualSite(ServerLevel level, BlockPos center) {
        BlockPos bestFocus = null;
        int chalkCount = 0;
        for (BlockPos scan : BlockPos.m_121940_(center.m_7918_(-SCAN_RADIUS, -8, -SCAN_RADIUS),
                center.m_7918_(SCAN_RADIUS, 8, SCAN_RADIUS))) {
            if (!level.m_46805_(scan)) {
                continue;
            }
            if (level.m_8055_(scan).m_60713_(ModBlocks.RITE_ANCHOR.get())) {
                bestFocus = scan.m_7949_();
            }
            if (level.m_8055_(scan).m_60734_() instanceof ChalkGlyphBlock) {
                chalkCount++;
            }
        }
        if (bestFocus != null) {
            return bestFocus;
        }
        return chalkCount >= 12 ? center.m_7949_() : null;
    }

    private static void spawnRitualGhost(ServerLevel level, BlockPos ritual) {
        // Up to 14 tries at a random angle, with a radius of 5 to 13 blocks and a height 1 to 5
        // blocks above the site. A try needs both the chosen block and the one above it to be
        // empty; if every try fails, nothing spawns.
        for (int attempt = 0; attempt < 14; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double radius = 5.0D + level.f_46441_.m_188500_() * 8.0D;
            // Positions round down to whole blocks: angle 0 with radius 5 lands at site x + 5.5,
            // which becomes block x + 5.
            BlockPos pos = BlockPos.m_274561_(ritual.m_123341_() + 0.5D + Math.cos(angle) * radius,
                    ritual.m_123342_() + 1.0D + level.f_46441_.m_188503_(5),
                    ritual.m_123343_() + 0.5D + Math.sin(angle) * radius);
            if (!level.m_46859_(pos) || !level.m_46859_(pos.m_7494_())) {
                continue;
            }

            WitchyGhostEntity ghost = ModEntities.WITCHY_GHOST.get().m_20615_(level);
            // A null from entity creation ends the whole call instead of moving on to the next
            // try.
            if (ghost == null) return;
            
            ghost.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.2D, pos.m_123343_() + 0.5D,
                    level.f_46441_.m_188501_() * 360.0F, 0.0F);
            ghost.setRitualOrbitCenter(ritual);
            ghost.m_21530_();
            level.m_7967_(ghost);
            SpiritInteractionHelper.sendPossessionParticles(level,
                    SpiritPossessionParticlesS2CPacket.Kind.SOUL,
                    ghost.m_20185_(),
                    ghost.m_20227_(0.5D),
                    ghost.m_20189_(),
                    35,
                    0.4D,
                    0.6D,
                    0.4D,
                    0.03D);
            return;
        }
    }
}
