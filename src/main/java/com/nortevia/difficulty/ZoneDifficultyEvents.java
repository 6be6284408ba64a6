/*
 * Adjusts monster and mod-mob spawning, stats, gear and rewards by the difficulty zone at each
 * position, and shows players a notice on the action bar when their zone changes. Three
 * FinalizeSpawn handlers thin natural spawns and grow packs. onEntityJoin then stores the spawn
 * zone in persistent data, rolls elite status and gear on first join, and applies flat health and
 * damage modifiers whose amounts come from ProgressionDifficulty. Those persistent-data tags are
 * the shared state: the size, experience, looting and drop handlers read the scaled, elite and
 * zone tags later. A version tag lets mobs saved under an earlier scheme be converted once when
 * they rejoin.
 */
package com.nortevia.difficulty;

import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.BarbarianEntity;
import com.nortevia.entity.CelestialHealerEntity;
import com.nortevia.entity.CelestialKnightEntity;
import com.nortevia.entity.ContractCollectorEntity;
import com.nortevia.entity.CorruptedCelestialKnightEntity;
import com.nortevia.entity.CorruptedKnightEntity;
import com.nortevia.entity.DarkKnightShieldEntity;
import com.nortevia.entity.GoldenTreeEntity;
import com.nortevia.entity.HealerGnomeEntity;
import com.nortevia.entity.HollowAngelEntity;
import com.nortevia.entity.KingGnomeEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.MysteriousMerchantEntity;
import com.nortevia.entity.SamuraiEntity;
import com.nortevia.entity.WerewolfEntity;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModItems;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Centralised danger-zone scaling for all monsters and iMode mobs.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZoneDifficultyEvents {
    /**
     * Persistent-data key for the zone stored when the mob first joined; rewards and debug info
     * read it back through getStoredZone.
     */
    private static final String MOB_ZONE_TAG = "iModeSpawnZone";
    /**
     * Set once a mob has passed through onEntityJoin. Its absence is what sends a mob down the
     * first-join path that rolls elite status and gear, and every reward handler ignores mobs
     * without it.
     */
    private static final String MOB_SCALED_TAG = "iModeZoneScaled";
    /**
     * Scaling scheme number last applied to the mob. An already-scaled mob below 2 has its base
     * values restored, and one below 3 has its equipment capped and its elite status re-rolled.
     */
    private static final String MOB_SCALING_VERSION_TAG = "iModeZoneScalingVersion";
    /**
     * Both natural-base keys are rewritten on every scaling pass with the attribute base value,
     * which the flat zone modifier does not change because that bonus is a separate modifier.
     */
    private static final String MOB_NATURAL_MAX_HEALTH_TAG = "iModeZoneNaturalBaseMaxHealth";
    private static final String MOB_NATURAL_ATTACK_DAMAGE_TAG = "iModeZoneNaturalBaseAttackDamage";
    private static final String MOB_ELITE_TAG = "iModeZoneElite";
    /**
     * Size multiplier for elites, read by onEntitySize; an absent key reads as 0, which like any
     * value of 1 or less leaves the size untouched.
     */
    private static final String MOB_ELITE_SIZE_TAG = "iModeEliteSizeScale";
    /**
     * Set on copies made by spawnPackCopies and by markAsManagedPackMember, so those mobs never
     * seed another pack.
     */
    private static final String MOB_HIGH_ZONE_PACK_CHILD_TAG = "iModeHighZonePackChild";
    /**
     * Set on a natural spawn once it has seeded a pack, so expandHighZoneNaturalPacks returns
     * early if it meets this mob again.
     */
    private static final String MOB_HIGH_ZONE_PACK_EXPANDED_TAG = "iModeHighZonePackExpanded";
    /**
     * The three player keys track the last seen zone and dimension; the first check only stores
     * them, so no message appears then.
     */
    private static final String PLAYER_ZONE_INITIALIZED_TAG = "iModeZoneTrackingInitialized";
    private static final String PLAYER_LAST_ZONE_TAG = "iModeLastZone";
    private static final String PLAYER_LAST_DIMENSION_TAG = "iModeLastZoneDimension";
    /**
     * Version written to every processed mob as the last step of onEntityJoin.
     */
    private static final int FLAT_ZONE_SCALING_VERSION = 3;
    /**
     * Fixed modifier ids let applyFlatModifier remove the previous zone bonus before adding the
     * new one, so repeated joins replace the bonus instead of stacking it.
     */
    public static final UUID ZONE_FLAT_HEALTH_UUID = UUID.fromString("f18b68b2-8f42-4cc3-8d2a-c3e3d8be0971");
    public static final UUID ZONE_FLAT_DAMAGE_UUID = UUID.fromString("71f7a531-7aa6-42d1-aaf1-f214ce8c51a7");

    private ZoneDifficultyEvents() {
    }

    /**
     * Thins natural and chunk-generation spawns of this mod's own mobs. Non-boss mobs first face a
     * seeded two-in-three cancel. Healer gnomes are always refused, and barbarians, shield dark
     * knights and celestial mobs are refused below zones 10, 15 and 20. In the Overworld, bosses
     * are then filtered by alignment: evil bosses are cancelled 75% of the time at zones up to 9,
     * and non-evil ones 55% of the time from zone 10. Non-evil non-bosses above zone 5 are
     * cancelled 55% of the time.
     */
    @SubscribeEvent
    public static void balanceIModeNaturalOverworldSpawns(MobSpawnEvent.FinalizeSpawn event) {
        Mob entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level) || !isIModeMob(entity)) {
            return;
        }
        MobSpawnType spawnType = event.getSpawnType();
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION) {
            return;
        }
        // The seed mixes position and UUID with a fixed salt, so the roll is fixed for that mob at
        // that spot; m_188503_(3) yields 0, 1 or 2, so one in three non-boss spawns pass.
        if (!isZoneScaledBoss(entity) && spawnEventRandom(level, entity, 3272865L).m_188503_(3) != 0) {
            event.setSpawnCancelled(true);
            // Both the spawn-cancel flag and the event cancel are set here, while the monster
            // handlers below set only the spawn-cancel flag.
            event.setCanceled(true);
            return;
        }
        int zone = DifficultyZoneManager.getZone(level, entity.m_20183_());
        if (entity instanceof HealerGnomeEntity
                || (entity instanceof BarbarianEntity && zone < 10)
                || (entity instanceof DarkKnightShieldEntity && zone < 15)
                || (isCelestialMob(entity) && zone < 20)) {
            event.setSpawnCancelled(true);
            event.setCanceled(true);
            return;
        }
        // The zone gates above apply in every dimension; the alignment rules below apply only in
        // the Overworld.
        if (level.m_46472_() != Level.f_46428_) {
            return;
        }
        MobAlignment.Alignment alignment = MobAlignment.getPermanentAlignment(entity);
        // A different salt gives a roll independent of the first one, though it is still fixed per
        // mob and position.
        RandomSource random = spawnEventRandom(level, entity, 5351397L);
        if (isZoneScaledBoss(entity)) {
            if (zone <= 9 && alignment == MobAlignment.Alignment.EVIL && random.m_188501_() < 0.75F) {
                event.setSpawnCancelled(true);
                event.setCanceled(true);
            } else if (zone >= 10 && alignment != MobAlignment.Alignment.EVIL && random.m_188501_() < 0.55F) {
                event.setSpawnCancelled(true);
                event.setCanceled(true);
            }
            return;
        }
        // Example: a non-evil non-boss at zone 6 that rolls 0.4 is cancelled; at zone 5, or when
        // evil, it always stays.
        if (zone <= 5 || alignment == MobAlignment.Alignment.EVIL || random.m_188501_() >= 0.55F) {
            return;
        }
        event.setSpawnCancelled(true);
        event.setCanceled(true);
    }

    /**
     * Celestial types share the zone-20 minimum in the spawn gate above.
     */
    private static boolean isCelestialMob(Mob entity) {
        return entity instanceof CelestialKnightEntity
                || entity instanceof CelestialHealerEntity
                || entity instanceof CorruptedCelestialKnightEntity;
    }

    /**
     * Blocks natural and chunk-generation spawns of monsters from outside this mod during the day,
     * unless high-zone daytime spawns are enabled and the zone is at least 50. Mod mobs return
     * before the daylight check and are handled only by balanceIModeNaturalOverworldSpawns.
     */
    @SubscribeEvent
    public static void controlDaytimeNaturalHostileSpawns(MobSpawnEvent.FinalizeSpawn event) {
        Mob entity = event.getEntity();
        if (!(entity instanceof Monster) || !(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MobSpawnType spawnType = event.getSpawnType();
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION) {
            return;
        }
        int zone = DifficultyZoneManager.getZone(level, entity.m_20183_());
        if (isIModeMob(entity)) {
            return;
        }
        if (level.m_46461_() && (!IModeFeatures.highZoneHostileDaySpawnsEnabled()
                || zone < 50)) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * Grows natural monster spawns into packs sized by zone. The same daylight rule as
     * controlDaytimeNaturalHostileSpawns applies, so no pack is built around a spawn that handler
     * cancels. Live mobs of the same type within 16 blocks horizontally and 8 vertically count
     * toward the target. If the target is already met, this spawn is cancelled; otherwise the
     * missing members are placed around it.
     */
    @SubscribeEvent
    public static void expandHighZoneNaturalPacks(MobSpawnEvent.FinalizeSpawn event) {
        Mob entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level) || !(entity instanceof Monster)) {
            return;
        }
        // Children and already expanded leaders stop here, which keeps packs from growing again
        // from their own members.
        if (entity.getPersistentData().m_128471_(MOB_HIGH_ZONE_PACK_CHILD_TAG)
                || entity.getPersistentData().m_128471_(MOB_HIGH_ZONE_PACK_EXPANDED_TAG)) {
            return;
        }
        // Only NATURAL counts here, while the other two handlers also accept chunk generation.
        if (event.getSpawnType() != MobSpawnType.NATURAL) {
            return;
        }
        int zone = DifficultyZoneManager.getZone(level, entity.m_20183_());
        if (level.m_46461_() && (!IModeFeatures.highZoneHostileDaySpawnsEnabled()
                || zone < 50)) {
            return;
        }
        // Bosses use their own pack-size curve from ProgressionDifficulty.
        int desiredPackSize = isZoneScaledBoss(entity)
                ? ProgressionDifficulty.legacyHighZonePackSize(zone)
                : ProgressionDifficulty.highZonePackSize(zone);
        // The mob's bounding box is grown by 16, 8 and 16 blocks on each axis, and only living
        // mobs of exactly the same entity type are counted.
        int nearbySimilar = level.m_6443_(Mob.class, entity.m_20191_().m_82377_(16.0D, 8.0D, 16.0D),
                mob -> mob.m_6084_() && mob.m_6095_() == entity.m_6095_()).size();
        if (nearbySimilar >= desiredPackSize) {
            event.setSpawnCancelled(true);
            return;
        }
        // Marked before the copies are made, so this mob is skipped if the handler sees it again.
        entity.getPersistentData().m_128379_(MOB_HIGH_ZONE_PACK_EXPANDED_TAG, true);
        // The spawning mob fills one slot: with a target of 4 and 1 similar mob nearby, 4 - 1 - 1
        // = 2 copies are added; a negative result is clamped to 0.
        int extraCount = Math.max(0, desiredPackSize - nearbySimilar - 1);
        if (extraCount > 0) {
            spawnPackCopies(level, entity, extraCount, spawnEventRandom(level, entity, 2591408350L));
        }
    }

    /**
     * Marks the mob as a pack member so natural pack expansion skips it.
     */
    public static void markAsManagedPackMember(Mob entity) {
        entity.getPersistentData().m_128379_(MOB_HIGH_ZONE_PACK_CHILD_TAG, true);
    }

    /**
     * Creates up to extraCount mobs of the template's type around it, each with up to 10 placement
     * attempts on the top non-leaf surface. A copy that never finds a chunk, a solid upward face
     * below it and a passing level check is dropped, so fewer than extraCount may appear.
     */
    private static void spawnPackCopies(ServerLevel level, Mob template, int extraCount, RandomSource random) {
        EntityType<?> type = template.m_6095_();
        for (int i = 0; i < extraCount; i++) {
            Entity entity = type.m_20615_(level);
            if (!(entity instanceof Mob child)) {
                continue;
            }
            boolean placed = false;
            for (int attempt = 0; attempt < 10 && !placed; attempt++) {
                // Angles spread evenly by index and shift by attempt, plus up to 0.65 radians of
                // jitter; with extraCount 2, copy 0 tries 0 then pi, and copy 1 starts at pi.
                double angle = (Math.PI * 2.0D * (i + attempt)) / Math.max(1, extraCount) + random.m_188500_() * 0.65D;
                // m_188503_(8) gives 0 to 7, so copies land 3 to 10 blocks from the leader.
                int distance = 3 + random.m_188503_(8);
                int x = template.m_20183_().m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
                int z = template.m_20183_().m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
                // x >> 4 converts block coordinates to chunk coordinates; a spot whose chunk the
                // chunk source does not return is skipped before the heightmap is read.
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                    continue;
                }
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                child.m_7678_(x + 0.5D, y, z + 0.5D, random.m_188501_() * 360.0F, 0.0F);
                // The block under the chosen spot must have a sturdy upward face, otherwise the
                // attempt is spent.
                if (!level.m_8055_(child.m_20183_().m_7495_()).m_60783_(level, child.m_20183_().m_7495_(), Direction.UP)) {
                    continue;
                }
                // A spot counts only when this level check on the child passes; otherwise the loop
                // tries another angle.
                if (level.m_45786_(child)) {
                    placed = true;
                }
            }
            if (!placed) {
                continue;
            }
            // Mark as a pack child so it is not expanded again.
            child.getPersistentData().m_128379_(MOB_HIGH_ZONE_PACK_CHILD_TAG, true);
            // If FinalizeSpawn fires for this call, the EVENT spawn type makes all three handlers
            // above return early, so copies are neither thinned nor expanded.
            child.m_6518_(level, level.m_6436_(child.m_20183_()), MobSpawnType.EVENT, null, null);
            // Checked again after finalisation, which may have changed the child, before it is
            // added to the world.
            if (level.m_45786_(child)) {
                level.m_7967_(child);
            }
        }
    }

    /**
     * Runs on every join of a zone-scaled mob, including reloads from disk. The zone is stored on
     * first join and reused afterwards, so stats follow where the mob spawned rather than where it
     * stands. First-time mobs roll elite status, gear and elite effects in that order, because the
     * gear and effect steps read the elite tag. Older-version mobs are converted, and the flat
     * attribute pass runs on every join.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; all tags and stats are written on the server only.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob) || !(event.getLevel() instanceof ServerLevel level)) return;
        CompoundTag data = mob.getPersistentData();
        if (!isZoneScaledMob(mob)) return;

        boolean wasScaled = data.m_128471_(MOB_SCALED_TAG);
        int previousVersion = data.m_128451_(MOB_SCALING_VERSION_TAG);
        // A stored zone wins over the current position, so a mob that walked into another zone
        // keeps its spawn zone.
        int zone = data.m_128441_(MOB_ZONE_TAG)
                ? data.m_128451_(MOB_ZONE_TAG)
                : DifficultyZoneManager.getZone(level, mob.m_20183_());
        if (!data.m_128441_(MOB_ZONE_TAG)) data.m_128405_(MOB_ZONE_TAG, zone);
        data.m_128379_(MOB_SCALED_TAG, true);
        // Seeded from the current position and UUID, so the elite and gear rolls for a given mob
        // at a given spot repeat.
        RandomSource eliteRandom = spawnEventRandom(level, mob, 14751717L);
        // True only for already-scaled mobs with a version below 3; these get equipment capped now
        // and elite status re-rolled after the stats are reapplied.
        boolean migratingLegacyCurve = wasScaled && previousVersion < FLAT_ZONE_SCALING_VERSION;
        if (!wasScaled) {
            maybeMarkElite(mob, zone, eliteRandom);
            equipForZone(mob, zone, eliteRandom);
            applyEliteVisualAndEffects(mob, zone);
        } else if (migratingLegacyCurve) {
            normalizeLegacyEquipmentForNewCurve(mob, zone);
        }

        // Only already-scaled mobs at version 0 or 1 have their base values divided or reduced
        // back before the flat bonus is applied.
        boolean migratingLegacyBases = wasScaled && previousVersion < 2;
        // Fresh spawns get full health, while rejoining or disk-loaded mobs keep their fraction of
        // max health.
        boolean preserveHealthRatio = wasScaled || event.loadedFromDisk();
        applyAttributeScaling(mob, zone, preserveHealthRatio, migratingLegacyBases);
        if (migratingLegacyCurve) {
            rerollLegacyEliteForNewCurve(mob, zone, eliteRandom);
        }
        data.m_128405_(MOB_SCALING_VERSION_TAG, FLAT_ZONE_SCALING_VERSION);
    }

    /**
     * Multiplies hitbox and eye height for elites. Scales above 4 are capped at 4, and values of 1
     * or less change nothing; for example, a stored 1.3 makes a 0.6-wide mob 0.78 wide.
     */
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        double scale = mob.getPersistentData().m_128459_(MOB_ELITE_SIZE_TAG);
        if (scale <= 1.0D) return;
        float clamped = (float) Math.min(4.0D, scale);
        event.setNewSize(event.getNewSize().m_20388_(clamped));
        event.setNewEyeHeight(event.getNewEyeHeight() * clamped);
    }

    /**
     * Werewolf hits on villagers deal at most 6 damage; larger amounts are cut to 6, and smaller
     * ones are kept as they are.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof WerewolfEntity && event.getEntity() instanceof AbstractVillager) {
            event.setAmount(Math.min(event.getAmount(), 6.0F));
        }
    }

    /**
     * Scales dropped experience by the reward zone, using the zone power multiplier for bosses and
     * the XP curve for other mobs. For example, 10 base XP at a multiplier of 1.55 becomes
     * round(15.5) = 16. Mobs without the scaled tag keep the normal amount.
     */
    @SubscribeEvent
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        if (!event.getEntity().getPersistentData().m_128471_(MOB_SCALED_TAG)) {
            return;
        }
        int zone = getRewardZone(event.getEntity());
        double zoneMultiplier = isZoneScaledBoss(event.getEntity())
                ? ProgressionDifficulty.zonePowerMultiplier(zone)
                : ProgressionDifficulty.xpMultiplier(zone);
        int adjusted = (int) Math.round(event.getOriginalExperience() * zoneMultiplier);
        event.setDroppedExperience(Math.max(0, adjusted));
    }

    /**
     * Adds whole looting levels for the part of the multiplier above 1, plus 2 for elites. For
     * example, a multiplier of 2.7 gives floor(1.7) = 1 extra level, or 3 for an elite. A
     * multiplier below 2 gives no zone bonus.
     */
    @SubscribeEvent
    public static void onLootingLevel(LootingLevelEvent event) {
        if (!event.getEntity().getPersistentData().m_128471_(MOB_SCALED_TAG)) {
            return;
        }
        int zone = getRewardZone(event.getEntity());
        double zoneMultiplier = isZoneScaledBoss(event.getEntity())
                ? ProgressionDifficulty.zonePowerMultiplier(zone)
                : ProgressionDifficulty.lootMultiplier(zone);
        int zoneBonus = Math.max(0, (int) Math.floor(zoneMultiplier - 1.0D));
        int eliteBonus = event.getEntity().getPersistentData().m_128471_(MOB_ELITE_TAG) ? 2 : 0;
        if (zoneBonus <= 0 && eliteBonus <= 0) return;
        event.setLootingLevel(Math.max(event.getLootingLevel(), event.getLootingLevel() + zoneBonus + eliteBonus));
    }

    /**
     * Scales each dropped stack's count by the zone multiplier (fractional chance for one extra).
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!event.getEntity().getPersistentData().m_128471_(MOB_SCALED_TAG)) {
            return;
        }
        int zone = getRewardZone(event.getEntity());
        double zoneMultiplier = isZoneScaledBoss(event.getEntity())
                ? ProgressionDifficulty.zonePowerMultiplier(zone)
                : ProgressionDifficulty.lootMultiplier(zone);
        // A multiplier within 0.001 of 1 leaves drops untouched and consumes no random numbers.
        if (Math.abs(zoneMultiplier - 1.0D) < 0.001D) {
            return;
        }

        // Uses the entity's own random, unlike the seeded spawn rolls, so repeated kills do not
        // give fixed counts.
        RandomSource random = event.getEntity().m_217043_();
        Iterator<ItemEntity> iterator = event.getDrops().iterator();
        while (iterator.hasNext()) {
            ItemEntity drop = iterator.next();
            ItemStack stack = drop.m_32055_();
            int newCount = scaledDropCount(stack.m_41613_(), zoneMultiplier, random);
            // A multiplier below 1 can round a stack to zero; such drops are removed from the list
            // rather than kept as empty stacks.
            if (newCount <= 0) {
                iterator.remove();
                continue;
            }
            stack.m_41764_(newCount);
        }
    }

    /**
     * Rounds the expected count down and adds one with probability equal to the remainder. For
     * example, 3 items at 1.5 expect 4.5, giving 4 or a 50% chance of 5; 1 item at 0.2 survives
     * 20% of the time.
     */
    private static int scaledDropCount(int originalCount, double multiplier, RandomSource random) {
        double expected = Math.max(0.0D, originalCount * multiplier);
        int base = (int) Math.floor(expected);
        double fractional = expected - base;
        if (random.m_188500_() < fractional) {
            base += 1;
        }
        return base;
    }

    /**
     * Shows the current zone on the action bar when the player changes zones.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs on the server at the end phase only, and only when the player's tick count is a
        // multiple of 10.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        if (event.player.f_19797_ % 10 != 0) return; // 0.5s

        Player player = event.player;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        int zone = DifficultyZoneManager.getZone(level, player.m_20183_());
        String dimensionId = level.m_46472_().m_135782_().toString();
        CompoundTag playerData = player.getPersistentData();
        // The first check only stores zone and dimension, so no message appears when tracking
        // starts.
        if (!playerData.m_128471_(PLAYER_ZONE_INITIALIZED_TAG)) {
            playerData.m_128379_(PLAYER_ZONE_INITIALIZED_TAG, true);
            playerData.m_128405_(PLAYER_LAST_ZONE_TAG, zone);
            playerData.m_128359_(PLAYER_LAST_DIMENSION_TAG, dimensionId);
            return;
        }
        int lastZone = playerData.m_128451_(PLAYER_LAST_ZONE_TAG);
        String lastDimensionId = playerData.m_128461_(PLAYER_LAST_DIMENSION_TAG);
        // A dimension change resets the stored zone without a message, even if the zone number
        // differs.
        if (!lastDimensionId.equals(dimensionId)) {
            playerData.m_128405_(PLAYER_LAST_ZONE_TAG, zone);
            playerData.m_128359_(PLAYER_LAST_DIMENSION_TAG, dimensionId);
            return;
        }
        if (lastZone == zone) return;
        playerData.m_128405_(PLAYER_LAST_ZONE_TAG, zone);

        // Green for zone 0, gold when the number rises and yellow when it falls.
        boolean entering = zone > lastZone;
        ChatFormatting color;
        if (zone == 0) {
            color = ChatFormatting.GREEN;
        } else if (entering) {
            color = ChatFormatting.GOLD;
        } else {
            color = ChatFormatting.YELLOW;
        }
        Component hud = Component.m_237113_("Danger Zone " + zone + "  |  Ores: " + OreProgression.unlockedDescription(zone))
                .m_130940_(color);
        // The true flag sends the text to the action bar rather than to chat.
        player.m_5661_(hud, true);
    }

    /**
     * Servant combatants and the merchant are excluded before the Monster check, so they stay
     * unscaled even if they are monsters; every other mod mob is scaled whatever its class.
     */
    private static boolean isZoneScaledMob(Mob entity) {
        if (NecromancyServantData.isServantCombatant(entity)) return false;
        if (entity instanceof MysteriousMerchantEntity) return false;
        if (entity instanceof Monster) return true;
        return isIModeMob(entity);
    }

    /**
     * Matches on the registry namespace "imode", so any entity type registered under it counts,
     * and unregistered types do not.
     */
    private static boolean isIModeMob(Mob entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && "imode".equals(key.m_135827_());
    }

    /**
     * XORs the world seed, the packed block position, both UUID halves (the low half rotated by 23
     * bits) and a per-use salt. The same mob at the same position always gets the same sequence
     * for a given salt, while different salts keep each call's rolls apart.
     */
    private static RandomSource spawnEventRandom(ServerLevel level, Mob mob, long salt) {
        long seed = level.m_7328_()
                ^ mob.m_20183_().m_121878_()
                ^ mob.m_20148_().getMostSignificantBits()
                ^ Long.rotateLeft(mob.m_20148_().getLeastSignificantBits(), 23)
                ^ salt;
        return RandomSource.m_216335_(seed);
    }

    /**
     * Rewards use the lower of the stored spawn zone and the zone the entity is in now.
     */
    public static int getRewardZone(LivingEntity entity) {
        // Mobs with no stored zone count as zone 0 and get the zone-0 multipliers wherever they
        // die.
        int zone = getStoredZone(entity.getPersistentData());
        if (entity.m_9236_() instanceof ServerLevel level) {
            // Despite the variable name, this is the dying entity's own position. For example, a
            // mob that spawned in zone 30 and is killed in zone 12 rewards as zone 12.
            int playerZone = DifficultyZoneManager.getZone(level, entity.m_20183_());
            return Math.min(zone, playerZone);
        }
        return zone;
    }

    private static int getStoredZone(CompoundTag nbt) {
        return nbt.m_128441_(MOB_ZONE_TAG) ? nbt.m_128451_(MOB_ZONE_TAG) : 0;
    }

    /**
     * Replaces the zone's flat health and damage modifiers, then sets health. The health ratio is
     * taken first because both base restoration and the new modifier change max health. For
     * example, a mob at 10 of 20 whose max rises to 30 ends at 15 when the ratio is preserved;
     * otherwise it is set to the full 30.
     */
    private static void applyAttributeScaling(
            Mob entity,
            int zone,
            boolean preserveHealthRatio,
            boolean migrateLegacyBases
    ) {
        float oldMax = entity.m_21233_();
        // The ratio is clamped to 0..1, and a non-positive max treats the mob as full.
        float healthRatio = oldMax <= 0.0F ? 1.0F : Math.max(0.0F, Math.min(1.0F, entity.m_21223_() / oldMax));

        if (migrateLegacyBases) {
            restoreLegacyBaseValues(entity, zone);
        }

        boolean boss = isZoneScaledBoss(entity);
        double healthBonus = boss
                ? ProgressionDifficulty.flatBossHealthBonus(zone)
                : ProgressionDifficulty.flatHealthBonus(zone);
        double damageBonus = boss
                ? ProgressionDifficulty.flatBossDamageBonus(zone)
                : ProgressionDifficulty.flatDamageBonus(zone);
        applyFlatModifier(entity.m_21051_(Attributes.f_22276_), ZONE_FLAT_HEALTH_UUID,
                "imode_zone_flat_health", healthBonus);
        applyFlatModifier(entity.m_21051_(Attributes.f_22281_), ZONE_FLAT_DAMAGE_UUID,
                "imode_zone_flat_damage", damageBonus);

        // Store the unscaled base values for diagnostics.
        storeNaturalBase(entity, MOB_NATURAL_MAX_HEALTH_TAG, entity.m_21051_(Attributes.f_22276_));
        storeNaturalBase(entity, MOB_NATURAL_ATTACK_DAMAGE_TAG, entity.m_21051_(Attributes.f_22281_));

        if (preserveHealthRatio) {
            // Health is floored at 1 here, so reapplying the scaling on load cannot leave a mob at
            // zero.
            entity.m_21153_(Math.max(1.0F, Math.min(entity.m_21233_(), entity.m_21233_() * healthRatio)));
        } else {
            entity.m_21153_(entity.m_21233_());
        }
    }

    /**
     * Removing by id first makes repeated calls replace the old bonus rather than add to it.
     * Amounts within 0.001 of zero leave no modifier at all, and a missing attribute is ignored.
     */
    private static void applyFlatModifier(AttributeInstance instance, UUID uuid, String name, double amount) {
        if (instance == null) return;
        instance.m_22120_(uuid);
        if (Math.abs(amount) > 0.001D) {
            instance.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void storeNaturalBase(Mob entity, String key, AttributeInstance attribute) {
        if (attribute == null) return;
        // m_22115_ reads the base value, which excludes the ADDITION modifier added just before.
        entity.getPersistentData().m_128347_(key, attribute.m_22115_());
    }

    /**
     * Converts base values from the earlier scheme using the stored zone. Max health is divided by
     * the boss or regular multiplier, times the elite multiplier for elites. Speed is divided, and
     * armor, toughness and knockback resistance are reduced by flat amounts that include elite
     * extras when tagged.
     */
    private static void restoreLegacyBaseValues(Mob entity, int zone) {
        boolean elite = entity.getPersistentData().m_128471_(MOB_ELITE_TAG);
        restoreMultipliedBaseValue(entity.m_21051_(Attributes.f_22276_),
                legacyBossHealthMultiplier(entity, zone)
                        * (elite ? ProgressionDifficulty.eliteHealthMultiplier(zone) : 1.0D));
        restoreMultipliedBaseValue(entity.m_21051_(Attributes.f_22279_), legacySpeedMultiplier(zone));
        restoreAddedBaseValue(entity.m_21051_(Attributes.f_22284_),
                legacyArmorBonus(zone) + (elite ? ProgressionDifficulty.eliteArmorBonus(zone) : 0.0D));
        restoreAddedBaseValue(entity.m_21051_(Attributes.f_22285_),
                legacyArmorToughnessBonus(zone) + (elite ? ProgressionDifficulty.eliteToughnessBonus(zone) : 0.0D));
        restoreAddedBaseValue(entity.m_21051_(Attributes.f_22278_),
                legacyKnockbackResistanceBonus(zone)
                        + (elite ? ProgressionDifficulty.eliteKnockbackResistanceBonus(zone) : 0.0D));
    }

    /**
     * Multipliers near zero are skipped so nothing is divided by them; for example, a base of 30
     * with a multiplier of 1.5 becomes 20.
     */
    private static void restoreMultipliedBaseValue(AttributeInstance instance, double multiplier) {
        if (instance == null || Math.abs(multiplier) < 0.001D) return;
        instance.m_22100_(instance.m_22115_() / multiplier);
    }

    /**
     * The result is floored at 0, so a base armor of 2 minus a 4.8 bonus becomes 0 rather than
     * negative.
     */
    private static void restoreAddedBaseValue(AttributeInstance instance, double addition) {
        if (instance == null || Math.abs(addition) < 0.001D) return;
        instance.m_22100_(Math.max(0.0D, instance.m_22115_() - addition));
    }

    /**
     * For bosses, the multiplier is 0.70 at a power of 1 or below, otherwise 0.70 times one plus a
     * fifth of the excess; a power of 3 gives 0.70 * 1.4 = 0.98.
     */
    private static double legacyBossHealthMultiplier(Mob entity, int zone) {
        if (!isZoneScaledBoss(entity)) {
            return legacyHealthMultiplier(zone);
        }
        double zonePower = ProgressionDifficulty.zonePowerMultiplier(zone);
        if (zonePower <= 1.0D) {
            return 0.70D;
        }
        return 0.70D * (1.0D + (zonePower - 1.0D) * 0.20D);
    }

    /**
     * At or below 1 the power is returned as is; above it, only 65% of the excess counts, so a
     * power of 3 gives 2.3.
     */
    private static double legacyHealthMultiplier(int zone) {
        double zonePower = ProgressionDifficulty.zonePowerMultiplier(zone);
        if (zonePower <= 1.0D) return zonePower;
        return 1.0D + (zonePower - 1.0D) * 0.65D;
    }

    /**
     * A power of 0.8 gives 0.98 and a power of 3 gives 1.08; the upper value is capped at 1.25,
     * reached at a power of 7.25.
     */
    private static double legacySpeedMultiplier(int zone) {
        double zonePower = ProgressionDifficulty.zonePowerMultiplier(zone);
        if (zonePower < 1.0D) {
            return 1.0D - (1.0D - zonePower) * 0.10D;
        }
        return Math.min(1.25D, 1.0D + (zonePower - 1.0D) * 0.04D);
    }

    /**
     * These three give 4 armor, 1.25 toughness and 0.12 knockback resistance per unit of power
     * above 1, so a power of 3 gives 8, 2.5 and 0.24; knockback resistance stops at 0.90.
     */
    private static double legacyArmorBonus(int zone) {
        return Math.max(0.0D, (ProgressionDifficulty.zonePowerMultiplier(zone) - 1.0D) * 4.0D);
    }

    private static double legacyArmorToughnessBonus(int zone) {
        return Math.max(0.0D, (ProgressionDifficulty.zonePowerMultiplier(zone) - 1.0D) * 1.25D);
    }

    private static double legacyKnockbackResistanceBonus(int zone) {
        return Math.min(0.90D, Math.max(0.0D, (ProgressionDifficulty.zonePowerMultiplier(zone) - 1.0D) * 0.12D));
    }

    /**
     * These six types use the boss curves for stats, packs and rewards, never become elite and
     * skip the two-in-three thinning.
     */
    public static boolean isZoneScaledBoss(LivingEntity entity) {
        return entity instanceof CorruptedKnightEntity
                || entity instanceof SamuraiEntity
                || entity instanceof GoldenTreeEntity
                || entity instanceof HollowAngelEntity
                || entity instanceof ContractCollectorEntity
                || entity instanceof KingGnomeEntity;
    }

    /**
     * Reports the stored zone, the combat zone and cap flag from ProgressionDifficulty, and the
     * base, flat and final health and damage. The flat amounts are recomputed from the stored zone
     * rather than read from the modifier. A missing attribute shows NaN for its values, and a
     * missing damage attribute also shows a 0 bonus.
     */
    public static ZoneScalingDebugInfo debugInfo(Mob entity) {
        int storedZone = getStoredZone(entity.getPersistentData());
        int combatZone = ProgressionDifficulty.combatStatZone(storedZone);
        boolean boss = isZoneScaledBoss(entity);
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        AttributeInstance damage = entity.m_21051_(Attributes.f_22281_);
        double flatHealth = boss
                ? ProgressionDifficulty.flatBossHealthBonus(storedZone)
                : ProgressionDifficulty.flatHealthBonus(storedZone);
        double flatDamage = boss
                ? ProgressionDifficulty.flatBossDamageBonus(storedZone)
                : ProgressionDifficulty.flatDamageBonus(storedZone);

        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return new ZoneScalingDebugInfo(
                id == null ? entity.m_6095_().toString() : id.toString(),
                storedZone,
                combatZone,
                ProgressionDifficulty.isCombatStatCapActive(storedZone),
                boss,
                health == null ? Double.NaN : health.m_22115_(),
                flatHealth,
                health == null ? Double.NaN : health.m_22135_(),
                damage == null ? Double.NaN : damage.m_22115_(),
                damage == null ? 0.0D : flatDamage,
                damage == null ? Double.NaN : damage.m_22135_()
        );
    }

    /**
     * Snapshot returned by debugInfo, with NaN marking an attribute the mob does not have.
     */
    public record ZoneScalingDebugInfo(
            String entityType,
            int storedZone,
            int combatZone,
            boolean combatCapActive,
            boolean boss,
            double naturalMaxHealth,
            double flatHealthBonus,
            double finalMaxHealth,
            double naturalAttackDamage,
            double flatDamageBonus,
            double finalAttackDamage
    ) {
    }

    /**
     * Clears elite state first, so a mob that stays elite gets effects for its zone and one that
     * loses elite status drops them. The new roll uses the join's seeded random.
     */
    private static void rerollLegacyEliteForNewCurve(Mob entity, int zone, RandomSource random) {
        clearEliteState(entity);
        maybeMarkElite(entity, zone, random);
        applyEliteVisualAndEffects(entity, zone);
    }

    /**
     * Effects, name and size are reset only for mobs that were elite. The name is cleared only if
     * it starts with "Elite ", so other custom names survive, and m_6210_ recomputes the size once
     * the size tag is gone.
     */
    private static void clearEliteState(Mob entity) {
        boolean wasElite = entity.getPersistentData().m_128471_(MOB_ELITE_TAG);
        entity.getPersistentData().m_128473_(MOB_ELITE_TAG);
        entity.getPersistentData().m_128473_(MOB_ELITE_SIZE_TAG);
        if (wasElite) {
            entity.m_21195_(MobEffects.f_19600_);
            entity.m_21195_(MobEffects.f_19606_);
            if (entity.m_8077_()
                    && entity.m_7770_() != null
                    && entity.m_7770_().getString().startsWith("Elite ")) {
                entity.m_6593_(null);
            }
            entity.m_6210_();
        }
    }

    /**
     * Caps the gear of converted zombies and skeletons. Below zone 10 only one armor piece
     * remains; zones 10-19 allow nothing above iron, 20-29 nothing above gold and 30-39 nothing
     * above diamond. Zone 40 and up is left as it is.
     */
    private static void normalizeLegacyEquipmentForNewCurve(Mob entity, int zone) {
        if (!(entity instanceof Zombie) && !(entity instanceof AbstractSkeleton)) {
            return;
        }
        if (zone < 10) {
            limitLowZoneNaturalArmor(entity);
            return;
        }
        if (zone < 20) {
            downgradeArmorAbove(entity, ArmorTier.IRON);
            downgradeZombieWeaponAbove(entity, ArmorTier.IRON);
        } else if (zone < 30) {
            downgradeArmorAbove(entity, ArmorTier.GOLD);
            downgradeZombieWeaponAbove(entity, ArmorTier.GOLD);
        } else if (zone < 40) {
            downgradeArmorAbove(entity, ArmorTier.DIAMOND);
            downgradeZombieWeaponAbove(entity, ArmorTier.DIAMOND);
        }
    }

    private static void downgradeArmorAbove(Mob entity, ArmorTier maximumTier) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.m_6844_(slot);
            // Tiers are compared by ordinal, where gold ranks above iron; replacement pieces are
            // new, unenchanted stacks.
            if (stack.m_41619_() || gearTier(stack.m_41720_()).ordinal() <= maximumTier.ordinal()) continue;
            entity.m_8061_(slot, new ItemStack(maximumTier.itemFor(slot)));
        }
    }

    /**
     * Only zombies get their main-hand weapon capped; skeleton hands are left alone.
     */
    private static void downgradeZombieWeaponAbove(Mob entity, ArmorTier maximumTier) {
        if (!(entity instanceof Zombie)) {
            return;
        }

        ItemStack stack = entity.m_21205_();
        if (stack.m_41619_() || gearTier(stack.m_41720_()).ordinal() <= maximumTier.ordinal()) {
            return;
        }

        entity.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(maximumTier.weapon()));
    }

    /**
     * Maps an item to a tier by identity. The corrupted and holy armor and the witch sword count
     * as NETHERITE, and any unlisted item counts as NONE, so it is never downgraded.
     */
    private static ArmorTier gearTier(net.minecraft.world.item.Item item) {
        if (item == Items.f_42483_
                || item == Items.f_42482_
                || item == Items.f_42481_
                || item == Items.f_42480_
                || item == Items.f_42393_
                || item == com.nortevia.registry.ModItems.CORRUPTED_BOOTS.get()
                || item == com.nortevia.registry.ModItems.CORRUPTED_LEGGINGS.get()
                || item == com.nortevia.registry.ModItems.CORRUPTED_CHESTPLATE.get()
                || item == com.nortevia.registry.ModItems.CORRUPTED_HELMET.get()
                || item == com.nortevia.registry.ModItems.HOLY_BOOTS.get()
                || item == com.nortevia.registry.ModItems.HOLY_LEGGINGS.get()
                || item == com.nortevia.registry.ModItems.HOLY_CHESTPLATE.get()
                || item == com.nortevia.registry.ModItems.HOLY_HELMET.get()
                || item == com.nortevia.registry.ModItems.WITCH_SWORD.get()) {
            return ArmorTier.NETHERITE;
        }
        if (item == Items.f_42475_
                || item == Items.f_42474_
                || item == Items.f_42473_
                || item == Items.f_42472_
                || item == Items.f_42388_) {
            return ArmorTier.DIAMOND;
        }
        if (item == Items.f_42479_
                || item == Items.f_42478_
                || item == Items.f_42477_
                || item == Items.f_42476_
                || item == Items.f_42430_) {
            return ArmorTier.GOLD;
        }
        if (item == Items.f_42471_
                || item == Items.f_42470_
                || item == Items.f_42469_
                || item == Items.f_42468_
                || item == Items.f_42383_
                || item == Items.f_42467_
                || item == Items.f_42466_
                || item == Items.f_42465_
                || item == Items.f_42464_
                || item == Items.f_42425_
                || item == Items.f_42420_) {
            return ArmorTier.IRON;
        }
        return ArmorTier.NONE;
    }

    /**
     * Bosses never become elite. The size scale is stored before m_6210_ so that onEntitySize sees
     * it during the size refresh.
     */
    private static void maybeMarkElite(Mob entity, int zone, RandomSource random) {
        if (isZoneScaledBoss(entity)) return;
        // For example, with an elite chance of 0.08, any roll below 0.08 marks the mob elite.
        if (random.m_188500_() >= ProgressionDifficulty.eliteChance(zone)) return;
        entity.getPersistentData().m_128379_(MOB_ELITE_TAG, true);
        entity.getPersistentData().m_128347_(MOB_ELITE_SIZE_TAG, ProgressionDifficulty.eliteSizeScale(zone));
        entity.m_6210_();
    }

    /**
     * Elites get a permanent strength effect, resistance from zone 30 on,
     * and an "Elite" name prefix.
     */
    private static void applyEliteVisualAndEffects(Mob entity, int zone) {
        if (!entity.getPersistentData().m_128471_(MOB_ELITE_TAG)) return;
        // Strength amplifier is 0 below zone 50, 1 for zones 50-79 and 2 from 80. Resistance
        // amplifier is 0 for zones 30-59, 1 for 60-89 and 2 from 90. An Integer.MAX_VALUE duration
        // keeps both running, with the ambient flag off and particles shown.
        int strengthAmp = zone >= 80 ? 2 : zone >= 50 ? 1 : 0;
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, strengthAmp, false, true));
        if (zone >= 30) {
            int resistAmp = zone >= 90 ? 2 : zone >= 60 ? 1 : 0;
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, Integer.MAX_VALUE, resistAmp, false, true));
        }
        // The name is "Elite " plus the current display name in light purple, and m_20340_(false)
        // keeps the name tag from being always visible.
        entity.m_6593_(Component.m_237113_("Elite ")
                .m_7220_(entity.m_7755_())
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        entity.m_20340_(false);
    }

    /**
     * Only zombies and skeletons are equipped. Below zone 10, natural armor is trimmed to one
     * piece and nothing is added. From zone 10, the geared chance decides whether anything is
     * added. Slots are then shuffled and the first pieceTarget of them are filled, skipping slots
     * already worn, so existing gear is kept and fewer pieces may be added.
     */
    private static void equipForZone(Mob entity, int zone, RandomSource random) {
        if (!(entity instanceof Zombie) && !(entity instanceof AbstractSkeleton)) return;
        if (zone < 10) {
            limitLowZoneNaturalArmor(entity);
            return;
        }
        double gearedChance = gearedSpawnChance(zone);
        if (random.m_188500_() >= gearedChance) return;
        boolean elite = entity.getPersistentData().m_128471_(MOB_ELITE_TAG);
        ArmorSet armorSet = ArmorSet.forZone(zone, random);
        // For example, zone 25 allows 1 to 3 pieces, and zone 55 allows 3 or 4.
        int minimumPieces = zone >= 50 ? 3 : zone >= 30 ? 2 : 1;
        int maximumPieces = zone < 20 ? 2 : zone < 30 ? 3 : 4;
        // m_188503_ returns 0 to max - min, so pieceTarget always falls between the two limits.
        int pieceTarget = minimumPieces + random.m_188503_(maximumPieces - minimumPieces + 1);
        EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        shuffleSlots(slots, random);
        double enchantChance = enchantedGearChance(zone, elite);

        for (int i = 0; i < pieceTarget; i++) {
            EquipmentSlot slot = slots[i];
            if (!entity.m_6844_(slot).m_41619_()) continue;
            ItemStack stack = new ItemStack(armorSet.itemFor(slot));
            if (random.m_188500_() < enchantChance) {
                enchantArmor(stack, zone, random);
            }
            entity.m_8061_(slot, stack);
            entity.m_21409_(slot, armorSet.dropChance(zone));
        }
        // A zombie with an empty main hand rolls the geared chance a second time for a weapon from
        // the same set.
        if (entity instanceof Zombie && entity.m_21205_().m_41619_() && random.m_188500_() < gearedChance) {
            ItemStack weapon = new ItemStack(armorSet.weapon());
            if (random.m_188500_() < enchantChance) {
                enchantWeapon(weapon, zone, random);
            }
            entity.m_8061_(EquipmentSlot.MAINHAND, weapon);
            entity.m_21409_(EquipmentSlot.MAINHAND, armorSet.weaponDropChance(zone));
        }
    }

    /**
     * Keeps the first worn piece in head, chest, legs, feet order and clears the rest.
     */
    private static void limitLowZoneNaturalArmor(Mob entity) {
        boolean keptFirst = false;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41619_()) continue;
            if (!keptFirst) {
                keptFirst = true;
            } else {
                entity.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * 10% at zone 10, rising 2% per zone to 100% at zone 55; zones below 10 never reach this
     * method.
     */
    private static double gearedSpawnChance(int zone) {
        return Math.min(1.0D, 0.10D + Math.max(0, zone - 10) * 0.02D);
    }

    /**
     * Zone 30 gives 0.05 + 20 * 0.0075 = 0.20; the chance jumps to 0.35 at zone 50 and reaches the
     * 0.95 cap at zone 100. Elites add 0.20 before the cap.
     */
    private static double enchantedGearChance(int zone, boolean elite) {
        double chance;
        if (zone < 50) {
            chance = 0.05D + Math.max(0, zone - 10) * 0.0075D;
        } else {
            chance = 0.35D + (zone - 50) * 0.012D;
        }
        if (elite) {
            chance += 0.20D;
        }
        return Math.min(0.95D, chance);
    }

    /**
     * A Fisher-Yates shuffle, so every slot order is equally likely for the given random.
     */
    private static void shuffleSlots(EquipmentSlot[] slots, RandomSource random) {
        for (int i = slots.length - 1; i > 0; i--) {
            int swapIndex = random.m_188503_(i + 1);
            EquipmentSlot temp = slots[i];
            slots[i] = slots[swapIndex];
            slots[swapIndex] = temp;
        }
    }

    /**
     * Main enchantment level is 1 + zone/25, limited to 1..4: zone 10 gives 1, 50 gives 3 and 75
     * up gives 4. From zone 50, a second enchantment is added with a chance of 15% plus 1% per
     * zone, capped at 65%, at level 1 for zones 50-74, 2 for 75-99 and 3 from 100.
     */
    private static void enchantArmor(ItemStack stack, int zone, RandomSource random) {
        int protection = Math.max(1, Math.min(4, 1 + zone / 25));
        stack.m_41663_(Enchantments.f_44965_, protection);
        if (zone >= 50 && random.m_188500_() < Math.min(0.65D, 0.15D + (zone - 50) * 0.01D)) {
            stack.m_41663_(Enchantments.f_44972_, Math.min(3, 1 + Math.max(0, zone - 50) / 25));
        }
    }

    /**
     * Main level is 1 + zone/20, capped at 5: zone 40 gives 3 and zone 80 up gives 5. The extra
     * enchantment, rolled as for armor, is level 1 until zone 85 and level 2 from then on.
     */
    private static void enchantWeapon(ItemStack stack, int zone, RandomSource random) {
        int sharpness = Math.max(1, Math.min(5, 1 + zone / 20));
        stack.m_41663_(Enchantments.f_44977_, sharpness);
        if (zone >= 50 && random.m_188500_() < Math.min(0.65D, 0.15D + (zone - 50) * 0.01D)) {
            stack.m_41663_(Enchantments.f_44981_, Math.min(2, 1 + Math.max(0, zone - 50) / 35));
        }
    }

    /**
     * Ordinal order is the ranking used by the downgrade checks, so adding or reordering values
     * changes which gear counts as higher. NONE yields the same default item as non-armor slots.
     */
    private enum ArmorTier {
        NONE,
        IRON,
        GOLD,
        DIAMOND,
        NETHERITE;

        Item itemFor(EquipmentSlot slot) {
            return switch (this) {
                case NETHERITE -> switch (slot) {
                    case HEAD -> Items.f_42480_;
                    case CHEST -> Items.f_42481_;
                    case LEGS -> Items.f_42482_;
                    case FEET -> Items.f_42483_;
                    default -> Items.f_41852_;
                };
                case DIAMOND -> switch (slot) {
                    case HEAD -> Items.f_42472_;
                    case CHEST -> Items.f_42473_;
                    case LEGS -> Items.f_42474_;
                    case FEET -> Items.f_42475_;
                    default -> Items.f_41852_;
                };
                case GOLD -> switch (slot) {
                    case HEAD -> Items.f_42476_;
                    case CHEST -> Items.f_42477_;
                    case LEGS -> Items.f_42478_;
                    case FEET -> Items.f_42479_;
                    default -> Items.f_41852_;
                };
                case IRON -> switch (slot) {
                    case HEAD -> Items.f_42468_;
                    case CHEST -> Items.f_42469_;
                    case LEGS -> Items.f_42470_;
                    case FEET -> Items.f_42471_;
                    default -> Items.f_41852_;
                };
                case NONE -> Items.f_41852_;
            };
        }

        /**
         * Weapon that downgrades install for each tier cap.
         */
        Item weapon() {
            return switch (this) {
                case NETHERITE -> Items.f_42393_;
                case DIAMOND -> Items.f_42388_;
                case GOLD -> Items.f_42430_;
                case IRON -> Items.f_42383_;
                case NONE -> Items.f_42420_;
            };
        }
    }

    /**
     * A themed gear set; moddedTheme selects the lower drop-chance curves.
     */
    private record ArmorSet(Item boots, Item leggings, Item chestplate, Item helmet, Item weapon, boolean moddedTheme) {
        /**
         * From zone 40, a modded-gear roll picks the corrupted set 65% of the time and the holy
         * set otherwise; failing that roll gives the NETHERITE-tier items. Zones 30-39 use DIAMOND
         * items, 20-29 GOLD and below 20 IRON.
         */
        static ArmorSet forZone(int zone, RandomSource random) {
            if (zone >= 40 && random.m_188500_() < moddedGearChance(zone)) {
                if (random.m_188500_() < 0.65D) {
                    return new ArmorSet(
                            com.nortevia.registry.ModItems.CORRUPTED_BOOTS.get(),
                            com.nortevia.registry.ModItems.CORRUPTED_LEGGINGS.get(),
                            com.nortevia.registry.ModItems.CORRUPTED_CHESTPLATE.get(),
                            com.nortevia.registry.ModItems.CORRUPTED_HELMET.get(),
                            com.nortevia.registry.ModItems.WITCH_SWORD.get(),
                            true
                    );
                }
                return new ArmorSet(
                        com.nortevia.registry.ModItems.HOLY_BOOTS.get(),
                        com.nortevia.registry.ModItems.HOLY_LEGGINGS.get(),
                        com.nortevia.registry.ModItems.HOLY_CHESTPLATE.get(),
                        com.nortevia.registry.ModItems.HOLY_HELMET.get(),
                        com.nortevia.registry.ModItems.WITCH_SWORD.get(),
                        true
                );
            }
            if (zone >= 40) {
                return new ArmorSet(
                        Items.f_42483_,
                        Items.f_42482_,
                        Items.f_42481_,
                        Items.f_42480_,
                        Items.f_42393_,
                        false
                );
            }
            if (zone >= 30) {
                return new ArmorSet(
                        Items.f_42475_,
                        Items.f_42474_,
                        Items.f_42473_,
                        Items.f_42472_,
                        Items.f_42388_,
                        false
                );
            }
            if (zone >= 20) {
                return new ArmorSet(
                        Items.f_42479_,
                        Items.f_42478_,
                        Items.f_42477_,
                        Items.f_42476_,
                        Items.f_42430_,
                        false
                );
            }
            return new ArmorSet(
                    Items.f_42471_,
                    Items.f_42470_,
                    Items.f_42469_,
                    Items.f_42468_,
                    Items.f_42383_,
                    false
            );
        }

        /**
         * 25% at zone 40, plus 0.5% per zone, capped at 50% from zone 90.
         */
        private static double moddedGearChance(int zone) {
            return Math.min(0.50D, 0.25D + Math.max(0, zone - 40) * 0.005D);
        }

        /**
         * Modded sets drop at 0.5% plus 0.25% per zone, capped at 3.5% from zone 12; other sets
         * drop at 1% plus 0.6% per zone, capped at 10% from zone 15, so zone 10 gives 7%.
         */
        float dropChance(int zone) {
            if (moddedTheme) {
                return Math.min(0.035F, 0.005F + zone * 0.0025F);
            }
            return Math.min(0.10F, 0.010F + zone * 0.006F);
        }

        /**
         * Modded weapons drop at 0.4% plus 0.2% per zone, capped at 3% from zone 13; other weapons
         * drop at 1% plus 0.5% per zone, capped at 8% from zone 14.
         */
        float weaponDropChance(int zone) {
            if (moddedTheme) {
                return Math.min(0.03F, 0.004F + zone * 0.002F);
            }
            return Math.min(0.08F, 0.010F + zone * 0.005F);
        }

        Item itemFor(EquipmentSlot slot) {
            return switch (slot) {
                case FEET -> boots;
                case LEGS -> leggings;
                case CHEST -> chestplate;
                case HEAD -> helmet;
                default -> Items.f_41852_;
            };
        }
    }
}
