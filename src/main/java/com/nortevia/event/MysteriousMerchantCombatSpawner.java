/*
 * Occasionally spawns a merchant next to a player who is fighting in a high difficulty zone. Each
 * hurt event is narrowed to one player by involvedPlayer, then passes a chain of early returns:
 * the feature toggle, a zone of at least 4, a per-player cooldown kept in persistent data, a
 * zone-scaled random roll, and no merchant already nearby. findSpawn then searches for a standable
 * surface point around the player. Only a merchant the level actually accepts records the cooldown
 * timestamp and triggers the particles and sound.
 */
package com.nortevia.event;

import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.entity.MysteriousMerchantEntity;
import com.nortevia.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MysteriousMerchantCombatSpawner {
    private static final int MINIMUM_ZONE = 4;
    /**
     * 20 × 60 × 30 = 36000 ticks, which is thirty minutes at twenty ticks per second, measured in
     * level time rather than wall time.
     */
    private static final long COOLDOWN_TICKS = 20L * 60L * 30L;
    /**
     * Persistent tag holding the level time of the player's last successful merchant spawn; when
     * it is absent, no cooldown applies.
     */
    private static final String LAST_APPEARANCE_TAG = "iModeLastCombatMerchant";

    private MysteriousMerchantCombatSpawner() {}

    @SubscribeEvent
    public static void onCombat(LivingHurtEvent event) {
        if (!IModeFeatures.customMobSpawningEnabled()) return;

        ServerPlayer player = involvedPlayer(event);
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

        int zone = DifficultyZoneManager.getZone(level, player.m_20183_());
        if (zone < MINIMUM_ZONE) return;

        long now = level.m_46467_();
        // Example: last = 10000 and now = 40000 gives 30000 < 36000, so no spawn happens until
        // level time 46000.
        if (player.getPersistentData().m_128441_(LAST_APPEARANCE_TAG)) {
            long last = player.getPersistentData().m_128454_(LAST_APPEARANCE_TAG);
            if (now - last < COOLDOWN_TICKS) return;
        }

        double maximumChance = IModeFeatures.mysteriousMerchantSpawnRate();
        if (maximumChance <= 0) return;

        // Zone 4 gives 0.2, zone 6 gives 0.4, and zone 12 or higher is capped at 1.0; with a
        // configured rate of 0.5, a zone 6 hit therefore spawns with probability 0.2.
        double zoneFactor = Math.min(1.0, 0.2 + (zone - MINIMUM_ZONE) * 0.1);
        double chance = maximumChance * zoneFactor;
        if (level.f_46441_.m_188500_() >= chance) return;

        // Skips spawning if any merchant is within the player's bounding box grown by 64 blocks on
        // every side, so merchants do not pile up during a long fight.
        if (!level.m_45976_(MysteriousMerchantEntity.class,
                player.m_20191_().m_82400_(64.0)).isEmpty()) return;

        MysteriousMerchantEntity merchant = ModEntities.MYSTERIOUS_MERCHANT.get().m_20615_(level);
        if (merchant == null) return;

        // findSpawn moves the merchant as it tests positions, so the merchant already sits at the
        // chosen point; the next call only adds a random yaw.
        BlockPos spawn = findSpawn(level, player.m_20183_(), merchant);
        if (spawn == null) return;

        merchant.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0f, 0.0f);
        // Collision is tested again after the final placement, and the entity is then added. If
        // either step fails, no timestamp is written, so a later hit can try again without waiting
        // out the cooldown.
        if (!level.m_45786_(merchant) || !level.m_7967_(merchant)) return;

        player.getPersistentData().m_128356_(LAST_APPEARANCE_TAG, now);
        level.m_8767_(ParticleTypes.f_123760_,
                merchant.m_20185_(), merchant.m_20227_(0.5), merchant.m_20189_(),
                45, 0.6, 0.9, 0.6, 0.12);
        level.m_5594_(null, merchant.m_20183_(), SoundEvents.f_11852_,
                SoundSource.NEUTRAL, 0.9f, 0.85f);
    }

    /**
     * Prefers the victim: a player hurt by another living entity is returned, so in
     * player-versus-player combat the victim, not the attacker, is chosen. Otherwise a player
     * attacker hitting someone other than themselves is returned. Self-inflicted or environmental
     * damage yields null.
     */
    private static ServerPlayer involvedPlayer(LivingHurtEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (event.getEntity() instanceof ServerPlayer victim
                && attacker instanceof LivingEntity
                && attacker != victim) {
            return victim;
        }
        if (attacker instanceof ServerPlayer player && event.getEntity() != player) {
            return player;
        }
        return null;
    }

    /**
     * Makes up to 32 random attempts on a ring around center and returns null if none passes. The
     * merchant is used as a probe for collision testing, so its position changes as a side effect.
     */
    private static BlockPos findSpawn(ServerLevel level, BlockPos center, MysteriousMerchantEntity merchant) {
        for (int attempt = 0; attempt < 32; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // nextInt(17) yields 0 to 16, so the distance from the player ranges from 8 to 24
            // blocks.
            int radius = 8 + level.f_46441_.m_188503_(17);
            int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
            // The height comes from the heightmap that ignores leaves, so the candidate sits on
            // the top surface at that column and never in a cave below it.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            BlockPos floor = candidate.m_7495_();
            // The candidate must pass the level check on its position, and the block beneath must
            // report a solid upward face to stand on.
            if (!level.m_6857_().m_61937_(candidate)
                    || !level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) {
                continue;
            }
            merchant.m_7678_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5, 0.0f, 0.0f);
            if (level.m_45786_(merchant)) return candidate;
        }
        return null;
    }
}
