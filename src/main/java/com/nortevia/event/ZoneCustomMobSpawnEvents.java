/*
 * Adds and filters imode mob spawns around players in the f_46428_ dimension, scaled by the zone
 * that DifficultyZoneManager reports. One handler cancels natural and chunk-generation spawns of
 * imode entities based on the feature toggle, the day rule and PEACEFUL difficulty. The other runs
 * once every 160 ticks for each player and rolls golden trees, wisps, witchy ghosts, wild
 * werewolves, a neutral roster in zones 0–3, and hostile packs in zone 4 and above. Each spawn
 * path creates the mob, applies the reduced roll and the difficulty gates, and searches loaded
 * surface spots on a ring around the player. It then positions the mob, marks it as a managed pack
 * member, finalizes it and adds it to the level. All randomness comes from the level's random
 * source, and the class holds no mutable state.
 */
package com.nortevia.event;

import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.difficulty.ProgressionDifficulty;
import com.nortevia.difficulty.ZoneDifficultyEvents;
import com.nortevia.entity.FairyNatureHelper;
import com.nortevia.entity.GoldenTreeEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.WerewolfEntity;
import com.nortevia.registry.ModEntities;
import com.nortevia.worldgen.DungeonAreaTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZoneCustomMobSpawnEvents {

    /**
     * Checks run only when level.m_46467_() is an exact multiple of this value, for example 160,
     * 320 or 480, rather than on every tick.
     */
    private static final int CHECK_INTERVAL_TICKS = 160;
    /**
     * At 24 or more live EVIL imode mobs within 56 blocks of a player, no pack is rolled for that
     * player on that check.
     */
    private static final int NEARBY_IMODE_MONSTER_CAP = 24;
    /**
     * Chance per player and per check in zone 7 and above, so roughly one attempt in about 5,556
     * checks.
     */
    private static final double GOLDEN_TREE_NATURAL_CHANCE = 0.00018D;
    /**
     * Inflates the player's bounding box by this amount on every axis, so the existing-tree test
     * covers a box about 1,024 blocks across, not a sphere.
     */
    private static final double GOLDEN_TREE_NEARBY_BLOCK_RADIUS = 512.0D;
    /**
     * Used outside the full-moon case; the full-moon value replaces it and raises the rate 3.2
     * times.
     */
    private static final double WILD_WEREWOLF_WORLD_CHANCE = 0.025D;
    private static final double WILD_WEREWOLF_FULL_MOON_CHANCE = 0.080D;
    /**
     * Wisps use a literal 0.120 in onLevelTick instead of a constant.
     */
    private static final double WITCHY_GHOST_NATURAL_CHANCE = 0.060D;
    // Cap on nearby friendly/neutral iMode mobs around a player.
    private static final int NEARBY_NEUTRAL_CAP = 18;
    /**
     * spawnCustomPack divides this by the pack's own roll chance to get a keep chance for each
     * non-boss member.
     */
    private static final double CUSTOM_PACK_ATTEMPT_CHANCE = 0.18D;

    /**
     * Handlers and helpers are all static, so the class is never instantiated.
     */
    private ZoneCustomMobSpawnEvents() {
    }

    /**
     * Cancelling the event rejects the spawn. The checks run in this order: spawn type and
     * namespace, feature toggle, dimension, the day rule for EVIL mobs, then PEACEFUL difficulty.
     */
    @SubscribeEvent
    public static void blockDisallowedIModeNaturalSpawns(MobSpawnEvent.FinalizeSpawn event) {
        Mob mob = event.getEntity();
        MobSpawnType spawnType = event.getSpawnType();

        // Only natural and chunk-generation spawns are filtered.
        if (!isNaturalWorldSpawn(spawnType) || !isIModeEntity(mob)) {
            return;
        }

        // If the broad feature-group gate is off, reject all natural world spawns for iMode entities.
        if (!IModeFeatures.customMobSpawningEnabled()) {
            event.setSpawnCancelled(true);
            return;
        }

        // Outside f_46428_ the remaining rules do not apply, so those spawns go ahead unchanged.
        if (!(mob.m_9236_() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }

        // EVIL mobs spawning while m_46461_() holds pass only with the high-zone day toggle on and
        // a zone of 50 or more.
        if (!isHighZoneHostileDaySpawnAllowed(level, mob, mob.m_20183_())) {
            event.setSpawnCancelled(true);
            return;
        }

        // This is the same rule as canTimedNaturalSpawn: on any difficulty other than PEACEFUL
        // everything passes. Reaching the cancel below means a non-EVIL mob on PEACEFUL.
        if (level.m_46791_() != Difficulty.PEACEFUL || MobAlignment.getPermanentAlignment(mob) == MobAlignment.Alignment.EVIL) {
            return;
        }

        event.setSpawnCancelled(true);
    }

    /**
     * For each eligible player it reads the zone at the player's position and makes independent
     * rolls, each with a fresh draw from level.f_46441_. One player can therefore get several
     * spawns in a single check.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!IModeFeatures.customMobSpawningEnabled()) return;
        // The END-phase and ServerLevel tests limit this to one run per level tick on the server;
        // client levels are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_ || level.m_46467_() % CHECK_INTERVAL_TICKS != 0L) return;

        for (ServerPlayer player : level.m_6907_()) {
            // Players for which m_5833_() is true, and players inside a tracked dungeon area, get
            // no spawns at all in this check.
            if (player.m_5833_() || DungeonAreaTracker.isInsideDungeon(level, player.m_20183_())) continue;

            int zone = DifficultyZoneManager.getZone(level, player.m_20183_());

            // trySpawnRareGoldenTree still checks for zone 7+ at the chosen spot, and gives up if
            // a live tree is already nearby.
            if (zone >= 7 && level.f_46441_.m_188500_() < GOLDEN_TREE_NATURAL_CHANCE) {
                trySpawnRareGoldenTree(level, player);
            }

            // Wisps and witchy ghosts are additionally gated by the spirits toggle.
            if (IModeFeatures.spiritsEnabled() && zone >= 1 && level.f_46441_.m_188500_() < 0.120D) {
                spawnSingleWisp(level, player);
            }

            if (IModeFeatures.spiritsEnabled() && zone >= 2 && level.f_46441_.m_188500_() < WITCHY_GHOST_NATURAL_CHANCE) {
                spawnSingleWitchyGhost(level, player);
            }

            // High zones occasionally create wild werewolves in the world, not only as part of packs.
            // Full moon makes these much more likely.
            if (zone >= 7) {
                // The same fullMoon test appears in chooseType for pack werewolves.
                boolean fullMoon = !level.m_46461_() && level.m_46941_() == 0;
                double wildWerewolfChance = fullMoon ? WILD_WEREWOLF_FULL_MOON_CHANCE : WILD_WEREWOLF_WORLD_CHANCE;
                if (level.f_46441_.m_188500_() < wildWerewolfChance) {
                    spawnSingleWildWerewolf(level, player);
                }
            }

            // Below zone 4, natural custom mobs can only be the neutral/friendly roster.
            if (zone <= 3) {
                // On PEACEFUL the continue also ends this player's check, because zone is below 4
                // and the pack section would be skipped anyway.
                if (level.m_46791_() == Difficulty.PEACEFUL) continue;
                // Counts live, non-EVIL imode mobs in the player's box inflated by 48 blocks;
                // other mobs do not count toward the cap.
                int nearbyNeutral = level.m_6443_(Mob.class, player.m_20191_().m_82400_(48.0D),
                        mob -> mob.m_6084_()
                                && MobAlignment.getPermanentAlignment(mob) != MobAlignment.Alignment.EVIL
                                && isIModeEntity(mob)).size();
                // Lower zones roll a slightly higher chance.
                double neutralChance = 0.300D + Math.max(0, 3 - zone) * 0.040D;
                int neutralCap = NEARBY_NEUTRAL_CAP;
                // Passing here only calls spawnNeutralAllyAmbient, which can still fail its own
                // rolls and placement.
                if (nearbyNeutral < neutralCap && level.f_46441_.m_188500_() < neutralChance) {
                    spawnNeutralAllyAmbient(level, player, zone);
                }
            }

            // Custom mob packs are only for Zone 4+. Once 24 hostile iMode mobs are nearby,
            // stop injecting extra ones.
            if (zone < 4) continue;

            // Counts live EVIL imode mobs in a 56-block box, which is wider than the box the
            // neutral count uses.
            int nearby = level.m_6443_(Mob.class, player.m_20191_().m_82400_(56.0D),
                    mob -> mob.m_6084_()
                            && isIModeEntity(mob)
                            && MobAlignment.getPermanentAlignment(mob) == MobAlignment.Alignment.EVIL).size();
            if (nearby >= NEARBY_IMODE_MONSTER_CAP) continue;

            // Pack chance grows with the zone, capped at 85%.
            double legacyChance = Math.min(0.85D, 0.340D + (zone - 4) * 0.065D);
            // A draw above legacyChance skips the pack. Zone 4 gives 0.340 and zone 8 gives 0.600.
            // Zone 12 would give 0.860, which is cut to 0.85, so every zone from 12 up uses 0.85.
            if (level.f_46441_.m_188500_() > legacyChance) continue;

            // legacyCount has a floor of 1, so at least the first member may roll a King Gnome.
            // legacyChance is passed on for thinning non-boss members.
            int legacyCount = Math.max(1, ProgressionDifficulty.legacyHighZonePackSize(zone));
            spawnCustomPack(level, player, zone, legacyCount, legacyChance);
        }
    }

    /**
     * Creates one neutral-roster mob, then tries up to 8 ring spots and reuses that same instance
     * each time. The mob is added at the first spot in zone 0–3, outside dungeons, that passes the
     * surface and level checks; if none passes, it is never added. The 1-in-3 roll and the
     * difficulty gate are applied once, before any placement.
     */
    private static void spawnNeutralAllyAmbient(ServerLevel level, ServerPlayer player, int zone) {
        EntityType<? extends Mob> type = chooseNeutralAllyType(level, zone);
        Mob mob = type.m_20615_(level);
        if (mob == null) return;
        if (!passesReducedSpawnRoll(level, mob)) return;
        if (!canTimedNaturalSpawn(level, mob)) return;

        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int distance = 22 + level.f_46441_.m_188503_(30); // 22-51 blocks: nearby exploration life
            int x = player.m_20183_().m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
            int z = player.m_20183_().m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
            Integer surfaceY = loadedSurfaceY(level, x, z);
            if (surfaceY == null) continue;
            BlockPos pos = new BlockPos(x, surfaceY, z);
            if (DungeonAreaTracker.isInsideDungeon(level, pos)) continue;
            if (DifficultyZoneManager.getZone(level, pos) > 3) continue; // Zones 0-3 only.
            if (!isSafeSurfaceSpawn(level, pos)) continue;
            // The position must be set before finalizeTimedSpawn, which reads the mob's block
            // position to look up local difficulty. Adding +0.5 centres the mob on the block.
            mob.m_7678_(x + 0.5D, surfaceY, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            ZoneDifficultyEvents.markAsManagedPackMember(mob);
            finalizeTimedSpawn(level, mob);
            // If this check fails, the loop moves on, and the same mob is repositioned and
            // finalized again on the next attempt.
            if (level.m_45786_(mob)) {
                level.m_7967_(mob);
                return;
            }
        }
    }

    /**
     * Returns at once while any live golden tree is inside the 512-block box. Otherwise it tries
     * up to 10 spots 96–191 blocks out and adds the tree at the first loaded, non-dungeon spot in
     * zone 7+.
     */
    private static void trySpawnRareGoldenTree(ServerLevel level, ServerPlayer player) {
        if (!level.m_6443_(GoldenTreeEntity.class, player.m_20191_().m_82400_(GOLDEN_TREE_NEARBY_BLOCK_RADIUS), LivingEntity::m_6084_).isEmpty()) {
            return;
        }

        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int distance = 96 + level.f_46441_.m_188503_(96); // 96-191 blocks: rare exploration event.
            int x = player.m_20183_().m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
            int z = player.m_20183_().m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
            Integer surfaceY = loadedSurfaceY(level, x, z);
            if (surfaceY == null) continue;
            BlockPos pos = new BlockPos(x, surfaceY, z);
            if (DungeonAreaTracker.isInsideDungeon(level, pos)) continue;
            if (DifficultyZoneManager.getZone(level, pos) < 7) continue;

            // The tree is created only once a spot is found. A null entity, a PEACEFUL block or a
            // failed day rule ends the whole method instead of trying another spot.
            GoldenTreeEntity tree = ModEntities.GOLDEN_TREE.get().m_20615_(level);
            if (tree == null) return;
            if (!canTimedNaturalSpawn(level, tree)) return;
            if (!isHighZoneHostileDaySpawnAllowed(level, tree, pos)) return;

            tree.m_7678_(x + 0.5D, surfaceY, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            ZoneDifficultyEvents.markAsManagedPackMember(tree);
            finalizeTimedSpawn(level, tree);
            level.m_7967_(tree);
            return;
        }
    }

    /**
     * Makes a single placement try with no retries, and there is no zone check at the spot; the
     * caller's zone 1+ test uses the player's position.
     */
    private static void spawnSingleWisp(ServerLevel level, ServerPlayer player) {
        Mob mob = ModEntities.WISP.get().m_20615_(level);
        if (mob == null) return;
        if (!passesReducedSpawnRoll(level, mob)) return;
        if (!canTimedNaturalSpawn(level, mob)) return;

        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        // Flying spirit: spawn in the air above the surface.
        int distance = 18 + level.f_46441_.m_188503_(26); // 18-43 blocks out.
        int x = player.m_20183_().m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
        int z = player.m_20183_().m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
        Integer surfaceY = loadedSurfaceY(level, x, z);
        if (surfaceY == null) return;
        int skyY = surfaceY + 3; // three blocks above the surface.
        BlockPos pos = new BlockPos(x, skyY, z);
        if (DungeonAreaTracker.isInsideDungeon(level, pos)) return;
        if (!isHighZoneHostileDaySpawnAllowed(level, mob, pos)) return;

        mob.m_7678_(x + 0.5D, skyY, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        ZoneDifficultyEvents.markAsManagedPackMember(mob);
        finalizeTimedSpawn(level, mob);
        if (level.m_45786_(mob)) {
            level.m_7967_(mob);
        }
    }

    /**
     * Follows the same steps as spawnSingleWisp, but the ring is 22–55 blocks out and the height
     * is 2–5 blocks above the surface, because m_188503_(4) yields 0–3.
     */
    private static void spawnSingleWitchyGhost(ServerLevel level, ServerPlayer player) {
        Mob mob = ModEntities.WITCHY_GHOST.get().m_20615_(level);
        if (mob == null) return;
        if (!passesReducedSpawnRoll(level, mob)) return;
        if (!canTimedNaturalSpawn(level, mob)) return;

        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        int distance = 22 + level.f_46441_.m_188503_(34);
        int x = player.m_20183_().m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
        int z = player.m_20183_().m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
        Integer surfaceY = loadedSurfaceY(level, x, z);
        if (surfaceY == null) return;
        int skyY = surfaceY + 2 + level.f_46441_.m_188503_(4);
        BlockPos pos = new BlockPos(x, skyY, z);
        if (DungeonAreaTracker.isInsideDungeon(level, pos)) return;
        if (!isHighZoneHostileDaySpawnAllowed(level, mob, pos)) return;

        mob.m_7678_(x + 0.5D, skyY, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        ZoneDifficultyEvents.markAsManagedPackMember(mob);
        finalizeTimedSpawn(level, mob);
        if (level.m_45786_(mob)) {
            level.m_7967_(mob);
        }
    }

    /**
     * Tries up to 8 spots 36–79 blocks out in zone 7+. A null entity, a failed 1-in-3 roll, a
     * PEACEFUL block or a day-rule failure ends the method instead of moving to the next spot.
     */
    private static void spawnSingleWildWerewolf(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int distance = 36 + level.f_46441_.m_188503_(44);
            int x = player.m_20183_().m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
            int z = player.m_20183_().m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
            Integer surfaceY = loadedSurfaceY(level, x, z);
            if (surfaceY == null) continue;
            BlockPos pos = new BlockPos(x, surfaceY, z);
            if (DungeonAreaTracker.isInsideDungeon(level, pos)) continue;
            if (DifficultyZoneManager.getZone(level, pos) < 7) continue;

            WerewolfEntity werewolf = ModEntities.WEREWOLF.get().m_20615_(level);
            if (werewolf == null) return;
            if (!passesReducedSpawnRoll(level, werewolf)) return;
            if (!canTimedNaturalSpawn(level, werewolf)) return;
            if (!isHighZoneHostileDaySpawnAllowed(level, werewolf, pos)) return;

            werewolf.m_7678_(x + 0.5D, surfaceY, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            ZoneDifficultyEvents.markAsManagedPackMember(werewolf);
            finalizeTimedSpawn(level, werewolf);
            // The wild flag is set after finalizeTimedSpawn, in the same order spawnCustomPack
            // uses for pack werewolves.
            werewolf.setWildWerewolf(true);
            // If this check fails, the werewolf is not added, and the next attempt creates a new
            // one.
            if (level.m_45786_(werewolf)) {
                level.m_7967_(werewolf);
                return;
            }
        }
    }

    /**
     * Each of the targetCount members is placed on its own on a ring 24–57 blocks around the
     * player. A member that finds no valid spot is skipped, so fewer than targetCount may appear.
     */
    private static void spawnCustomPack(ServerLevel level, ServerPlayer player, int zone, int legacyCount, double legacyChance) {
        int targetCount = ProgressionDifficulty.highZonePackSize(zone);
        // Non-boss members are thinned so they are attempted at roughly CUSTOM_PACK_ATTEMPT_CHANCE overall.
        double nonBossKeepChance = Math.min(1.0D, CUSTOM_PACK_ATTEMPT_CHANCE / Math.max(0.0001D, legacyChance));
        for (int i = 0; i < targetCount; i++) {
            // Only the first legacyCount members may roll the King Gnome.
            EntityType<? extends Mob> type = i < legacyCount ? chooseType(level, zone) : chooseNonBossType(level, zone);
            // The King Gnome always gets its attempt.
            boolean bossType = type == ModEntities.KING_GNOME.get();
            // A skipped member costs no entity creation and no placement search.
            if (!bossType && level.f_46441_.m_188500_() > nonBossKeepChance) {
                continue;
            }
            Mob mob = type.m_20615_(level);
            if (mob == null) continue;
            // A kept King Gnome also faces this roll unless isZoneScaledBoss is true for it.
            if (!passesReducedSpawnRoll(level, mob)) continue;
            if (!canTimedNaturalSpawn(level, mob)) continue;

            // Celestial knights get more placement attempts than other custom mobs.
            int placementAttempts = isCelestialType(type) ? 40 : 12;
            for (int attempt = 0; attempt < placementAttempts; attempt++) {
                // Member 1 of 4 starts at π/2, and then a random offset of up to a full turn is
                // added.
                double angle = (Math.PI * 2.0D * i / Math.max(1, targetCount)) + level.f_46441_.m_188500_() * Math.PI * 2.0D;
                int distance = 24 + level.f_46441_.m_188503_(34);
                int x = player.m_20183_().m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
                int z = player.m_20183_().m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);

                Integer surfaceY = loadedSurfaceY(level, x, z);
                if (surfaceY == null) continue;
                BlockPos pos = new BlockPos(x, surfaceY, z);
                // A spot is accepted only outside dungeons and in zone 4+. Werewolves also need
                // zone 7+, and fairies need forest nature according to FairyNatureHelper. EVIL
                // mobs must pass the day rule, and every mob must pass the surface test.
                int spawnZone = DifficultyZoneManager.getZone(level, pos);
                if (DungeonAreaTracker.isInsideDungeon(level, pos) || spawnZone < 4
                        || (type == ModEntities.WEREWOLF.get() && spawnZone < 7)
                        || ((type == ModEntities.GOOD_FAIRY.get() || type == ModEntities.EVIL_FAIRY.get())
                        && !FairyNatureHelper.isForestNature(level, pos))
                        || !isHighZoneHostileDaySpawnAllowed(level, mob, pos)) continue;
                if (!isSafeSurfaceSpawn(level, pos)) continue;

                mob.m_7678_(x + 0.5D, surfaceY, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
                ZoneDifficultyEvents.markAsManagedPackMember(mob);
                finalizeTimedSpawn(level, mob);
                if (mob instanceof WerewolfEntity werewolf) werewolf.setWildWerewolf(true);
                if (level.m_45786_(mob)) {
                    level.m_7967_(mob);
                    // The break ends only this member's placement loop; the outer loop moves on to
                    // the next member.
                    break;
                }
            }
        }
    }

    /**
     * Tries three picks in order, each on its own draw: a corrupted celestial knight, a
     * neutral-roster pick, then a werewolf. If none is taken, it picks uniformly from the list
     * below.
     */
    private static EntityType<? extends Mob> chooseType(ServerLevel level, int zone) {
        // Rare corrupted celestial knight from Zone 20 on.
        if (zone >= 20 && level.f_46441_.m_188500_() < 0.010D) {
            return ModEntities.CORRUPTED_CELESTIAL_KNIGHT.get();
        }

        // Zone 4+ packs can include members of the neutral roster.
        if (zone >= 4 && level.f_46441_.m_188500_() < 0.300D) {
            EntityType<? extends Mob> neutral = chooseNeutralAllyType(level, zone);
            // The King Gnome is always kept; above Zone 5 other neutral picks are kept only a third of the time.
            if (neutral == ModEntities.KING_GNOME.get() || zone <= 5 || level.f_46441_.m_188500_() < (1.0D / 3.0D)) {
                return neutral;
            }
        }

        // Werewolves from Zone 7 on; full moon makes them noticeably more common.
        if (zone >= 7) {
            boolean fullMoon = !level.m_46461_() && level.m_46941_() == 0;
            // This draw comes on top of the werewolf's slot in the uniform list below.
            double werewolfChance = fullMoon ? 0.36D : 0.14D;
            if (level.f_46441_.m_188500_() < werewolfChance) {
                return ModEntities.WEREWOLF.get();
            }
        }

        // The list holds 5 entries below zone 5, 6 in zones 5–6, 7 in zones 7–9, 8 in zones 10–14
        // and 9 from zone 15. For example, at zone 12 each entry has a 1/8 chance.
        List<EntityType<? extends Mob>> choices = new ArrayList<>();
        choices.add(ModEntities.ALCHEMIST_GNOME.get());
        choices.add(ModEntities.EVIL_FAIRY.get());
        choices.add(ModEntities.WISP.get());
        choices.add(ModEntities.WITCHY_GHOST.get());
        choices.add(ModEntities.EVIL_SPIRIT.get());
        // The hostile pool widens as the zone rises.
        if (zone >= 5) choices.add(ModEntities.CORRUPTED_HOLY_KNIGHT.get());
        if (zone >= 10) choices.add(ModEntities.BARBARIAN.get());
        if (zone >= 15) choices.add(ModEntities.DARK_KNIGHT_SHIELD.get());
        if (zone >= 7) choices.add(ModEntities.WEREWOLF.get());
        return choices.get(level.f_46441_.m_188503_(choices.size()));
    }

    /**
     * Only the neutral branch of chooseType can yield a King Gnome. After 12 such results in a
     * row, the method falls back to ALCHEMIST_GNOME.
     */
    private static EntityType<? extends Mob> chooseNonBossType(ServerLevel level, int zone) {
        for (int attempt = 0; attempt < 12; attempt++) {
            EntityType<? extends Mob> type = chooseType(level, zone);
            if (type != ModEntities.KING_GNOME.get()) return type;
        }
        return ModEntities.ALCHEMIST_GNOME.get();
    }

    /**
     * Uses one draw from 0–27 with these weights out of 28: witch gnome 5, warrior gnome 4, owl 4,
     * crow 4 and good fairy 4. King Gnome and witch golem get 1 each, and rolls 23–27 give the
     * sacred holy knight, 5 in all.
     */
    private static EntityType<? extends Mob> chooseNeutralAllyType(ServerLevel level, int zone) {
        if (zone >= 20 && level.f_46441_.m_188500_() < 0.020D) return ModEntities.CELESTIAL_KNIGHT.get();
        int roll = level.f_46441_.m_188503_(28);
        return switch (roll) {
            case 0, 1, 2, 3, 4 -> ModEntities.WITCH_GNOME.get();
            case 5, 6, 7, 8 -> ModEntities.WARRIOR_GNOME.get();
            case 9, 10, 11, 12 -> ModEntities.TINY_CUTE_OWL.get();
            case 13, 14, 15, 16 -> ModEntities.CROW.get();
            case 17, 18, 19, 20 -> ModEntities.GOOD_FAIRY.get();
            case 21 -> ModEntities.KING_GNOME.get();
            case 22 -> ModEntities.WITCH_GOLEM.get();
            default -> ModEntities.SACRED_HOLY_KNIGHT.get();
        };
    }

    /**
     * Celestial types get 40 placement attempts in spawnCustomPack instead of 12.
     */
    private static boolean isCelestialType(EntityType<? extends Mob> type) {
        return type == ModEntities.CELESTIAL_KNIGHT.get() || type == ModEntities.CORRUPTED_CELESTIAL_KNIGHT.get();
    }

    /**
     * Zone-scaled bosses always pass; any other mob passes only when m_188503_(3) returns 0, a
     * 1-in-3 chance.
     */
    private static boolean passesReducedSpawnRoll(ServerLevel level, Mob mob) {
        return ZoneDifficultyEvents.isZoneScaledBoss(mob) || level.f_46441_.m_188503_(3) == 0;
    }

    /**
     * A type with no registry key counts as not imode.
     */
    private static boolean isIModeEntity(Mob mob) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        return key != null && "imode".equals(key.m_135827_());
    }

    /**
     * Spawns of other types, such as from spawners or commands, are never filtered by
     * blockDisallowedIModeNaturalSpawns.
     */
    private static boolean isNaturalWorldSpawn(MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION;
    }

    /**
     * Non-EVIL mobs always pass, and EVIL mobs pass outside f_46428_ or when m_46461_() is false.
     * In the remaining case they need the toggle on and a spawn-spot zone of 50 or more, so a
     * zone-49 spot fails even with the toggle on.
     */
    private static boolean isHighZoneHostileDaySpawnAllowed(ServerLevel level, Mob mob, BlockPos spawnPos) {
        if (MobAlignment.getPermanentAlignment(mob) != MobAlignment.Alignment.EVIL) return true;
        if (level.m_46472_() != Level.f_46428_ || !level.m_46461_()) return true;
        return IModeFeatures.highZoneHostileDaySpawnsEnabled()
                && DifficultyZoneManager.getZone(level, spawnPos) >= 50;
    }

    /**
     * Callers apply this before placement, so a mob blocked on PEACEFUL wastes no position
     * searches.
     */
    private static boolean canTimedNaturalSpawn(ServerLevel level, Mob mob) {
        return level.m_46791_() != Difficulty.PEACEFUL || MobAlignment.getPermanentAlignment(mob) == MobAlignment.Alignment.EVIL;
    }

    /**
     * Returns null when the chunk source has no chunk at the chunk coordinates, and callers then
     * skip that spot. The shift rounds down, so x = -17 maps to chunk -2. The heightmap type
     * ignores leaves when finding the surface.
     */
    private static Integer loadedSurfaceY(ServerLevel level, int x, int z) {
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return null;
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * The first failing test rejects the spot. The feet block may have collision only when
     * m_247087_ holds, while the head block must have none.
     */
    private static boolean isSafeSurfaceSpawn(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return false;
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        BlockState ground = level.m_8055_(pos.m_7495_());
        if (!feet.m_60819_().m_76178_() || !head.m_60819_().m_76178_()) return false;
        if (ground.m_60819_().m_205070_(FluidTags.f_13131_) || ground.m_60819_().m_205070_(FluidTags.f_13132_)) return false;
        if ((!feet.m_60812_(level, pos).m_83281_() && !feet.m_247087_())
                || !head.m_60812_(level, pos.m_7494_()).m_83281_()) {
            return false;
        }
        if (ground.m_204336_(BlockTags.f_13035_) || ground.m_204336_(BlockTags.f_13106_)) return false;
        return ground.m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    /**
     * Finalizes with the local difficulty at the mob's current position and MobSpawnType.NATURAL,
     * so callers must set the position first.
     */
    private static void finalizeTimedSpawn(ServerLevel level, Mob mob) {
        mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.NATURAL, null, null);
    }
}
