/*
 * Keeps mobs out of protected dungeon space by cancelling Forge join and spawn events. Both
 * handlers run at highest priority, do nothing while dungeons are disabled, and ask
 * DungeonAreaTracker about treasure and puzzle rooms at the mob's m_20183_ position. The
 * FinalizeSpawn handler flags spawner, command and spawn-egg mobs in the dungeon dimension in
 * persistent data. The join handler admits a mob in that dimension only if it carries one of those
 * flags or is a puzzle mirror clone.
 */
package com.nortevia.worldgen;

import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.registry.ModDimensions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DungeonMobSpawnEvents {
    private static final String DUNGEON_SPAWNER_MOB_TAG = "iModeDungeonSpawnerMob";
    private static final String DUNGEON_EXPLICIT_MOB_TAG = "iModeDungeonExplicitMob";

    private DungeonMobSpawnEvents() {
    }

    /**
     * Lets other code flag a mob as explicit so that neither handler applies the dungeon-dimension
     * cancel to it; the join check reads the flag when the mob joins, so this must run before
     * then.
     */
    public static void markExplicitDungeonMob(final Mob mob) {
        mob.getPersistentData().m_128379_(DUNGEON_EXPLICIT_MOB_TAG, true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockProtectedDungeonRoomSpawnsEarly(final EntityJoinLevelEvent event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }
        if (event.getLevel().m_5776_() || !(event.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final Entity entity = event.getEntity();
        if (!(entity instanceof final Mob mob)) {
            return;
        }
        // An unflagged mob in the dungeon dimension is both cancelled and passed to m_146870_,
        // while the room checks below only cancel the event.
        if (ModDimensions.isDungeon(level) && !isAllowedDungeonDimensionMob(mob)) {
            event.setCanceled(true);
            mob.m_146870_();
            return;
        }
        // Treasure rooms refuse every mob, flagged or not, so even spawner and explicit mobs are
        // turned away there.
        if (DungeonAreaTracker.isInsideTreasureRoom(level, mob.m_20183_())) {
            event.setCanceled(true);
            return;
        }
        if (DungeonAreaTracker.isInsidePuzzleRoom(level, mob.m_20183_()) && !isAllowedPuzzleRoomMob(mob)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockProtectedDungeonRoomSpawns(final MobSpawnEvent.FinalizeSpawn event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }
        final Mob mob = event.getEntity();
        if (!(mob.m_9236_() instanceof final ServerLevel level)) {
            return;
        }

        final MobSpawnType spawnType = event.getSpawnType();
        if (ModDimensions.isDungeon(level)) {
            if (spawnType == MobSpawnType.SPAWNER) {
                mob.getPersistentData().m_128379_(DUNGEON_SPAWNER_MOB_TAG, true);
            } else if (spawnType == MobSpawnType.COMMAND || spawnType == MobSpawnType.SPAWN_EGG) {
                mob.getPersistentData().m_128379_(DUNGEON_EXPLICIT_MOB_TAG, true);
            } else if (!mob.getPersistentData().m_128471_(DUNGEON_EXPLICIT_MOB_TAG)) {
                event.setCanceled(true);
                return;
            }
        }
        if (DungeonAreaTracker.isInsideTreasureRoom(level, mob.m_20183_())) {
            event.setCanceled(true);
            return;
        }
        if (DungeonAreaTracker.isInsidePuzzleRoom(level, mob.m_20183_()) && !isAllowedPuzzleRoomMob(mob)) {
            event.setCanceled(true);
            return;
        }
        // Only natural, chunk-generation and reinforcement spawns that got this far are checked
        // against the whole dungeon area; all other spawn types are let through here.
        if (spawnType != MobSpawnType.NATURAL
                && spawnType != MobSpawnType.CHUNK_GENERATION
                && spawnType != MobSpawnType.REINFORCEMENT) {
            return;
        }

        if (DungeonAreaTracker.isInsideDungeon(level, mob.m_20183_())) {
            // Both the spawn-cancel flag and the event cancel are set here, whereas the room
            // checks above set only the event cancel.
            event.setSpawnCancelled(true);
            event.setCanceled(true);
        }
    }

    private static boolean isAllowedDungeonDimensionMob(final Mob mob) {
        return mob.getPersistentData().m_128471_(DUNGEON_SPAWNER_MOB_TAG)
                || mob.getPersistentData().m_128471_(DUNGEON_EXPLICIT_MOB_TAG)
                || isAllowedPuzzleRoomMob(mob);
    }

    /**
     * A player clone qualifies only when isPuzzleMirrorClone is true; any other mob type fails.
     */
    private static boolean isAllowedPuzzleRoomMob(final Mob mob) {
        return mob instanceof final PlayerCloneEntity clone && clone.isPuzzleMirrorClone();
    }
}
