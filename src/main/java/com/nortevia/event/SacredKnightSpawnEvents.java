/*
 * Turns naturally spawned holy or celestial knights into encounters. The spawn-finalize handler
 * tags a knight whose spawn type is natural. When that knight later joins a server level, the join
 * handler uses up the tag once: it spawns one supporting angel or healer near the knight and, on a
 * 70 percent roll, surrounds it with a pack of hostile mobs that target it. Every roll comes from
 * one random source seeded per knight, and persistent-data flags stop both spawns from repeating
 * when the knight is saved and loaded again.
 */
package com.nortevia.event;

import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.difficulty.ProgressionDifficulty;
import com.nortevia.dome.ActiveDomeRegistry;
import com.nortevia.entity.CelestialKnightEntity;
import com.nortevia.entity.SacredHolyKnightEntity;
import com.nortevia.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SacredKnightSpawnEvents {
    /**
     * Set only by the spawn-finalize handler; without it the join handler ignores the knight, so
     * knights from other spawn types never get an encounter.
     */
    private static final String NATURAL_ENCOUNTER_TAG = "iModeNaturalKnightEncounter";
    /**
     * Written into the knight's saved data before any mob is spawned, so a knight that rejoins
     * with its chunk is not surrounded a second time.
     */
    private static final String ENCOUNTER_SPAWNED_TAG = "iModeKnightEncounterSpawned";
    private static final String ANGEL_SUPPORT_SPAWNED_TAG = "iModeKnightAngelSupportSpawned";

    private SacredKnightSpawnEvents() {
    }

    @SubscribeEvent
    public static void markNaturalKnight(MobSpawnEvent.FinalizeSpawn event) {
        if (!IModeFeatures.customMobSpawningEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof SacredHolyKnightEntity)
                && !(event.getEntity() instanceof CelestialKnightEntity)) {
            return;
        }

        Mob knight = event.getEntity();
        if (event.getSpawnType() == MobSpawnType.NATURAL) {
            knight.getPersistentData().m_128379_(NATURAL_ENCOUNTER_TAG, true);
        }
    }

    @SubscribeEvent
    public static void surroundNaturalKnight(EntityJoinLevelEvent event) {
        if (!IModeFeatures.customMobSpawningEnabled()) {
            return;
        }
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof SacredHolyKnightEntity
                        || event.getEntity() instanceof CelestialKnightEntity)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (!event.getEntity().getPersistentData().m_128471_(NATURAL_ENCOUNTER_TAG)
                || event.getEntity().getPersistentData().m_128471_(ENCOUNTER_SPAWNED_TAG)) {
            return;
        }

        Mob knight = (Mob) event.getEntity();
        // Set before spawning, so a failure further down still leaves the encounter used up.
        knight.getPersistentData().m_128379_(ENCOUNTER_SPAWNED_TAG, true);

        RandomSource random = encounterRandom(level, knight);
        // The support spawn draws from the same random source before the pack roll, so changing
        // how many values it draws shifts every roll after it.
        spawnAngelSupport(level, knight, random);

        // nextFloat falls below 0.70 seven times in ten, so about 70 percent of knights get a
        // pack; the rest get only their support.
        if (random.m_188501_() >= 0.70F) {
            return;
        }

        int zone = DifficultyZoneManager.getZone(level, knight.m_20183_());
        int count = ProgressionDifficulty.highZonePackSize(zone);
        for (int index = 0; index < count; index++) {
            Mob enemy = createStrongEnemy(level, random, zone);
            if (enemy == null) {
                continue;
            }

            // Spaces the pack evenly around the knight with up to 0.45 radians of jitter. With
            // count 4, index 1 sits near pi/2 plus jitter, at a radius of 6 to 12 blocks.
            double angle = (Math.PI * 2.0D) * index / Math.max(1, count) + random.m_188500_() * 0.45D;
            int radius = 6 + random.m_188503_(7);
            int x = knight.m_20183_().m_123341_() + (int) Math.round(Math.cos(angle) * radius);
            int z = knight.m_20183_().m_123343_() + (int) Math.round(Math.sin(angle) * radius);
            BlockPos column = new BlockPos(x, knight.m_20183_().m_123342_(), z);
            // Unloaded columns are skipped, not retried, so the pack can end up smaller than
            // count.
            if (!level.m_46805_(column)) {
                continue;
            }

            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos spawnPos = new BlockPos(x, y, z);
            if (ActiveDomeRegistry.isInsideAnyActiveDome(level, spawnPos)) {
                continue;
            }

            enemy.m_7678_(x + 0.5D, y, z + 0.5D, random.m_188501_() * 360.0F, 0.0F);
            // Skips the spot if the mob would collide with blocks or entities there.
            if (!level.m_45786_(enemy)) {
                continue;
            }

            // Each pack member targets the knight, not a player.
            enemy.m_6710_(knight);
            level.m_7967_(enemy);
        }
    }

    /**
     * Picks uniformly from four mob types, five from zone 10 and six from zone 15; at zone 12 each
     * type has a one-in-five chance. The entity type's create result is returned as is, and the
     * caller treats it as possibly null.
     */
    private static Mob createStrongEnemy(ServerLevel level, RandomSource random, int zone) {
        List<EntityType<? extends Mob>> choices = new ArrayList<>();
        choices.add(ModEntities.CORRUPTED_HOLY_KNIGHT.get());
        choices.add(ModEntities.EVIL_SPIRIT.get());
        choices.add(ModEntities.POSSESSED_SWORD.get());
        choices.add(ModEntities.ALCHEMIST_GNOME.get());
        if (zone >= 10) {
            choices.add(ModEntities.BARBARIAN.get());
        }
        if (zone >= 15) {
            choices.add(ModEntities.DARK_KNIGHT_SHIELD.get());
        }

        return choices.get(random.m_188503_(choices.size())).m_20615_(level);
    }

    /**
     * Spawns at most one support mob per knight: a healer for celestial knights, an angel
     * otherwise. Offsets run from -4 to 4 on each axis. It stops at the first spot that is loaded,
     * outside active domes and free of collisions.
     */
    private static void spawnAngelSupport(ServerLevel level, Mob knight, RandomSource random) {
        if (knight.getPersistentData().m_128471_(ANGEL_SUPPORT_SPAWNED_TAG)) {
            return;
        }
        // The flag is set before placement, so if every attempt fails the support is never tried
        // again for this knight.
        knight.getPersistentData().m_128379_(ANGEL_SUPPORT_SPAWNED_TAG, true);

        Mob angel = (knight instanceof CelestialKnightEntity ? ModEntities.CELESTIAL_HEALER.get() : ModEntities.ANGEL.get())
                .m_20615_(level);
        if (angel == null) {
            return;
        }

        int placementAttempts = knight instanceof CelestialKnightEntity ? 24 : 8;
        for (int attempt = 0; attempt < placementAttempts; attempt++) {
            int x = knight.m_20183_().m_123341_() + random.m_188503_(9) - 4;
            int z = knight.m_20183_().m_123343_() + random.m_188503_(9) - 4;
            BlockPos column = new BlockPos(x, knight.m_20183_().m_123342_(), z);
            if (!level.m_46805_(column)) {
                continue;
            }

            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos spawnPos = new BlockPos(x, y, z);
            if (ActiveDomeRegistry.isInsideAnyActiveDome(level, spawnPos)) {
                continue;
            }

            angel.m_7678_(x + 0.5D, y, z + 0.5D, random.m_188501_() * 360.0F, 0.0F);
            if (!level.m_45786_(angel)) {
                continue;
            }

            // Unlike pack members, the support mob is finalized as an event spawn with the local
            // difficulty before it is added.
            angel.m_6518_(level, level.m_6436_(spawnPos), MobSpawnType.EVENT, null, null);
            level.m_7967_(angel);
            return;
        }
    }

    // Seeded from the world seed, the knight's position and its UUID.
    private static RandomSource encounterRandom(ServerLevel level, Mob knight) {
        // The same knight at the same block position always replays the same rolls. The low UUID
        // half is rotated 19 bits so it does not XOR bit for bit against the high half.
        long seed = level.m_7328_()
                ^ knight.m_20183_().m_121878_()
                ^ knight.m_20148_().getMostSignificantBits()
                ^ Long.rotateLeft(knight.m_20148_().getLeastSignificantBits(), 19)
                ^ 0x5AC2EDL;
        return RandomSource.m_216335_(seed);
    }
}
