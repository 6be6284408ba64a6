/*
 * Runs a werewolf-village cycle on the server and swaps entities between their day and night
 * forms. A Forge level tick scans around each player. One pass runs every 40 ticks and handles
 * wolves and wolfsbane upkeep. A heavier pass runs every 160 ticks and handles tagged villagers
 * and per-district planting or seeding. Entity event handlers keep the hidden forms and wild
 * wolves peaceful toward certain targets. The static sets are shared session state, keyed by
 * packed block positions or district keys, and are cleared when the server stops.
 */
package com.nortevia.event;

import com.nortevia.block.WitchHerbCropBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.BarbarianEntity;
import com.nortevia.entity.CelestialKnightEntity;
import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SacredHolyKnightEntity;
import com.nortevia.entity.WerewolfEntity;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WerewolfVillageEvents {
    /**
     * Persistent-data boolean that marks a Villager or ZombieVillager as a hidden werewolf; the
     * night pass and the wolfsbane repel logic select on it.
     */
    public static final String WEREWOLF_VILLAGER_TAG = "iModeWerewolfVillager";
    /**
     * Persistent-data boolean that marks a Wolf as a wild werewolf's day form; the night wolf pass
     * turns these back into werewolves.
     */
    public static final String WILD_WEREWOLF_WOLF_TAG = "iModeWildWerewolfWolf";
    /**
     * Persistent-data long holding the districtKey of where the entity was tagged.
     */
    private static final String VILLAGE_DISTRICT_TAG = "iModeWerewolfVillageDistrict";
    /**
     * Heavy pass period; a multiple of FAST_CHECK_INTERVAL_TICKS, so on those ticks both passes
     * run, fast pass first (e.g. gameTime 320).
     */
    private static final int CHECK_INTERVAL_TICKS = 160;
    private static final int FAST_CHECK_INTERVAL_TICKS = 40;
    /**
     * Half-width of most scan boxes; districtKey also derives its cell size from it (64 * 3 / 2 =
     * 96 blocks).
     */
    private static final int VILLAGE_RADIUS = 64;
    /**
     * Horizontal reach of the per-villager wolfsbane search; also sizes the
     * rememberNearbyWolfsbane box.
     */
    private static final int WOLFSBANE_AVOID_RADIUS = 10;
    /**
     * Horizontal half-width of the box cleared by breakoutFromVillageHome.
     */
    private static final int BREAKOUT_RADIUS = 4;

    /**
     * District keys that received at least one wolfsbane crop this session, so plantWolfsbanePatch
     * does not plant there again.
     */
    private static final Set<Long> PLANTED_DISTRICTS_THIS_SESSION = new HashSet<>();
    /**
     * District keys already given their single seeding roll this session; add() returning false is
     * what skips repeats.
     */
    private static final Set<Long> SEEDED_WEREWOLF_DISTRICTS_THIS_SESSION = new HashSet<>();
    /**
     * This set only grows during a session: positions are added but never removed, and
     * restoreProtectedWolfsbane copies it on every pass. A crop that is replanted here comes back
     * even after it has been broken.
     */
    private static final Set<Long> PROTECTED_WOLFSBANE_POSITIONS = new HashSet<>();

    private WerewolfVillageEvents() {
    }

    /**
     * Empties the static session sets, which would otherwise carry one world's districts and
     * positions into the next server run in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PLANTED_DISTRICTS_THIS_SESSION.clear();
        SEEDED_WEREWOLF_DISTRICTS_THIS_SESSION.clear();
        PROTECTED_WOLFSBANE_POSITIONS.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // The whole cycle is gated by the config switch, so turning it off freezes all tick-driven
        // transforms and planting.
        if (!IModeFeatures.customMobSpawningEnabled()) {
            return;
        }
        // Only the END phase of the server-side level for Level.f_46428_ is handled, so each tick
        // is processed once and in one dimension.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        long gameTime = level.m_46467_();
        // Fast pass, every 40 ticks: per non-skipped player, wolf transforms and wolfsbane upkeep
        // around that player.
        if (gameTime % FAST_CHECK_INTERVAL_TICKS == 0L) {
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_()) {
                    continue;
                }
                BlockPos center = player.m_20183_();
                transformWildWolvesAtNight(level, center);
                maintainWolfsbaneAndWerewolfVillagers(level, center);
            }
        }
        if (gameTime % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }

        // Shared by every player and villager in this pass so a district is processed at most once
        // per pass, even when several players stand in it.
        Set<Long> processedDistricts = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            BlockPos center = player.m_20183_();
            transformMarkedVillagersAtNight(level, center);
            processVillageDistrict(level, center, processedDistricts);

            // The villager box is twice VILLAGE_RADIUS wide on each side (256 blocks across), so
            // districts around villagers outside the player's own district also get processed,
            // each from the villager's own position.
            AABB villageScan = new AABB(center).m_82377_(VILLAGE_RADIUS * 2, 32, VILLAGE_RADIUS * 2);
            for (Villager villager : level.m_6443_(Villager.class, villageScan,
                    v -> v.m_6084_() && level.m_8802_(v.m_20183_()))) {
                processVillageDistrict(level, villager.m_20183_(), processedDistricts);
            }
        }
    }

    /**
     * Fast-pass upkeep at a loaded center: repel tagged villagers first, then record nearby crops
     * and replant missing protected ones.
     */
    private static void maintainWolfsbaneAndWerewolfVillagers(ServerLevel level, BlockPos center) {
        if (!level.m_8802_(center)) {
            return;
        }
        repelWerewolfVillagersFromWolfsbane(level, center);
        rememberNearbyWolfsbane(level, center);
        restoreProtectedWolfsbane(level, center);
    }

    /**
     * Handles one district per pass: wolfsbane upkeep, then one of two fates chosen by
     * villageCultivatesWolfsbane. Districts that roll to cultivate get a planted patch; the others
     * get a one-time werewolf seeding per session.
     */
    private static void processVillageDistrict(ServerLevel level, BlockPos center, Set<Long> processedDistricts) {
        if (!level.m_8802_(center)) {
            return;
        }
        long district = districtKey(center);
        if (!processedDistricts.add(district)) {
            return;
        }

        // Remember and restore run before repel here, so crops replanted in this same call already
        // push villagers away.
        rememberNearbyWolfsbane(level, center);
        restoreProtectedWolfsbane(level, center);
        repelWerewolfVillagersFromWolfsbane(level, center);

        if (villageCultivatesWolfsbane(level, district)) {
            plantWolfsbanePatch(level, center, district);
        } else if (SEEDED_WEREWOLF_DISTRICTS_THIS_SESSION.add(district)) {
            seedWerewolfVillagers(level, center, district);
        }
    }

    @SubscribeEvent
    public static void onLivingTarget(LivingChangeTargetEvent event) {
        // Wild werewolf wolves are never allowed to pick a Villager as a new target.
        if (isWildWerewolfWolf(event.getEntity()) && event.getNewTarget() instanceof Villager) {
            event.setCanceled(true);
            return;
        }
        // Hidden day forms can't be targeted by mobs MobAlignment flags as evil or by either
        // knight type; other mobs still can.
        if (isHiddenWerewolfDayForm(event.getNewTarget()) && shouldIgnoreHiddenWerewolfDayForm(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // m_7639_ may give null; the instanceof checks below are false for null, so such attacks
        // pass through.
        Entity attacker = event.getSource().m_7639_();
        if (event.getEntity() instanceof Villager && isWildWerewolfWolf(attacker)) {
            event.setCanceled(true);
            return;
        }
        if (!isHiddenWerewolfDayForm(event.getEntity())) {
            return;
        }
        if (attacker instanceof LivingEntity livingAttacker && shouldIgnoreHiddenWerewolfDayForm(livingAttacker)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hideEliteDayFormName(LivingEvent.LivingTickEvent event) {
        Entity entity = event.getEntity();
        if (entity.f_19797_ % 40 == 0 && isHiddenWerewolfDayForm(entity)) {
            clearAutoEliteDayFormName(entity);
        }
        // Every 20 ticks a wild werewolf wolf drops a Villager target and stops navigating. It
        // also clears its anger if the stored anger UUID resolves to a Villager in this server
        // level.
        if (entity.f_19797_ % 20 == 0 && entity instanceof Wolf wolf && isWildWerewolfWolf(wolf)) {
            if (wolf.m_5448_() instanceof Villager) {
                wolf.m_6710_(null);
                wolf.m_21573_().m_26573_();
            }
            if (wolf.m_6120_() != null) {
                Entity angerTarget = wolf.m_9236_() instanceof ServerLevel serverLevel
                        ? serverLevel.m_8791_(wolf.m_6120_()) : null;
                if (angerTarget instanceof Villager) {
                    wolf.m_6925_(null);
                    wolf.m_7870_(0);
                }
            }
        }
    }

    /**
     * True only for Villager or ZombieVillager carrying the werewolf tag; other entity types with
     * the tag return false.
     */
    public static boolean isWerewolfVillager(Entity entity) {
        return (entity instanceof Villager || entity instanceof ZombieVillager)
                && entity.getPersistentData().m_128471_(WEREWOLF_VILLAGER_TAG);
    }

    public static boolean isWildWerewolfWolf(Entity entity) {
        return entity instanceof Wolf && entity.getPersistentData().m_128471_(WILD_WEREWOLF_WOLF_TAG);
    }

    public static boolean isHiddenWerewolfDayForm(Entity entity) {
        return isWerewolfVillager(entity) || isWildWerewolfWolf(entity);
    }

    /**
     * Strips the werewolf tags and reports whether anything was removed. The villager branch also
     * drops the district key. Returns false for untagged or unrelated entities, so callers can
     * tell a real cure from a no-op.
     */
    public static boolean cureWerewolfInfection(Entity entity) {
        boolean cured = false;
        if ((entity instanceof Villager || entity instanceof ZombieVillager)
                && entity.getPersistentData().m_128471_(WEREWOLF_VILLAGER_TAG)) {
            entity.getPersistentData().m_128473_(WEREWOLF_VILLAGER_TAG);
            entity.getPersistentData().m_128473_(VILLAGE_DISTRICT_TAG);
            cured = true;
        }
        if (entity instanceof Wolf && entity.getPersistentData().m_128471_(WILD_WEREWOLF_WOLF_TAG)) {
            entity.getPersistentData().m_128473_(WILD_WEREWOLF_WOLF_TAG);
            cured = true;
        }
        return cured;
    }

    /**
     * The set of attackers whose targeting and attacks on hidden day forms are cancelled by the
     * event handlers above.
     */
    private static boolean shouldIgnoreHiddenWerewolfDayForm(LivingEntity attacker) {
        return MobAlignment.isEvil(attacker)
                || attacker instanceof SacredHolyKnightEntity
                || attacker instanceof CelestialKnightEntity;
    }

    /**
     * Turns a werewolf into its day form at the werewolf's position and angle. A necromancy
     * servant becomes a tagged ZombieVillager via finishRaisedWerewolfTransform. Any other
     * werewolf becomes a full-health tagged Villager carrying its possession, familiar state and
     * non-elite custom name. Returns false only when the entity can't be created or, for servants,
     * spawned.
     */
    public static boolean transformWerewolfToVillager(ServerLevel level, WerewolfEntity werewolf) {
        if (NecromancyServantData.isServant(werewolf)) {
            ZombieVillager zombieVillager = EntityType.f_20530_.m_20615_(level);
            if (zombieVillager == null) {
                return false;
            }
            zombieVillager.m_7678_(werewolf.m_20185_(), werewolf.m_20186_(), werewolf.m_20189_(),
                    werewolf.m_146908_(), werewolf.m_146909_());
            zombieVillager.getPersistentData().m_128379_(WEREWOLF_VILLAGER_TAG, true);
            // Tags are written before finishRaisedWerewolfTransform merges in the werewolf's
            // persistent data.
            zombieVillager.getPersistentData().m_128356_(VILLAGE_DISTRICT_TAG, districtKey(werewolf.m_20183_()));
            return finishRaisedWerewolfTransform(level, werewolf, zombieVillager);
        }

        Villager villager = EntityType.f_20492_.m_20615_(level);
        if (villager == null) {
            return false;
        }
        villager.m_7678_(werewolf.m_20185_(), werewolf.m_20186_(), werewolf.m_20189_(), werewolf.m_146908_(),
                werewolf.m_146909_());
        villager.m_21153_(villager.m_21233_());
        villager.m_21530_();
        copyDayFormCustomName(werewolf, villager);
        clearAutoEliteDayFormName(villager);
        villager.getPersistentData().m_128379_(WEREWOLF_VILLAGER_TAG, true);
        villager.getPersistentData().m_128356_(VILLAGE_DISTRICT_TAG, districtKey(werewolf.m_20183_()));
        EvilSpiritPossessionHooks.copyPossession(werewolf, villager);
        FamiliarData.copyFamiliarTransformState(werewolf, villager, level);
        // The werewolf is discarded only after the villager has been handed to the level, so both
        // never vanish together.
        level.m_7967_(villager);
        transformationParticles(level, villager.m_20183_());
        werewolf.m_146870_();
        return true;
    }

    /**
     * Wolf counterpart of transformWerewolfToVillager: the wolf gets the wild tag and has target,
     * anger target and anger time cleared so it starts calm. Servants keep necromancy state
     * through finishRaisedWerewolfTransform.
     */
    public static boolean transformWildWerewolfToWolf(ServerLevel level, WerewolfEntity werewolf) {
        if (NecromancyServantData.isServant(werewolf)) {
            Wolf raisedWolf = EntityType.f_20499_.m_20615_(level);
            if (raisedWolf == null) {
                return false;
            }
            raisedWolf.m_7678_(werewolf.m_20185_(), werewolf.m_20186_(), werewolf.m_20189_(),
                    werewolf.m_146908_(), werewolf.m_146909_());
            raisedWolf.getPersistentData().m_128379_(WILD_WEREWOLF_WOLF_TAG, true);
            raisedWolf.m_6710_(null);
            raisedWolf.m_6925_(null);
            raisedWolf.m_7870_(0);
            return finishRaisedWerewolfTransform(level, werewolf, raisedWolf);
        }

        Wolf wolf = EntityType.f_20499_.m_20615_(level);
        if (wolf == null) {
            return false;
        }
        wolf.m_7678_(werewolf.m_20185_(), werewolf.m_20186_(), werewolf.m_20189_(), werewolf.m_146908_(),
                werewolf.m_146909_());
        wolf.m_21153_(wolf.m_21233_());
        wolf.m_21530_();
        wolf.getPersistentData().m_128379_(WILD_WEREWOLF_WOLF_TAG, true);
        wolf.m_6710_(null);
        wolf.m_6925_(null);
        wolf.m_7870_(0);
        EvilSpiritPossessionHooks.copyPossession(werewolf, wolf);
        copyDayFormCustomName(werewolf, wolf);
        clearAutoEliteDayFormName(wolf);
        FamiliarData.copyFamiliarTransformState(werewolf, wolf, level);
        level.m_7967_(wolf);
        transformationParticles(level, wolf.m_20183_());
        werewolf.m_146870_();
        return true;
    }

    /**
     * Night form of a wild wolf. The werewolf is flagged wild before the servant branch, so both
     * branches produce a wild werewolf. A custom name is copied only when the wolf has one,
     * together with its m_20151_ flag.
     */
    public static boolean transformWildWolfToWerewolf(ServerLevel level, Wolf wolf) {
        WerewolfEntity werewolf = ModEntities.WEREWOLF.get().m_20615_(level);
        if (werewolf == null) {
            return false;
        }
        werewolf.m_7678_(wolf.m_20185_(), wolf.m_20186_(), wolf.m_20189_(), wolf.m_146908_(), wolf.m_146909_());
        // Finalized with MobSpawnType.CONVERSION and the difficulty at the new position, before
        // any state is copied over.
        werewolf.m_6518_(level, level.m_6436_(werewolf.m_20183_()),
                MobSpawnType.CONVERSION, null, null);
        werewolf.m_21530_();
        werewolf.setWildWerewolf(true);
        if (NecromancyServantData.isServant(wolf)) {
            return finishRaisedWerewolfTransform(level, wolf, werewolf);
        }
        EvilSpiritPossessionHooks.copyPossession(wolf, werewolf);
        FamiliarData.copyFamiliarTransformState(wolf, werewolf, level);
        if (wolf.m_8077_()) {
            werewolf.m_6593_(wolf.m_7770_());
            werewolf.m_20340_(wolf.m_20151_());
        }
        level.m_7967_(werewolf);
        transformationParticles(level, werewolf.m_20183_());
        wolf.m_146870_();
        return true;
    }

    /**
     * With forced false and level.m_46461_() true, the villager is only tagged with its district
     * and the method returns true without swapping entities. transformMarkedVillagersAtNight later
     * converts it with forced true. Otherwise a non-wild werewolf replaces the villager.
     */
    public static boolean transformVillagerToWerewolf(ServerLevel level, Villager villager, boolean forced) {
        if (!forced && level.m_46461_()) {
            villager.getPersistentData().m_128379_(WEREWOLF_VILLAGER_TAG, true);
            villager.getPersistentData().m_128356_(VILLAGE_DISTRICT_TAG, districtKey(villager.m_20183_()));
            villager.m_21530_();
            return true;
        }

        WerewolfEntity werewolf = ModEntities.WEREWOLF.get().m_20615_(level);
        if (werewolf == null) {
            return false;
        }
        // Captured before the swap so breakout clears blocks around where the villager stood.
        BlockPos origin = villager.m_20183_();
        werewolf.m_7678_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_(), villager.m_146908_(),
                villager.m_146909_());
        werewolf.m_6518_(level, level.m_6436_(werewolf.m_20183_()),
                MobSpawnType.CONVERSION, null, null);
        werewolf.m_21530_();
        werewolf.setWildWerewolf(false);
        EvilSpiritPossessionHooks.copyPossession(villager, werewolf);
        FamiliarData.copyFamiliarTransformState(villager, werewolf, level);
        if (villager.m_8077_()) {
            werewolf.m_6593_(villager.m_7770_());
            werewolf.m_20340_(villager.m_20151_());
        }
        // Blocks around the origin are broken before the werewolf is added at the same spot.
        breakoutFromVillageHome(level, origin);
        level.m_7967_(werewolf);
        transformationParticles(level, werewolf.m_20183_());
        villager.m_146870_();
        return true;
    }

    /**
     * Only reached for servant zombie villagers, so it goes straight to the raised-servant finish
     * with no possession or familiar copy.
     */
    private static boolean transformZombieVillagerToWerewolf(ServerLevel level, ZombieVillager villager) {
        WerewolfEntity werewolf = ModEntities.WEREWOLF.get().m_20615_(level);
        if (werewolf == null) {
            return false;
        }
        werewolf.m_7678_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_(), villager.m_146908_(),
                villager.m_146909_());
        werewolf.m_6518_(level, level.m_6436_(werewolf.m_20183_()),
                MobSpawnType.CONVERSION, null, null);
        werewolf.m_21530_();
        werewolf.setWildWerewolf(false);
        return finishRaisedWerewolfTransform(level, villager, werewolf);
    }

    /**
     * Same swap as the villager path, including the home breakout, but with no day-check branch
     * and no custom-name copy.
     */
    public static boolean transformBarbarianToWerewolf(ServerLevel level, BarbarianEntity barbarian) {
        WerewolfEntity werewolf = ModEntities.WEREWOLF.get().m_20615_(level);
        if (werewolf == null) {
            return false;
        }
        werewolf.m_7678_(barbarian.m_20185_(), barbarian.m_20186_(), barbarian.m_20189_(),
                barbarian.m_146908_(), barbarian.m_146909_());
        werewolf.m_6518_(level, level.m_6436_(werewolf.m_20183_()),
                MobSpawnType.CONVERSION, null, null);
        werewolf.m_21530_();
        werewolf.setWildWerewolf(false);
        EvilSpiritPossessionHooks.copyPossession(barbarian, werewolf);
        FamiliarData.copyFamiliarTransformState(barbarian, werewolf, level);
        breakoutFromVillageHome(level, barbarian.m_20183_());
        level.m_7967_(werewolf);
        transformationParticles(level, werewolf.m_20183_());
        barbarian.m_146870_();
        return true;
    }

    /**
     * Shared finish for servant transforms. It copies state, then spawns the new body, and
     * registers it with the ritual manager only after the spawn succeeds. If m_7967_ returns false
     * the method returns false and the original body is kept.
     */
    private static boolean finishRaisedWerewolfTransform(ServerLevel level, LivingEntity from, LivingEntity to) {
        copyRaisedWerewolfState(from, to);
        if (!level.m_7967_(to)) {
            return false;
        }
        NecromancyRitualManager.registerActive(level, to);
        transformationParticles(level, to.m_20183_());
        from.m_146870_();
        return true;
    }

    /**
     * Moves a servant's identity into its new body. Persistent data is merged, servant flags and a
     * body type are set ("wolf" for a Wolf, otherwise "werewolf"), and possession is cleared.
     * Equipment is copied slot by slot and attribute bases are copied. Health is carried over as a
     * fraction of max health.
     */
    private static void copyRaisedWerewolfState(LivingEntity from, LivingEntity to) {
        CompoundTag copied = from.getPersistentData().m_6426_();
        to.getPersistentData().m_128391_(copied);
        to.getPersistentData().m_128379_("iModeNecromancyServant", true);
        to.getPersistentData().m_128379_("iModeNecromancyNoLoot", true);
        to.getPersistentData().m_128359_("iModeNecromancyBodyType",
                to instanceof Wolf ? "wolf" : "werewolf");
        EvilSpiritPossessionHooks.clearPossessionSilently(to);
        copyDayFormCustomName(from, to);
        clearAutoEliteDayFormName(to);

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each slot gets an m_41777_ of the source stack, and on mobs m_21409_ is set to 0.0F
            // for that slot.
            to.m_8061_(slot, from.m_6844_(slot).m_41777_());
            if (to instanceof Mob mob) {
                mob.m_21409_(slot, 0.0F);
            }
        }
        copyAttributeBase(from, to, Attributes.f_22276_);
        copyAttributeBase(from, to, Attributes.f_22281_);
        copyAttributeBase(from, to, Attributes.f_22284_);
        copyAttributeBase(from, to, Attributes.f_22285_);
        copyAttributeBase(from, to, Attributes.f_22278_);
        copyAttributeBase(from, to, Attributes.f_22279_);

        // Health ratio guard: a source with max health 0 or less uses ratio 1 to avoid dividing by
        // zero. Example: 10 of 20 is 0.5; a target with max 40 gets 20. The Math.max floor of 1
        // keeps a nearly dead source from spawning at zero.
        float ratio = from.m_21233_() <= 0.0F ? 1.0F : from.m_21223_() / from.m_21233_();
        to.m_21153_(Math.max(1.0F, to.m_21233_() * ratio));
        if (to instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
            mob.m_6710_(null);
        }
    }

    /**
     * Copies only the base value, and only when both entities have the attribute; if either lacks
     * it the call does nothing.
     */
    private static void copyAttributeBase(LivingEntity from, LivingEntity to, Attribute attribute) {
        AttributeInstance source = from.m_21051_(attribute);
        AttributeInstance target = to.m_21051_(attribute);
        if (source != null && target != null) {
            target.m_22100_(source.m_22115_());
        }
    }

    /**
     * Heavy-pass night work: every tagged Villager within 64 blocks horizontally and 24 vertically
     * is force-converted. Tagged ZombieVillagers convert only if they are necromancy servants.
     * Skipped entirely while level.m_46461_() is true.
     */
    private static void transformMarkedVillagersAtNight(ServerLevel level, BlockPos center) {
        if (level.m_46461_()) {
            return;
        }
        AABB area = new AABB(center).m_82377_(VILLAGE_RADIUS, 24, VILLAGE_RADIUS);
        for (Villager villager : level.m_6443_(Villager.class, area,
                WerewolfVillageEvents::isWerewolfVillager)) {
            transformVillagerToWerewolf(level, villager, true);
        }
        for (ZombieVillager villager : level.m_6443_(ZombieVillager.class, area,
                WerewolfVillageEvents::isWerewolfVillager)) {
            if (NecromancyServantData.isServant(villager)) {
                transformZombieVillagerToWerewolf(level, villager);
            }
        }
    }

    /**
     * Uses a wider box (96 blocks horizontally, 32 vertically) than the villager pass; every
     * wild-tagged wolf inside converts.
     */
    private static void transformWildWolvesAtNight(ServerLevel level, BlockPos center) {
        if (level.m_46461_()) {
            return;
        }
        AABB area = new AABB(center).m_82377_(VILLAGE_RADIUS * 1.5, 32, VILLAGE_RADIUS * 1.5);
        for (Wolf wolf : level.m_6443_(Wolf.class, area,
                WerewolfVillageEvents::isWildWerewolfWolf)) {
            transformWildWolfToWerewolf(level, wolf);
        }
    }

    /**
     * Each loaded, alive, untagged villager in the box has a 3.5% chance to be tagged; e.g. 30
     * villagers give about one on average. When level.m_46461_() is false, newly tagged villagers
     * convert at once instead of waiting for the next pass.
     */
    private static void seedWerewolfVillagers(ServerLevel level, BlockPos center, long district) {
        AABB area = new AABB(center).m_82377_(VILLAGE_RADIUS, 24, VILLAGE_RADIUS);
        for (Villager villager : level.m_6443_(Villager.class, area,
                v -> v.m_6084_() && level.m_8802_(v.m_20183_()))) {
            if (villager.getPersistentData().m_128471_(WEREWOLF_VILLAGER_TAG)
                    || level.f_46441_.m_188501_() > 0.035F) {
                continue;
            }
            villager.getPersistentData().m_128379_(WEREWOLF_VILLAGER_TAG, true);
            villager.getPersistentData().m_128356_(VILLAGE_DISTRICT_TAG, district);
            villager.m_21530_();
            if (!level.m_46461_()) {
                transformVillagerToWerewolf(level, villager, true);
            }
        }
    }

    /**
     * Places up to three protected crops near center using at most 64 random columns. Offsets come
     * from nextInt(129) - 64, so x and z range over center ±64. The start height is center ±12,
     * clamped inside the level bounds. The district counts as planted only if something was placed
     * or found, so a failed attempt retries on a later pass.
     */
    private static void plantWolfsbanePatch(ServerLevel level, BlockPos center, long district) {
        if (PLANTED_DISTRICTS_THIS_SESSION.contains(district)) {
            return;
        }
        int planted = 0;
        for (int attempt = 0; attempt < 64 && planted < 3; attempt++) {
            int x = center.m_123341_() + level.f_46441_.m_188503_(VILLAGE_RADIUS * 2 + 1) - VILLAGE_RADIUS;
            int z = center.m_123343_() + level.f_46441_.m_188503_(VILLAGE_RADIUS * 2 + 1) - VILLAGE_RADIUS;
            int y = Mth.m_14045_(center.m_123342_() + level.f_46441_.m_188503_(25) - 12, level.m_141937_() + 1,
                    level.m_151558_() - 2);

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
            // Scans 25 heights in the column for the soil block; the first hit ends the column,
            // whether or not a crop went in.
            for (int dy = -12; dy <= 12; dy++) {
                pos.m_122178_(x, y + dy, z);
                if (!level.m_8802_(pos) || !level.m_8055_(pos).m_60713_(Blocks.f_50093_)) {
                    continue;
                }
                BlockPos cropPos = pos.m_7494_();
                BlockState above = level.m_8055_(cropPos);
                // An existing wolfsbane crop counts toward the three and becomes protected without
                // being replaced.
                if (above.m_60713_(ModBlocks.WOLFSBANE_CROP.get())) {
                    PROTECTED_WOLFSBANE_POSITIONS.add(cropPos.m_121878_());
                    planted++;
                    break;
                }
                // A replaceable block or another crop on soil gets overwritten with wolfsbane.
                if (above.m_247087_() || above.m_60734_() instanceof CropBlock) {
                    plantProtectedWolfsbane(level, cropPos);
                    planted++;
                    break;
                }
            }
        }
        if (planted <= 0) {
            planted += createFallbackVillageWolfsbanePatch(level, center);
        }
        if (planted > 0) {
            PLANTED_DISTRICTS_THIS_SESSION.add(district);
        }
    }

    /**
     * Fallback used when the random vertical scan finds no soil. It takes the surface block from
     * the MOTION_BLOCKING_NO_LEAVES heightmap, accepts only five ground types, converts the ground
     * to soil and plants on top. Returns how many crops it placed, up to three.
     */
    private static int createFallbackVillageWolfsbanePatch(ServerLevel level, BlockPos center) {
        int planted = 0;
        for (int attempt = 0; attempt < 64 && planted < 3; attempt++) {
            int x = center.m_123341_() + level.f_46441_.m_188503_(VILLAGE_RADIUS * 2 + 1) - VILLAGE_RADIUS;
            int z = center.m_123343_() + level.f_46441_.m_188503_(VILLAGE_RADIUS * 2 + 1) - VILLAGE_RADIUS;
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos ground = new BlockPos(x, surfaceY, z);
            if (!level.m_8802_(ground) || !level.m_46749_(ground)) {
                continue;
            }
            BlockState groundState = level.m_8055_(ground);
            if (!groundState.m_60713_(Blocks.f_50440_)
                    && !groundState.m_60713_(Blocks.f_50493_)
                    && !groundState.m_60713_(Blocks.f_50546_)
                    && !groundState.m_60713_(Blocks.f_152549_)
                    && !groundState.m_60713_(Blocks.f_50093_)) {
                continue;
            }
            BlockPos crop = ground.m_7494_();
            if (!level.m_8055_(crop).m_247087_()) {
                continue;
            }
            level.m_7731_(ground, Blocks.f_50093_.m_49966_(), 3);
            plantProtectedWolfsbane(level, crop);
            planted++;
        }
        return planted;
    }

    /**
     * Places the crop fully grown (AGE 4) with flag 3 and records its packed position so
     * restoreProtectedWolfsbane will replant it later.
     */
    private static void plantProtectedWolfsbane(ServerLevel level, BlockPos cropPos) {
        level.m_7731_(cropPos, ModBlocks.WOLFSBANE_CROP.get().m_49966_()
                .m_61124_(WitchHerbCropBlock.AGE, 4), 3);
        PROTECTED_WOLFSBANE_POSITIONS.add(cropPos.m_121878_());
    }

    private static void rememberNearbyWolfsbane(ServerLevel level, BlockPos center) {
        // Radius works out to min(10 * 3 + 2, 64) = 32, giving a 65 x 17 x 65 box. The stream
        // stops after the first 64 crops found.
        int radius = Math.min(WOLFSBANE_AVOID_RADIUS * 3 + 2, VILLAGE_RADIUS);
        BlockPos.m_121990_(center.m_7918_(-radius, -8, -radius),
                        center.m_7918_(radius, 8, radius))
                .filter(found -> level.m_8055_(found).m_60713_(ModBlocks.WOLFSBANE_CROP.get()))
                .limit(64)
                .forEach(found -> PROTECTED_WOLFSBANE_POSITIONS.add(found.m_121878_()));
    }

    /**
     * Replants protected positions within 64 blocks (squared distance over 4096 is skipped). Both
     * the position and its soil block must still be present and loaded. Only a replaceable block,
     * a fluid-bearing state, or another crop gets overwritten; solid blocks placed there are left
     * alone.
     */
    private static void restoreProtectedWolfsbane(ServerLevel level, BlockPos center) {
        // Iterates a snapshot because plantProtectedWolfsbane adds to the same set during the
        // loop.
        for (long packed : new HashSet<>(PROTECTED_WOLFSBANE_POSITIONS)) {
            BlockPos pos = BlockPos.m_122022_(packed);
            if (pos.m_123331_(center) > VILLAGE_RADIUS * VILLAGE_RADIUS) {
                continue;
            }
            BlockPos below = pos.m_7495_();
            if (!level.m_46749_(pos) || !level.m_8802_(pos)) {
                continue;
            }
            if (!level.m_8055_(below).m_60713_(Blocks.f_50093_)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (!state.m_60713_(ModBlocks.WOLFSBANE_CROP.get())) {
                if (state.m_247087_() || !state.m_60819_().m_76178_() || state.m_60734_() instanceof CropBlock) {
                    plantProtectedWolfsbane(level, pos);
                }
            }
        }
    }

    /**
     * Sends each tagged villager 8 to 13 blocks directly away from the nearest wolfsbane in its
     * own search box. Only the x and z parts of the offset are used, at speed 0.72.
     */
    private static void repelWerewolfVillagersFromWolfsbane(ServerLevel level, BlockPos center) {
        AABB area = new AABB(center).m_82377_(VILLAGE_RADIUS, 24, VILLAGE_RADIUS);
        for (Villager villager : level.m_6443_(Villager.class, area,
                WerewolfVillageEvents::isWerewolfVillager)) {
            BlockPos nearest = findNearestWolfsbane(level, villager.m_20183_(), WOLFSBANE_AVOID_RADIUS);
            if (nearest == null) {
                continue;
            }
            Vec3 away = villager.m_20182_().m_82546_(Vec3.m_82512_(nearest));
            // A villager within 0.1 blocks of the crop center has no usable direction, so a random
            // horizontal one is used instead.
            if (away.m_82556_() < 0.01D) {
                away = new Vec3(level.f_46441_.m_188500_() - 0.5D, 0.0D, level.f_46441_.m_188500_() - 0.5D);
            }
            // Normalizing includes any vertical difference, so a villager above or below the crop
            // moves less than 8 blocks horizontally.
            away = away.m_82541_().m_82490_(8.0D + level.f_46441_.m_188500_() * 5.0D);
            villager.m_21573_().m_26519_(
                    villager.m_20185_() + away.f_82479_,
                    villager.m_20186_(),
                    villager.m_20189_() + away.f_82481_,
                    0.72D);
        }
    }

    /**
     * Linear search of a (2r+1) x 7 x (2r+1) box for the wolfsbane with the smallest squared
     * distance; returns null when none is found.
     */
    private static BlockPos findNearestWolfsbane(ServerLevel level, BlockPos center, int radius) {
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -3, -radius),
                center.m_7918_(radius, 3, radius))) {
            if (!level.m_8055_(pos).m_60713_(ModBlocks.WOLFSBANE_CROP.get())) {
                continue;
            }
            double dist = pos.m_123331_(center);
            if (dist < best) {
                best = dist;
                nearest = pos.m_7949_();
            }
        }
        return nearest;
    }

    /**
     * Covers a 9 x 5 x 9 box from one below to three above the origin. Blocks with a negative
     * m_60800_ value or m_60795_ true are skipped. The rest are broken without drops if they carry
     * the BlockTags.f_13038_ tag or have a non-empty shape. Finishes with level event 2001 at the
     * origin for the f_50705_ state.
     */
    private static void breakoutFromVillageHome(ServerLevel level, BlockPos origin) {
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-BREAKOUT_RADIUS, -1, -BREAKOUT_RADIUS),
                origin.m_7918_(BREAKOUT_RADIUS, 3, BREAKOUT_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60800_(level, pos) < 0.0F) {
                continue;
            }
            if (state.m_204336_(BlockTags.f_13038_) || !state.m_60812_(level, pos).m_83281_()) {
                level.m_46961_(pos, false);
            }
        }
        level.m_46796_(2001, origin, Block.m_49956_(Blocks.f_50705_.m_49966_()));
    }

    /**
     * A name that isAutoEliteName matches is not carried into the new form; any other custom name
     * is. In both cases the target's m_20340_ flag is set to false.
     */
    private static void copyDayFormCustomName(Entity source, Entity target) {
        if (!source.m_8077_()) {
            return;
        }
        if (isAutoEliteName(source)) {
            target.m_6593_(null);
            target.m_20340_(false);
            return;
        }
        target.m_6593_(source.m_7770_());
        target.m_20340_(false);
    }

    private static void clearAutoEliteDayFormName(Entity entity) {
        if (isAutoEliteName(entity)) {
            entity.m_6593_(null);
            entity.m_20340_(false);
        }
    }

    /**
     * Matches only names starting with "Elite " including the space: "Elite Werewolf" matches,
     * "Elitewolf" does not.
     */
    private static boolean isAutoEliteName(Entity entity) {
        return entity.m_8077_()
                && entity.m_7770_() != null
                && entity.m_7770_().getString().startsWith("Elite ");
    }

    /**
     * Three particle bursts (36, 28 and 18 particles) centered on the block and raised about one
     * block, plus a hostile-category sound with pitch 0.65 to 0.75.
     */
    private static void transformationParticles(ServerLevel level, BlockPos pos) {
        level.m_8767_(ParticleTypes.f_123759_,
                pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D,
                36, 0.55D, 0.75D, 0.55D, 0.03D);
        level.m_8767_(ParticleTypes.f_123762_,
                pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D,
                28, 0.45D, 0.65D, 0.45D, 0.02D);
        level.m_8767_(ParticleTypes.f_123771_,
                pos.m_123341_() + 0.5D, pos.m_123342_() + 1.1D, pos.m_123343_() + 0.5D,
                18, 0.55D, 0.75D, 0.55D, 0.02D);
        level.m_5594_(null, pos, SoundEvents.f_12619_, SoundSource.HOSTILE,
                0.75F, 0.65F + level.f_46441_.m_188501_() * 0.1F);
    }

    /**
     * Deterministic per level m_7328_ value and district, so a district keeps the same fate across
     * passes and restarts. floorMod keeps the roll in 0..99 even when the mixed value is negative,
     * so about a quarter of districts cultivate wolfsbane.
     */
    private static boolean villageCultivatesWolfsbane(ServerLevel level, long district) {
        long mixed = mix(level.m_7328_() ^ district);
        return Math.floorMod(mixed, 100L) < 25L;
    }

    /**
     * Districts are 96-block cells. Example: x 200, z -10 gives cells 2 and -1, and the key is (2
     * << 32) ^ 0xffffffff = 0x2_ffff_ffff. Masking z to 32 bits stops its sign from overwriting
     * the x half.
     */
    private static long districtKey(BlockPos pos) {
        long x = Math.floorDiv(pos.m_123341_(), VILLAGE_RADIUS * 3 / 2);
        long z = Math.floorDiv(pos.m_123343_(), VILLAGE_RADIUS * 3 / 2);
        return (x << 32) ^ (z & 0xffff_ffffL);
    }

    // Scrambles the bits so each district gets an independent, seed-stable roll.
    private static long mix(long seed) {
        long x = seed;
        x ^= x >>> 30;
        x *= 0xbf58476d1ce4e5b9L;
        x ^= x >>> 27;
        x *= 0x94d049bb133111ebL;
        x ^= x >>> 31;
        return x;
    }
}
