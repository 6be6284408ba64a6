/*
 * Runs timed spell effects on the server: public methods act at once or append an entry, keyed by
 * dimension and entity UUIDs, to static lists and maps. At the end phase of each server level
 * tick, a Forge handler walks the lists, acts only on entries of the ticking level, counts them
 * down and, on expiry, undoes the block, gravity, AI and motion changes they made. Flux time must
 * tick before flux gravity, which skips entities frozen that tick, and motion history is recorded
 * before rewinds step. Event handlers stop frozen entities from acting and split a debt holder's
 * damage; unload and server stop clear state.
 */
package com.nortevia.spell;

import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.entity.CrowEntity;
import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.entity.WanderingSpiritEntity;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.CaveWhisperXrayS2CPacket;
import com.nortevia.network.packet.WitchSightHoverS2CPacket;
import com.nortevia.network.packet.WitchSightHudS2CPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModDimensions;
import com.nortevia.registry.ModEntities;
import com.nortevia.spirit.SpiritLevelData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellWorldEffectManager {
    /**
     * Active sunburn zones; each keeps the position and state of the block it replaced with a
     * light block, so tickSunburns or unload can put it back.
     */
    private static final List<SunburnZone> SUNBURNS = new ArrayList<>();
    /**
     * Blocks placed by placeRedstonePulse, with the state they replaced and a two-tick countdown.
     */
    private static final List<RedstonePulse> REDSTONE_PULSES = new ArrayList<>();
    /**
     * Area spells whose kind string picks the behaviour in tickAreaSpells.
     */
    private static final List<AreaSpell> AREA_SPELLS = new ArrayList<>();
    /**
     * Players whose container is closed when a countdown reaches zero.
     */
    private static final List<PocketChestClose> POCKET_CHESTS = new ArrayList<>();
    private static final List<PuppetCurse> PUPPETS = new ArrayList<>();
    private static final List<DebtOfFlesh> DEBTS = new ArrayList<>();
    /**
     * Witch sight entries: a timed entry counts its ticks down to expiry, while a toggled entry
     * uses ticks as a countdown to its next refresh and lasts until the player's
     * iModeWitchSightActive flag is gone.
     */
    private static final List<WitchSight> WITCH_SIGHTS = new ArrayList<>();
    private static final List<CrowSwarm> CROW_SWARMS = new ArrayList<>();
    private static final List<DeagroBat> DEAGRO_BATS = new ArrayList<>();
    /**
     * Chunk-wide effects; the two lists share one record type but are ticked by separate methods.
     */
    private static final List<ChunkEffect> TIMELESS_CHUNKS = new ArrayList<>();
    private static final List<ChunkEffect> REVERSE_GRAVITY_CHUNKS = new ArrayList<>();
    /**
     * Active puppet channels; startPuppetChannel keeps at most one per owner.
     */
    private static final List<PuppetChannel> PUPPET_CHANNELS = new ArrayList<>();
    /**
     * Values captured when a timeless chunk first freezes an entity, read back on every frozen
     * tick and removed by unfreezeTimelessEntity; the persistent iModeTimelessFrozen flag marks
     * which entities have entries here.
     */
    private static final Map<UUID, Vec3> TIMELESS_MOMENTUM = new HashMap<>();
    private static final Map<UUID, Vec3> TIMELESS_POSITION = new HashMap<>();
    private static final Map<UUID, Integer> TIMELESS_TICK_COUNT = new HashMap<>();
    private static final List<FluxTimeField> FLUX_TIME_FIELDS = new ArrayList<>();
    private static final List<FluxGravityField> FLUX_GRAVITY_FIELDS = new ArrayList<>();
    /**
     * Per-entity state for entities inside a flux time field; tickFluxTime restores and drops
     * entries of its level that no field touched that tick.
     */
    private static final Map<UUID, FluxTimeState> FLUX_TIME_STATES = new HashMap<>();
    /**
     * Entities frozen by a zero-strength time field in the current tick; rebuilt by tickFluxTime
     * and read by tickFluxGravity, so the tick order must keep time before gravity.
     */
    private static final Set<UUID> FLUX_TIME_STOPPED_THIS_TICK = new HashSet<>();
    /**
     * Each entity's no-gravity flag from before a weightless or lifting gravity field first
     * touched it; putIfAbsent keeps that first value across ticks so the flag can be put back
     * later.
     */
    private static final Map<UUID, Boolean> FLUX_GRAVITY_ORIGINAL_NO_GRAVITY = new HashMap<>();
    /**
     * Rolling per-entity snapshots, one per level tick, trimmed to 205; at the 20 ticks per second
     * addFluxRewind uses, that covers its 10-second maximum of 200 snapshots.
     */
    private static final Map<UUID, ArrayList<MotionSnapshot>> FLUX_MOTION_HISTORY = new HashMap<>();
    /**
     * Active rewinds; addFluxRewind keeps at most one per entity.
     */
    private static final List<FluxRewindTask> FLUX_REWINDS = new ArrayList<>();
    /**
     * Dust particle options given as RGB fractions and a size, shared by the witch, blood and crow
     * visuals.
     */
    private static final net.minecraft.core.particles.DustParticleOptions WITCH_PURPLE =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.55F, 0.10F, 0.95F), 1.15F);
    private static final net.minecraft.core.particles.DustParticleOptions BLOOD_RED =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.75F, 0.02F, 0.02F), 1.15F);
    private static final net.minecraft.core.particles.DustParticleOptions CROW_BLACK =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.01F, 0.01F, 0.015F), 1.35F);
    /**
     * Crow swarm tuning: the radius bounds both the target search box and the target validity
     * check, the damage is the default per-hit strength, and the interval is each crow's gap
     * between hits in game ticks.
     */
    private static final double CROW_SWARM_RADIUS = 6.0D;
    private static final float CROW_SWARM_BASE_DAMAGE = 4.0F;
    private static final int CROW_SWARM_ATTACK_INTERVAL_TICKS = 12;
    /**
     * Toggled witch sight grants 400 ticks of night vision but re-grants only when 240 or fewer
     * remain, so the refresh about every 41 ticks tops it up well before it lapses; the HUD lasts
     * 45 ticks, a little longer than that refresh gap, and block highlights last 100.
     */
    private static final int WITCH_SIGHT_TOGGLED_NIGHT_VISION_TICKS = 400;
    private static final int WITCH_SIGHT_NIGHT_VISION_REFRESH_TICKS = 240;
    private static final int WITCH_SIGHT_HUD_REFRESH_TICKS = 45;
    private static final int WITCH_SIGHT_BLOCK_HIGHLIGHT_TICKS = 100;
    private static final int WITCH_SIGHT_BLOCK_HIGHLIGHT_REFRESH_TICKS = 40;
    /**
     * Persistent-data key holding the game time until which feather steps lasts; public so other
     * code can read it.
     */
    public static final String FEATHER_STEPS_UNTIL_TAG = "iModeFeatherStepsUntil";

    private SpellWorldEffectManager() {}

    /**
     * Lights the spot with a level-15 light block where possible and records a 120-tick zone that
     * burns nearby entities. If chooseLightPosition finds no spot, the zone is still added, with a
     * null light position that restoreLight ignores.
     */
    public static void addSunburn(ServerLevel level, Vec3 position, LivingEntity owner) {
        BlockPos lightPosition = chooseLightPosition(level, BlockPos.m_274446_(position));
        BlockState replacedState = null;
        if (lightPosition != null) {
            replacedState = level.m_8055_(lightPosition);
            // The replaced state is read first so expiry can put it back; flag 3 makes the change
            // update neighbours and clients.
            level.m_7731_(lightPosition, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15), 3);
        }
        // 120 ticks, with damage on each count divisible by 10 after the decrement, gives 12 hits,
        // at 110, 100 and so on down to 0.
        SUNBURNS.add(new SunburnZone(level.m_46472_(), position, owner.m_20148_(), 120, lightPosition, replacedState));
    }

    /**
     * Uses the target if its state passes the m_247087_ test, otherwise the neighbour on the
     * player's facing side; if that fails too, nothing is placed. The old state is kept so
     * tickRedstonePulses can restore it after two ticks.
     */
    public static void placeRedstonePulse(ServerLevel level, Player player, BlockPos target) {
        BlockPos pos = level.m_8055_(target).m_247087_() ? target : target.m_121945_(player.m_6350_());
        if (!level.m_8055_(pos).m_247087_()) return;
        BlockState old = level.m_8055_(pos);
        level.m_7731_(pos, Blocks.f_50330_.m_49966_(), 3);
        REDSTONE_PULSES.add(new RedstonePulse(level.m_46472_(), pos.m_7949_(), old, 2));
    }

    /**
     * Spawns five clones on a 2-block circle around the owner, 72 degrees apart: i = 0 sits 2
     * blocks along +x, i = 1 about 0.62 along x and 1.90 along z. Each gets the owner's name text
     * with " clone" appended and is marked as a spell entity of the owner before it is added.
     */
    public static void spawnClones(ServerLevel level, ServerPlayer owner) {
        for (int i = 0; i < 5; i++) {
            com.nortevia.entity.PlayerCloneEntity clone = new com.nortevia.entity.PlayerCloneEntity(level, owner.m_20148_());
            double angle = Math.PI * 2.0D * i / 5.0D;
            clone.m_7678_(owner.m_20185_() + Math.cos(angle) * 2.0D, owner.m_20186_(), owner.m_20189_() + Math.sin(angle) * 2.0D, owner.m_146908_(), 0.0F);
            clone.m_6593_(owner.m_5446_().m_6881_().m_130946_(" clone"));
            clone.m_20340_(true);
            clone.m_21153_(5.0F);
            SpellDamageScaling.markSpellEntity(clone, owner, SpellDefinition.CLONE);
            level.m_7967_(clone);
        }
    }

    /**
     * The close happens in tickPocketChests once the count reaches zero, and only if the player is
     * then online.
     */
    public static void closePocketChestAfter(ServerLevel level, Player player, int ticks) {
        POCKET_CHESTS.add(new PocketChestClose(level.m_46472_(), player.m_20148_(), ticks));
    }

    /**
     * Needs a UUID stored under iModeLastDamagedTarget and a live entity with that UUID in this
     * level; otherwise it does nothing. It draws 12 particle puffs 0.8 blocks apart starting one
     * block above the player's feet, so the trail ends 9.6 blocks out whatever the real distance.
     */
    public static void showBloodCompass(ServerLevel level, Player player) {
        if (!player.getPersistentData().m_128403_("iModeLastDamagedTarget")) return;
        LivingEntity target = level.m_8791_(player.getPersistentData().m_128342_("iModeLastDamagedTarget")) instanceof LivingEntity living ? living : null;
        if (target == null || !target.m_6084_()) return;
        Vec3 from = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        // The direction is taken feet to feet, so the trail starts a block up but runs parallel to
        // the line between the two positions.
        Vec3 direction = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
        for (int i = 1; i <= 12; i++) {
            Vec3 p = from.m_82549_(direction.m_82490_(i * 0.8D));
            level.m_8767_(BLOOD_RED, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.04D, 0.04D, 0.04D, 0.0D);
        }
    }

    /**
     * Looks for the first live clone owned by the player within 128 blocks of its box; with none,
     * nothing happens. The player's position and rotation are captured before the teleport because
     * the clone is then moved to those old values.
     */
    public static void mirrorSwap(ServerLevel level, Player player) {
        com.nortevia.entity.PlayerCloneEntity clone = level.m_6443_(com.nortevia.entity.PlayerCloneEntity.class, player.m_20191_().m_82400_(128.0D),
                c -> c.m_6084_() && c.getOwnerId().map(player.m_20148_()::equals).orElse(false)).stream().findFirst().orElse(null);
        if (clone == null) return;
        Vec3 p = player.m_20182_();
        float py = player.m_146908_();
        float pp = player.m_146909_();
        player.m_6021_(clone.m_20185_(), clone.m_20186_(), clone.m_20189_());
        clone.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, py, pp);
        level.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 40, 0.5D, 0.8D, 0.5D, 0.1D);
    }

    /**
     * Each of these four registers an area spell centred on the point; gravity falls, gravity well
     * and magnetism last 160 ticks, and the kind literal must match one tested in tickAreaSpells.
     */
    public static void addGravityFalls(ServerLevel level, Vec3 center, Player owner) {
        AREA_SPELLS.add(new AreaSpell(level.m_46472_(), center, owner.m_20148_(), 160, "gravity_falls"));
    }

    /**
     * Ultra gravity's 180 ticks are what line up its 60-tick hits and its two floor-breaking steps
     * at 120 and 60 in tickAreaSpells.
     */
    public static void addUltraGravity(ServerLevel level, Vec3 center, Player owner) {
        AREA_SPELLS.add(new AreaSpell(level.m_46472_(), center, owner.m_20148_(), 180, "ultra_gravity"));
    }

    public static void addGravityWell(ServerLevel level, Vec3 center, Player owner) {
        AREA_SPELLS.add(new AreaSpell(level.m_46472_(), center, owner.m_20148_(), 160, "gravity_well"));
    }

    public static void addMagnetism(ServerLevel level, Vec3 center, Player owner) {
        AREA_SPELLS.add(new AreaSpell(level.m_46472_(), center, owner.m_20148_(), 160, "magnetism"));
    }

    /**
     * Freezes the chunk column holding the hit point for 240 ticks; the owner may be null. The
     * ring loop steps by pi/24, giving 48 particle columns on a 7.5-block circle.
     */
    public static void addTimelessChunk(ServerLevel level, Vec3 hit, net.minecraft.world.entity.Entity owner) {
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(hit));
        TIMELESS_CHUNKS.add(new ChunkEffect(level.m_46472_(), chunk.f_45578_, chunk.f_45579_, owner == null ? null : owner.m_20148_(), 240));
        level.m_8767_(ParticleTypes.f_123810_, hit.f_82479_, hit.f_82480_ + 0.5D, hit.f_82481_, 120, 5.0D, 2.0D, 5.0D, 0.03D);
        level.m_8767_(ParticleTypes.f_123789_, hit.f_82479_, hit.f_82480_ + 0.5D, hit.f_82481_, 160, 6.0D, 2.2D, 6.0D, 0.04D);
        for (double a = 0.0D; a < Math.PI * 2.0D; a += Math.PI / 24.0D) {
            double x = hit.f_82479_ + Math.cos(a) * 7.5D;
            double z = hit.f_82481_ + Math.sin(a) * 7.5D;
            level.m_8767_(ParticleTypes.f_123810_, x, hit.f_82480_ + 1.0D, z, 2, 0.02D, 0.6D, 0.02D, 0.0D);
        }
    }

    /**
     * Same as addTimelessChunk but for the reverse-gravity list, lasting 280 ticks and without the
     * ring.
     */
    public static void addReverseGravityChunk(ServerLevel level, Vec3 hit, net.minecraft.world.entity.Entity owner) {
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(hit));
        REVERSE_GRAVITY_CHUNKS.add(new ChunkEffect(level.m_46472_(), chunk.f_45578_, chunk.f_45579_, owner == null ? null : owner.m_20148_(), 280));
        level.m_8767_(WITCH_PURPLE, hit.f_82479_, hit.f_82480_ + 0.5D, hit.f_82481_, 160, 5.0D, 2.0D, 5.0D, 0.04D);
        level.m_8767_(ParticleTypes.f_123789_, hit.f_82479_, hit.f_82480_ + 0.5D, hit.f_82481_, 180, 6.0D, 2.2D, 6.0D, 0.06D);
    }

    /**
     * Adds a time field anchored on the chunk holding the centre, with chunkArea clamped to 1..5,
     * strength to -30..30 and duration to at least one tick. In tickFluxTime strength 0 freezes,
     * negatives slow non-players and positives give them extra updates.
     */
    public static void addFluxTime(ServerLevel level, Vec3 center, net.minecraft.world.entity.Entity owner, int chunkArea, int strength, int durationTicks) {
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(center));
        FLUX_TIME_FIELDS.add(new FluxTimeField(level.m_46472_(), chunk.f_45578_, chunk.f_45579_, owner == null ? null : owner.m_20148_(), Math.max(1, Math.min(5, chunkArea)), Math.max(-30, Math.min(30, strength)), Math.max(1, durationTicks)));
    }

    /**
     * Snaps blockArea to the nearest of 1, 3, 5, 7, 9 and 11; ties keep the smaller value because
     * the test is strict. For example 4 goes to 3, 6 to 5, 0 or less to 1 and 100 to 11. Strength
     * is clamped to -30..30, where 9 is neutral in tickFluxGravity.
     */
    public static void addFluxGravity(ServerLevel level, Vec3 center, net.minecraft.world.entity.Entity owner, int blockArea, int strength, int durationTicks) {
        int normalizedArea = 1;
        for (int allowed : new int[]{1, 3, 5, 7, 9, 11}) {
            if (Math.abs(allowed - blockArea) < Math.abs(normalizedArea - blockArea)) {
                normalizedArea = allowed;
            }
        }
        FLUX_GRAVITY_FIELDS.add(new FluxGravityField(level.m_46472_(), center, owner == null ? null : owner.m_20148_(), normalizedArea, Math.max(-30, Math.min(30, strength)), Math.max(1, durationTicks)));
    }

    /**
     * Needs at least two snapshots from this level; seconds are clamped to 1..10 and become 20 to
     * 200 snapshots. The path runs from the second-newest snapshot backward, skipping the newest,
     * which is the entity's current spot. With 150 matching snapshots and 2 seconds, wanted is 40,
     * from is 109 and the path holds indices 148 down to 109, 40 entries.
     */
    public static void addFluxRewind(ServerLevel level, net.minecraft.world.entity.Entity entity, int seconds) {
        if (entity == null || !entity.m_6084_()) return;
        ArrayList<MotionSnapshot> history = FLUX_MOTION_HISTORY.get(entity.m_20148_());
        if (history == null || history.size() < 2) return;
        int wanted = Math.max(1, Math.min(10, seconds)) * 20;
        ArrayList<MotionSnapshot> sameDimension = new ArrayList<>();
        // Snapshots from other levels are dropped, so a history that crossed dimensions rewinds
        // only through the snapshots taken in this level.
        for (MotionSnapshot snapshot : history) if (snapshot.dimension.equals(level.m_46472_())) sameDimension.add(snapshot);
        if (sameDimension.size() < 2) return;
        int from = Math.max(0, sameDimension.size() - 1 - wanted);
        ArrayList<MotionSnapshot> path = new ArrayList<>();
        for (int i = sameDimension.size() - 2; i >= from; i--) path.add(sameDimension.get(i));
        if (path.isEmpty()) return;
        // Only one rewind per entity may exist; a newer cast replaces the older path. The motion
        // and gravity flag are captured before the first rewind takes gravity away, and a newer
        // cast keeps the values of the path it replaces, so they can be restored at the end or on
        // cancel.
        FluxRewindTask previous = null;
        for (FluxRewindTask task : FLUX_REWINDS) if (task.entity.equals(entity.m_20148_())) previous = task;
        FLUX_REWINDS.removeIf(task -> task.entity.equals(entity.m_20148_()));
        FLUX_REWINDS.add(new FluxRewindTask(level.m_46472_(), entity.m_20148_(), path,
                previous == null ? entity.m_20184_() : previous.originalMotion,
                previous == null ? entity.m_20068_() : previous.originalNoGravity));
    }

    /**
     * Removes the flux time fields, flux gravity fields and rewinds touched by the segment
     * from start to end and returns how many were cancelled.
     */
    public static int cancelFluxEffectsAlong(ServerLevel level, Vec3 start, Vec3 end, double radius) {
        // Null inputs cancel nothing, and the radius has a floor of 0.1.
        if (level == null || start == null || end == null) return 0;
        double safeRadius = Math.max(0.1D, radius);
        int cancelled = 0;

        Iterator<FluxTimeField> times = FLUX_TIME_FIELDS.iterator();
        while (times.hasNext()) {
            FluxTimeField field = times.next();
            if (!field.dimension.equals(level.m_46472_())) continue;
            // Time fields are tested against their full-height chunk box from timeBounds.
            if (!segmentTouchesBounds(start, end, timeBounds(level, field), safeRadius)) continue;
            // Entities this field froze are not released here; if no other field covers them, the
            // next tickFluxTime finds them untouched and restores them.
            times.remove();
            cancelled++;
        }

        Iterator<FluxGravityField> gravities = FLUX_GRAVITY_FIELDS.iterator();
        while (gravities.hasNext()) {
            FluxGravityField field = gravities.next();
            if (!field.dimension.equals(level.m_46472_())) continue;
            // Gravity fields use the same column as tickFluxGravity: blockArea blocks wide around
            // the centre block, so 5 spans block edges from centre minus 2 to centre plus 3,
            // across the whole build height.
            BlockPos center = BlockPos.m_274446_(field.center);
            int half = field.blockArea / 2;
            AABB bounds = new AABB(center.m_123341_() - half, level.m_141937_(), center.m_123343_() - half,
                    center.m_123341_() + half + 1.0D, level.m_151558_(), center.m_123343_() + half + 1.0D);
            if (!segmentTouchesBounds(start, end, bounds, safeRadius)) continue;
            gravities.remove();
            cancelled++;
        }

        Iterator<FluxRewindTask> rewinds = FLUX_REWINDS.iterator();
        while (rewinds.hasNext()) {
            FluxRewindTask task = rewinds.next();
            if (!task.dimension.equals(level.m_46472_())) continue;
            net.minecraft.world.entity.Entity entity = level.m_8791_(task.entity);
            if (entity == null) continue;
            // A rewind is hit when the entity's box centre lies within the radius plus half its
            // larger dimension, at least 0.25, of the segment; width 0.6 and height 1.8 give 0.9.
            double entitySize = Math.max(0.25D, Math.max(entity.m_20205_(), entity.m_20206_()) * 0.5D);
            Vec3 center = entity.m_20191_().m_82399_();
            if (distancePointToSegmentSquared(center, start, end) > square(safeRadius + entitySize)) continue;
            // A cancelled rewind hands back the no-gravity flag and motion the task saved before
            // its first step.
            entity.m_20242_(task.originalNoGravity);
            entity.m_20256_(task.originalMotion);
            entity.f_19864_ = true;
            rewinds.remove();
            cancelled++;
        }
        return cancelled;
    }

    /**
     * Samples the segment at steps of at most 0.25 blocks and tests each point against the box
     * grown by the radius: a length of 1.0 gives 4 steps and 5 points at t = 0, 0.25, 0.5, 0.75
     * and 1. A zero-length segment still gets one step, testing its single point.
     */
    private static boolean segmentTouchesBounds(Vec3 start, Vec3 end, AABB bounds, double radius) {
        AABB expanded = bounds.m_82400_(radius);
        double length = start.m_82554_(end);
        int samples = Math.max(1, (int)Math.ceil(length / 0.25D));
        for (int i = 0; i <= samples; i++) {
            if (expanded.m_82390_(start.m_165921_(end, (double)i / (double)samples))) return true;
        }
        return false;
    }

    /**
     * Projects the point onto the segment, clamps the projection to the two ends and returns the
     * squared distance to that closest point; a segment shorter than 1e-6 counts as its start
     * point.
     */
    private static double distancePointToSegmentSquared(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSquared = segment.m_82556_();
        if (lengthSquared <= 1.0E-12D) return point.m_82557_(start);
        double t = Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(segment) / lengthSquared));
        return point.m_82557_(start.m_82549_(segment.m_82490_(t)));
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Hits every other live entity in a box grown 24 blocks around the caster with 36 spell damage
     * and a push from the unit vector away from the caster scaled by 5.5, its vertical part
     * replaced by 1.55. The caster then takes the same 36 through one of the level's damage
     * sources. The last burst grows with hits, 18 plus at most 18, so 25 targets give 36.
     */
    public static void auraRelease(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        float burstDamage = 36.0F;
        int hitCount = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(24.0D), e -> e != player && e.m_6084_())) {
            Vec3 push = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(5.5D);
            target.m_5997_(push.f_82479_, 1.55D, push.f_82481_);
            SpellDamageScaling.hurt(level, player, target, burstDamage);
            target.f_19864_ = true;
            hitCount++;
        }
        player.m_6469_(level.m_269111_().m_269425_(), burstDamage);
        level.m_8767_(ParticleTypes.f_235902_, center.f_82479_, center.f_82480_, center.f_82481_, 6, 0.2D, 0.2D, 0.2D, 0.0D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 620, 9.0D, 2.6D, 9.0D, 0.42D);
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_, 360, 8.0D, 1.7D, 8.0D, 0.52D);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_, 18 + Math.min(18, hitCount), 4.5D, 0.9D, 4.5D, 0.03D);
    }

    /**
     * Walks 32 points 0.75 blocks apart along the look ray, up to 24 blocks out, handing each
     * position whose state fails m_60795_ to airFryerBlock. Blocks without a smelting result get
     * only particles and the walk goes on; it stops after the first block that converts. Then item
     * entities in the player's box swept 28 blocks along the look and grown by 2.5 take their
     * smelting result.
     */
    public static void airFryer(ServerLevel level, Player player, Vec3 eye, Vec3 look) {
        for (int i = 1; i <= 32; i++) {
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(look.m_82490_(i * 0.75D)));
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_()) {
                boolean convertedBlock = airFryerBlock(level, pos, state);
                level.m_8767_(ParticleTypes.f_123744_, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 18, 0.35D, 0.35D, 0.35D, 0.04D);
                level.m_8767_(ParticleTypes.f_123756_, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 4, 0.2D, 0.2D, 0.2D, 0.02D);
                if (convertedBlock) break;
            }
        }
        for (ItemEntity item : level.m_6443_(ItemEntity.class, player.m_20191_().m_82369_(look.m_82490_(28.0D)).m_82400_(2.5D), Entity::m_6084_)) {
            ItemStack result = airFryerItemResult(level, item.m_32055_());
            if (!result.m_41619_()) item.m_32045_(result);
            item.m_20254_(2);
            level.m_8767_(ParticleTypes.f_123744_, item.m_20185_(), item.m_20186_() + 0.25D, item.m_20189_(), 10, 0.25D, 0.25D, 0.25D, 0.04D);
        }
    }

    /**
     * A mob counts as weak when its m_21233_ value is at most 26 or its m_21223_ value at most 16.
     * Weak mobs get 240 ticks and are turned on nearby monsters by tickPuppets; others get 80
     * ticks, two effects at amplifiers 6 and 2 for the same span, and their no-AI flag set.
     */
    public static void addPuppetCurse(ServerLevel level, ServerPlayer owner, Mob target) {
        boolean weak = target.m_21233_() <= 26.0F || target.m_21223_() <= 16.0F;
        int ticks = weak ? 240 : 80;
        PUPPETS.add(new PuppetCurse(level.m_46472_(), owner.m_20148_(), target.m_20148_(), ticks, weak, false));
        target.getPersistentData().m_128379_("iModePuppetCursed", true);
        if (!weak) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 6, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 2, false, true, true));
            target.m_21557_(true);
        }
        level.m_8767_(WITCH_PURPLE, target.m_20185_(), target.m_20227_(0.6D), target.m_20189_(), 45, 0.45D, 0.70D, 0.45D, 0.04D);
    }

    /**
     * Picks the mob in a box swept 24 blocks along the look whose mid-height lies most nearly on
     * the look line; its cosine must beat 0.92, about 23 degrees off the line, and its distance
     * must be within 24. With no such mob it returns false and leaves existing channels alone.
     */
    public static boolean startPuppetChannel(ServerLevel level, ServerPlayer owner) {
        Vec3 eye = owner.m_146892_();
        Vec3 look = owner.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(24.0D));
        AABB box = owner.m_20191_().m_82369_(look.m_82490_(24.0D)).m_82400_(1.6D);
        Mob best = null;
        double bestDot = 0.92D;
        for (Mob mob : level.m_6443_(Mob.class, box, e -> e.m_6084_() && !e.m_20148_().equals(owner.m_20148_()))) {
            Vec3 to = mob.m_20182_().m_82520_(0.0D, mob.m_20206_() * 0.5D, 0.0D).m_82546_(eye);
            double len = to.m_82553_();
            if (len <= 0.01D || len > 24.0D) continue;
            double dot = to.m_82541_().m_82526_(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = mob;
            }
        }
        if (best == null) return false;
        // Ending the owner's old channels releases their mobs, if still in this level, before the
        // new one takes hold, keeping one channel per owner.
        PUPPET_CHANNELS.removeIf(c -> {
            if (!c.owner.equals(owner.m_20148_())) return false;
            if (c.dimension.equals(level.m_46472_()) && level.m_8791_(c.target) instanceof Mob old) {
                old.m_21557_(false);
                old.getPersistentData().m_128473_("iModePuppetChanneled");
            }
            return true;
        });
        best.m_21557_(true);
        best.getPersistentData().m_128379_("iModePuppetChanneled", true);
        // The 600-tick effect matches the channel length; tickPuppetChannels also re-applies a
        // 12-tick copy each tick.
        best.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19619_, 600, 0, false, false, true));
        PUPPET_CHANNELS.add(new PuppetChannel(level.m_46472_(), owner.m_20148_(), best.m_20148_(), 600));
        level.m_8767_(WITCH_PURPLE, best.m_20185_(), best.m_20227_(0.65D), best.m_20189_(), 80, 0.5D, 0.8D, 0.5D, 0.04D);
        return true;
    }

    /**
     * For each of the owner's channels in its current level, steers the live mob toward a point 8
     * blocks along the look, or 1.2 blocks short of the first block the look ray meets within 18.
     * Motion is set to 35% of the gap on each call, so a mob 10 blocks off gets 3.5, shrinking as
     * it closes in.
     */
    public static void updatePuppetChannel(ServerPlayer owner) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        for (PuppetChannel channel : PUPPET_CHANNELS) {
            if (!channel.owner.equals(owner.m_20148_()) || !channel.dimension.equals(level.m_46472_())) continue;
            Entity e = level.m_8791_(channel.target);
            if (!(e instanceof Mob mob) || !mob.m_6084_()) continue;
                Vec3 eye = owner.m_146892_();
                Vec3 look = owner.m_20154_().m_82541_();
                Vec3 target = eye.m_82549_(look.m_82490_(8.0D));
                net.minecraft.world.phys.BlockHitResult hit = level.m_45547_(new net.minecraft.world.level.ClipContext(eye, eye.m_82549_(look.m_82490_(18.0D)),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, owner));
                if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) target = hit.m_82450_().m_82546_(look.m_82490_(1.2D));
                Vec3 current = mob.m_20182_();
                Vec3 move = target.m_82546_(current).m_82490_(0.35D);
                mob.m_20256_(move);
                mob.f_19864_ = true;
                mob.m_21557_(true);
                if (level.m_46467_() % 5L == 0L) level.m_8767_(WITCH_PURPLE, mob.m_20185_(), mob.m_20227_(0.75D), mob.m_20189_(), 6, 0.35D, 0.45D, 0.35D, 0.02D);
        }
    }

    /**
     * Releases every channel of the owner in its current level; with knockback the mob is thrown
     * along the look at 2.6 with 0.35 added upward. Entries are removed even when the mob is not
     * found.
     */
    public static void stopPuppetChannel(ServerPlayer owner, boolean knockback) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        Iterator<PuppetChannel> it = PUPPET_CHANNELS.iterator();
        while (it.hasNext()) {
            PuppetChannel channel = it.next();
            if (!channel.owner.equals(owner.m_20148_()) || !channel.dimension.equals(level.m_46472_())) continue;
            Entity e = level.m_8791_(channel.target);
            if (e instanceof Mob mob) {
                mob.m_21557_(false);
                mob.getPersistentData().m_128473_("iModePuppetChanneled");
                if (knockback) {
                    Vec3 throwVec = owner.m_20154_().m_82541_().m_82490_(2.6D).m_82520_(0.0D, 0.35D, 0.0D);
                    mob.m_20256_(throwVec);
                    mob.f_19864_ = true;
                }
            }
            it.remove();
        }
    }

    /**
     * Ends a channel, releasing the mob if found, when the mob is missing, the owner is offline,
     * dead or fails m_6117_, or the count has run out. The post-decrement lets a 600-tick channel
     * live 600 ticks and end on the 601st check. While it lives, a 12-tick effect copy is
     * re-applied, so it lapses soon after the channel ends.
     */
    private static void tickPuppetChannels(ServerLevel level) {
        Iterator<PuppetChannel> it = PUPPET_CHANNELS.iterator();
        while (it.hasNext()) {
            PuppetChannel channel = it.next();
            if (!channel.dimension.equals(level.m_46472_())) continue;
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(channel.owner);
            Entity e = level.m_8791_(channel.target);
            if (!(e instanceof Mob mob) || owner == null || !owner.m_6084_() || !owner.m_6117_() || channel.ticks-- <= 0) {
                if (e instanceof Mob m) {
                    m.m_21557_(false);
                    m.getPersistentData().m_128473_("iModePuppetChanneled");
                }
                it.remove();
                continue;
            }
            mob.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19619_, 12, 0, false, false, true));
        }
    }

    /**
     * Clears fluid in a 5 by 3 by 5 box around the centre, counting only source states in the
     * tested fluid tag. A state of block f_49990_ becomes f_50016_; any other state with the
     * boolean property f_61362_ has it set false; anything else is left. The particle count is
     * five per cleared block, at least 8.
     */
    public static void droughtTouch(ServerLevel level, Vec3 center, Player owner) {
        BlockPos origin = BlockPos.m_274446_(center);
        int removed = 0;
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-2, -1, -2), origin.m_7918_(2, 1, 2))) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_) || !state.m_60819_().m_76170_()) continue;
            if (state.m_60713_(Blocks.f_49990_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                removed++;
            } else if (state.m_61138_(BlockStateProperties.f_61362_)) {
                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61362_, false), 3);
                removed++;
            }
        }
        level.m_8767_(ParticleTypes.f_123762_, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_, Math.max(8, removed * 5), 1.2D, 0.35D, 1.2D, 0.04D);
    }

    /**
     * Replaces any earlier debt of this owner, so one target at a time takes redirected damage,
     * for 600 ticks.
     */
    public static void addDebtOfFlesh(ServerLevel level, ServerPlayer owner, LivingEntity target) {
        DEBTS.removeIf(d -> d.owner.equals(owner.m_20148_()));
        DEBTS.add(new DebtOfFlesh(level.m_46472_(), owner.m_20148_(), target.m_20148_(), 600));
        target.getPersistentData().m_128379_("iModeDebtOfFleshMarked", true);
        level.m_8767_(BLOOD_RED, target.m_20185_(), target.m_20227_(0.7D), target.m_20189_(), 55, 0.45D, 0.7D, 0.45D, 0.025D);
    }

    /**
     * Starts a timed witch sight: 1200 ticks of entry, night vision, HUD and block highlights at
     * once. Calling again adds a second entry rather than extending the first.
     */
    public static void addWitchSight(ServerLevel level, ServerPlayer player) {
        WITCH_SIGHTS.add(new WitchSight(level.m_46472_(), player.m_20148_(), 1200, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 1200, 0, false, true, true));
        IModeNetworking.sendToPlayer(player, new WitchSightHudS2CPacket(1200));
        sendWitchSightXray(level, player, 1200);
    }

    /**
     * A toggled entry already in this level only gets its night vision and HUD refreshed; one left
     * in another level is removed and replaced for this level. A new entry starts with 40 ticks to
     * its next refresh and sends a 100-tick highlight scan.
     */
    public static void activateToggledWitchSight(ServerLevel level, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        for (int i = 0; i < WITCH_SIGHTS.size(); i++) {
            WitchSight sight = WITCH_SIGHTS.get(i);
            if (!sight.toggle || !sight.player.equals(playerId)) continue;
            if (sight.dimension.equals(level.m_46472_())) {
                refreshToggledWitchSightNightVision(player);
                IModeNetworking.sendToPlayer(player, new WitchSightHudS2CPacket(WITCH_SIGHT_HUD_REFRESH_TICKS));
                return;
            }
            WITCH_SIGHTS.remove(i);
            break;
        }

        WITCH_SIGHTS.add(new WitchSight(level.m_46472_(), playerId, WITCH_SIGHT_BLOCK_HIGHLIGHT_REFRESH_TICKS, true));
        refreshToggledWitchSightNightVision(player);
        IModeNetworking.sendToPlayer(player, new WitchSightHudS2CPacket(WITCH_SIGHT_HUD_REFRESH_TICKS));
        sendWitchSightXray(level, player, WITCH_SIGHT_BLOCK_HIGHLIGHT_TICKS);
    }

    /**
     * Night vision and the HUD are cleared only when a toggled entry was removed and no other
     * active sight of the player remains in its level, so a running timed sight keeps both.
     */
    public static void deactivateToggledWitchSight(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        boolean removed = WITCH_SIGHTS.removeIf(sight -> sight.toggle && sight.player.equals(playerId));
        if (!removed) return;
        if (!hasWitchSight(player)) {
            IModeNetworking.sendToPlayer(player, new WitchSightHudS2CPacket(0));
            player.m_21195_(MobEffects.f_19611_);
        }
    }

    /**
     * Toggled entries always count, timed ones only while their ticks are above zero, and only
     * entries of the player's current level match.
     */
    public static boolean hasWitchSight(ServerPlayer player) {
        for (WitchSight sight : WITCH_SIGHTS) {
            if (!sight.toggle && sight.ticks <= 0) continue;
            if (sight.dimension.equals(player.m_9236_().m_46472_()) && sight.player.equals(player.m_20148_())) return true;
        }
        return false;
    }

    /**
     * Outside dungeon levels, collects chalk glyphs in a box 65 by 33 by 65 blocks, 139,425
     * positions, around the player, and sends as warnings the missing focus spots plus glyphs that
     * fail m_60710_ or belong to no complete shape. The glyph loop stops adding once the list
     * reaches 420.
     */
    private static void sendWitchSightXray(ServerLevel level, ServerPlayer player, int durationTicks) {
        if (ModDimensions.isDungeon(level)) {
            sendDungeonWitchSightXray(level, player, durationTicks);
            return;
        }
        Map<BlockPos, BlockState> nearbyGlyphs = new HashMap<>();
        BlockPos center = player.m_20183_();
        for (BlockPos scan : BlockPos.m_121940_(center.m_7918_(-32, -16, -32), center.m_7918_(32, 16, 32))) {
            BlockPos pos = scan.m_7949_();
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof ChalkGlyphBlock) {
                nearbyGlyphs.put(pos, state);
            }
        }

        WitchSightScanResult scanResult = detectWitchSightShapeGlyphs(level, nearbyGlyphs);
        Set<BlockPos> validShapeGlyphs = scanResult.validGlyphs();
        List<BlockPos> warnings = new ArrayList<>(scanResult.missingFocuses());
        for (Map.Entry<BlockPos, BlockState> entry : nearbyGlyphs.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();
            boolean cannotSurvive = !state.m_60710_(level, pos);
            boolean looseGlyph = !validShapeGlyphs.contains(pos);
            if (cannotSurvive || looseGlyph) {
                warnings.add(pos);
                if (warnings.size() >= 420) break;
            }
        }

        // Glyph warnings go in the second list and the first stays empty; the dungeon variant does
        // the reverse.
        IModeNetworking.sendToPlayer(player, new CaveWhisperXrayS2CPacket(List.of(), warnings, durationTicks, 100));
    }

    /**
     * In dungeon levels scans a larger box, 97 by 49 by 97 blocks, 461,041 positions, for chests
     * and magic mirrors, stops at 420 hits and sends them as targets.
     */
    private static void sendDungeonWitchSightXray(ServerLevel level, ServerPlayer player, int durationTicks) {
        List<BlockPos> dungeonTargets = new ArrayList<>();
        BlockPos center = player.m_20183_();
        for (BlockPos scan : BlockPos.m_121940_(center.m_7918_(-48, -24, -48), center.m_7918_(48, 24, 48))) {
            BlockPos pos = scan.m_7949_();
            BlockState state = level.m_8055_(pos);
            boolean chest = state.m_60734_() instanceof net.minecraft.world.level.block.ChestBlock;
            boolean mirror = state.m_60713_(com.nortevia.registry.ModBlocks.MAGIC_MIRROR.get());
            if (chest || mirror) {
                dungeonTargets.add(pos);
                if (dungeonTargets.size() >= 420) break;
            }
        }
        IModeNetworking.sendToPlayer(player, new CaveWhisperXrayS2CPacket(dungeonTargets, List.of(), durationTicks, 100));
    }

    /**
     * Glyphs that belong to a complete shape, and focus spots of complete floor shapes that have
     * no rite anchor.
     */
    private record WitchSightScanResult(Set<BlockPos> validGlyphs, Set<BlockPos> missingFocuses) {}

    /**
     * Works in two passes over the scanned glyphs. The first builds string keys by colour and
     * position: floor keys for glyphs facing up or with no FACING property, and wall keys that
     * also hold the facing for horizontal faces; other faces get no key. The second tests each
     * glyph against every circle and square size, the four cross rotations and, on floors, the
     * pentagram. Keys carry the colour, so a shape counts only when all its glyphs share one
     * colour.
     */
    private static WitchSightScanResult detectWitchSightShapeGlyphs(ServerLevel level, Map<BlockPos, BlockState> glyphStates) {
        Set<String> present = new HashSet<>();
        Set<String> wallPresent = new HashSet<>();
        for (Map.Entry<BlockPos, BlockState> entry : glyphStates.entrySet()) {
            String color = chalkColor(entry.getValue());
            if (color.isEmpty()) continue;
            BlockState state = entry.getValue();
            Direction face = state.m_61138_(ChalkGlyphBlock.FACING) ? state.m_61143_(ChalkGlyphBlock.FACING) : Direction.UP;
            if (face.m_122434_().m_122479_()) {
                wallPresent.add(wallGlyphShapeKey(color, face, entry.getKey()));
            } else if (face == Direction.UP) {
                present.add(glyphShapeKey(color, entry.getKey()));
            }
        }

        Set<BlockPos> valid = new HashSet<>();
        Set<BlockPos> missingFocuses = new HashSet<>();
        for (Map.Entry<BlockPos, BlockState> entry : glyphStates.entrySet()) {
            BlockPos glyphPos = entry.getKey();
            BlockState state = entry.getValue();
            String color = chalkColor(state);
            if (color.isEmpty()) continue;

            Direction face = state.m_61138_(ChalkGlyphBlock.FACING) ? state.m_61143_(ChalkGlyphBlock.FACING) : Direction.UP;
            if (face.m_122434_().m_122479_()) {
                for (int size : com.nortevia.ritual.RitualCirclePattern.allowedSizes()) {
                    markCompleteWallShapeContaining(glyphPos, face, color, com.nortevia.ritual.RitualCirclePattern.offsets(size), wallPresent, valid);
                }
                for (int size : com.nortevia.ritual.RitualSquarePattern.allowedSizes()) {
                    markCompleteWallShapeContaining(glyphPos, face, color, com.nortevia.ritual.RitualSquarePattern.offsets(size), wallPresent, valid);
                }
                for (List<BlockPos> offsets : crossOffsetVariants()) {
                    markCompleteWallShapeContaining(glyphPos, face, color, offsets, wallPresent, valid);
                }
                // Wall shapes get no focus check, so walls add nothing to the missing-focus set.
                continue;
            }
            if (face != Direction.UP) continue;

            for (int size : com.nortevia.ritual.RitualCirclePattern.allowedSizes()) {
                // Circles, squares and crosses take a one-entry focus list, while the pentagram
                // supplies its own focus slots.
                markCompleteShapeContaining(level, glyphPos, color, com.nortevia.ritual.RitualCirclePattern.offsets(size),
                        present, valid, missingFocuses, List.of(BlockPos.f_121853_));
            }
            for (int size : com.nortevia.ritual.RitualSquarePattern.allowedSizes()) {
                markCompleteShapeContaining(level, glyphPos, color, com.nortevia.ritual.RitualSquarePattern.offsets(size),
                        present, valid, missingFocuses, List.of(BlockPos.f_121853_));
            }
            for (List<BlockPos> offsets : crossOffsetVariants()) {
                markCompleteShapeContaining(level, glyphPos, color, offsets, present, valid, missingFocuses, List.of(BlockPos.f_121853_));
            }
            markCompleteShapeContaining(level, glyphPos, color, com.nortevia.ritual.PentagramPattern.glyphOffsets(), present, valid,
                    missingFocuses, com.nortevia.ritual.PentagramPattern.focusSlotOffsets());
        }
        return new WitchSightScanResult(valid, missingFocuses);
    }

    /**
     * Tries each pattern offset as the spot this glyph fills: the origin is the glyph minus that
     * offset in x and z, and the placement is complete when every offset from that origin, at the
     * glyph's height, holds a same-colour floor glyph. With offsets (0,0) and (1,0) and a glyph at
     * x 5, z 5, the first try expects x 5 and 6, the second x 4 and 5. Only the first complete
     * placement is used.
     */
    private static void markCompleteShapeContaining(ServerLevel level, BlockPos glyphPos, String color, List<BlockPos> offsets,
            Set<String> present, Set<BlockPos> valid, Set<BlockPos> missingFocuses, List<BlockPos> focusOffsets) {
        if (offsets.isEmpty()) return;
        for (BlockPos anchorOffset : offsets) {
            BlockPos candidateOrigin = glyphPos.m_7918_(-anchorOffset.m_123341_(), 0, -anchorOffset.m_123343_());
            boolean complete = true;
            for (BlockPos offset : offsets) {
                BlockPos expected = candidateOrigin.m_7918_(offset.m_123341_(), 0, offset.m_123343_());
                if (!present.contains(glyphShapeKey(color, expected))) {
                    complete = false;
                    break;
                }
            }
            if (complete) {
                for (BlockPos offset : offsets) {
                    valid.add(candidateOrigin.m_7918_(offset.m_123341_(), 0, offset.m_123343_()).m_7949_());
                }
                boolean hasFocus = false;
                // One rite anchor in any focus slot is enough; focus offsets keep their y, unlike
                // glyph offsets.
                for (BlockPos focusOffset : focusOffsets) {
                    BlockPos focusPos = candidateOrigin.m_7918_(focusOffset.m_123341_(), focusOffset.m_123342_(), focusOffset.m_123343_());
                    if (level.m_8055_(focusPos).m_60734_() instanceof com.nortevia.block.RiteAnchorBlock) {
                        hasFocus = true;
                        break;
                    }
                }
                // Without an anchor every focus slot of the shape is reported, not just one; an
                // empty focus list reports nothing.
                if (!hasFocus && !focusOffsets.isEmpty()) {
                    for (BlockPos focusOffset : focusOffsets) {
                        missingFocuses.add(candidateOrigin.m_7918_(focusOffset.m_123341_(), focusOffset.m_123342_(), focusOffset.m_123343_()).m_7949_());
                    }
                }
                return;
            }
        }
    }

    /** Checks a circle/square/cross shape to which this glyph belongs on a wall surface. */
    private static void markCompleteWallShapeContaining(BlockPos glyphPos, Direction face, String color, List<BlockPos> offsets,
            Set<String> present, Set<BlockPos> valid) {
        // Same search as the floor version, but positions map onto the wall plane through
        // wallOriginFor and wallPosition, keys include the facing, and the first complete
        // placement returns with no focus check.
        if (offsets.isEmpty()) return;
        for (BlockPos anchorOffset : offsets) {
            BlockPos candidateOrigin = wallOriginFor(glyphPos, face, anchorOffset);
            boolean complete = true;
            for (BlockPos offset : offsets) {
                BlockPos expected = wallPosition(candidateOrigin, face, offset);
                if (!present.contains(wallGlyphShapeKey(color, face, expected))) {
                    complete = false;
                    break;
                }
            }
            if (complete) {
                for (BlockPos offset : offsets) {
                    valid.add(wallPosition(candidateOrigin, face, offset).m_7949_());
                }
                return;
            }
        }
    }

    /**
     * Inverts wallPosition by subtracting the offset as laid on the wall plane, so the glyph
     * becomes that offset's spot in the shape.
     */
    private static BlockPos wallOriginFor(BlockPos glyphPos, Direction face, BlockPos offset) {
        return face.m_122434_() == Direction.Axis.Z
                ? glyphPos.m_7918_(-offset.m_123341_(), -offset.m_123343_(), 0)
                : glyphPos.m_7918_(0, -offset.m_123343_(), -offset.m_123341_());
    }

    /**
     * Lays a pattern's x and z onto a wall: on a Z-axis face x stays x and pattern z becomes
     * height; on an X-axis face pattern x becomes world z. Offset (2, 0, 1) from origin (0, 64, 0)
     * gives (2, 65, 0) on a Z-axis face and (0, 65, 2) on an X-axis face.
     */
    private static BlockPos wallPosition(BlockPos origin, Direction face, BlockPos offset) {
        return face.m_122434_() == Direction.Axis.Z
                ? origin.m_7918_(offset.m_123341_(), offset.m_123343_(), 0)
                : origin.m_7918_(0, offset.m_123343_(), offset.m_123341_());
    }

    /**
     * The size-3 cross in all four quarter turns, rebuilt on every call.
     */
    private static List<List<BlockPos>> crossOffsetVariants() {
        List<BlockPos> offsets = com.nortevia.ritual.RitualCrossPattern.offsets(3);
        return List.of(offsets, rotateOffsets(offsets, 1), rotateOffsets(offsets, 2), rotateOffsets(offsets, 3));
    }

    /**
     * Rotates offsets about the origin in the x-z plane; quarterTurns & 3 folds any count into
     * 0..3, so -1 acts as 3. One quarter turn maps (x, z) to (-z, x): (1, 0) becomes (0, 1) and
     * (0, 1) becomes (-1, 0). Rotated offsets get y 0, while zero turns keep them as given.
     */
    private static List<BlockPos> rotateOffsets(List<BlockPos> offsets, int quarterTurns) {
        List<BlockPos> rotated = new ArrayList<>();
        for (BlockPos offset : offsets) {
            BlockPos pos = switch (quarterTurns & 3) {
                case 1 -> new BlockPos(-offset.m_123343_(), 0, offset.m_123341_());
                case 2 -> new BlockPos(-offset.m_123341_(), 0, -offset.m_123343_());
                case 3 -> new BlockPos(offset.m_123343_(), 0, -offset.m_123341_());
                default -> offset;
            };
            rotated.add(pos);
        }
        return rotated;
    }

    /**
     * Reads the colour from the block's registry path prefix; non-chalk blocks and unknown
     * prefixes give an empty string, which both detection passes skip.
     */
    private static String chalkColor(BlockState state) {
        if (!(state.m_60734_() instanceof ChalkGlyphBlock)) return "";
        String path = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        if (path.startsWith("white_chalk_glyph_")) return "white";
        if (path.startsWith("purple_chalk_glyph_")) return "purple";
        if (path.startsWith("yellow_chalk_glyph_")) return "yellow";
        if (path.startsWith("cyan_chalk_glyph_")) return "cyan";
        if (path.startsWith("black_chalk_glyph_")) return "black";
        if (path.startsWith("red_chalk_glyph_")) return "red";
        return "";
    }

    /**
     * Keys glyphs by colour and exact position, such as white@10,64,-3, so one set lookup tests
     * colour and place together.
     */
    private static String glyphShapeKey(String color, BlockPos pos) {
        return color + "@" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Puts the facing's m_122433_ text between colour and position, so glyph keys of different
     * facings never match.
     */
    private static String wallGlyphShapeKey(String color, Direction face, BlockPos pos) {
        return color + "@" + face.m_122433_() + "@" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Defaults: 8 crows, base damage 4, all spawned at once, and every living entity acceptable as
     * prey.
     */
    public static void addCrowSwarm(ServerLevel level, ServerPlayer owner, LivingEntity target, Vec3 fallbackCenter) {
        addCrowSwarm(level, owner, target, fallbackCenter, 8, CROW_SWARM_BASE_DAMAGE, 0, living -> true);
    }

    /** The crows attack only the living entities the prey test takes. */
    public static void addCrowSwarm(ServerLevel level, ServerPlayer owner, LivingEntity target, Vec3 fallbackCenter,
            int amount, float strength, int spawnTicks, java.util.function.Predicate<LivingEntity> prey) {
        // Amount is clamped to 1..10, spawn ticks to at least 0 and strength to at least 1. The
        // centre sits at three quarters of the target's height, or at the fallback point with no
        // target, and the swarm lives 160 ticks plus its spawn window.
        int safeAmount = Math.max(1, Math.min(10, amount));
        int safeSpawnTicks = Math.max(0, spawnTicks);
        Vec3 center = target == null ? fallbackCenter : target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.75D, 0.0D);
        CrowSwarm swarm = new CrowSwarm(level.m_46472_(), owner.m_20148_(), target == null ? null : target.m_20148_(), center,
                new ArrayList<>(), 160 + safeSpawnTicks, safeAmount, Math.max(1.0F, strength), safeSpawnTicks, level.m_46467_());
        // The prey test is set after construction, replacing the record's default that accepts
        // everything.
        swarm.prey = prey;
        CROW_SWARMS.add(swarm);
        // Crows due at the cast are spawned right away; with no spawn window that is the whole
        // swarm.
        spawnCrowSwarmDue(level, swarm);
        level.m_8767_(CROW_BLACK, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, Math.max(8, safeAmount * 6), 1.8D, 1.2D, 1.8D, 0.08D);
    }

    /**
     * Spreads spawns over the window: desired is ceil((elapsed + 1) × total / spawnTicks), capped
     * at the total. With 10 crows over 20 ticks the cast tick wants 1, elapsed 9 wants 5 and
     * elapsed 19 all 10. The loop stops when an attempt adds no crow, as when the owner is not a
     * ServerPlayer in this level.
     */
    private static void spawnCrowSwarmDue(ServerLevel level, CrowSwarm swarm) {
        long elapsed = Math.max(0L, level.m_46467_() - swarm.startedTick);
        int desired = swarm.spawnTicks <= 0
                ? swarm.totalAmount
                : Math.min(swarm.totalAmount, (int)Math.ceil((double)(elapsed + 1L) * swarm.totalAmount / swarm.spawnTicks));
        while (swarm.crows.size() < desired) {
            int before = swarm.crows.size();
            spawnCrowSwarmCrow(level, swarm, before);
            if (swarm.crows.size() == before) break;
        }
    }

    /**
     * Places the crow at its even share of the circle by index, jittered by up to 0.35 radians,
     * 1.6 to 3.4 blocks out and up to 1.6 above the centre. It is tagged with the swarm flag and
     * owner UUID, marked as the owner's spell entity, and given the initial target if there is
     * one.
     */
    private static void spawnCrowSwarmCrow(ServerLevel level, CrowSwarm swarm, int index) {
        net.minecraft.world.entity.Entity ownerEntity = level.m_8791_(swarm.owner);
        if (!(ownerEntity instanceof ServerPlayer owner)) return;

        CrowEntity crow = ModEntities.CROW.get().m_20615_(level);
        if (crow == null) return;
        double angle = (Math.PI * 2.0D) * (index / (double)Math.max(1, swarm.totalAmount)) + level.f_46441_.m_188500_() * 0.35D;
        double radius = 1.6D + level.f_46441_.m_188500_() * 1.8D;
        crow.m_7678_(
                swarm.center.f_82479_ + Math.cos(angle) * radius,
                swarm.center.f_82480_ + level.f_46441_.m_188500_() * 1.6D,
                swarm.center.f_82481_ + Math.sin(angle) * radius,
                level.f_46441_.m_188501_() * 360.0F,
                0.0F
        );
        crow.getPersistentData().m_128379_("iModeCrowSwarm", true);
        crow.getPersistentData().m_128362_("iModeCrowSwarmOwner", swarm.owner);
        SpellDamageScaling.markSpellEntity(crow, owner, SpellDefinition.CROW_SWARM);
        level.m_7967_(crow);
        swarm.crows.add(crow.m_20148_());
        if (swarm.initialTarget != null) {
            swarm.targets.put(crow.m_20148_(), swarm.initialTarget);
        }
    }


    /**
     * Spawns 100 entities of type f_20549_ at the player's feet, fanned out 3.6 degrees apart with
     * small jitter and speeds from 0.18 to 0.40, each tagged and tracked for 360 ticks. Mobs
     * within 36 blocks whose m_5448_ is the player are retargeted round robin onto them, mob k
     * onto bait k mod 100, and flagged as redirected.
     */
    public static void deagro(ServerLevel level, ServerPlayer player) {
        List<LivingEntity> baitBats = new ArrayList<>();
        Vec3 feet = player.m_20182_();
        for (int i = 0; i < 100; i++) {
            net.minecraft.world.entity.Entity bat = net.minecraft.world.entity.EntityType.f_20549_.m_20615_(level);
            if (!(bat instanceof LivingEntity livingBat)) continue;
            double angle = (Math.PI * 2.0D) * i / 100.0D + level.f_46441_.m_188500_() * 0.18D;
            double speed = 0.18D + level.f_46441_.m_188500_() * 0.22D;
            bat.m_7678_(feet.f_82479_, feet.f_82480_ + 0.15D, feet.f_82481_, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            bat.m_20334_(Math.cos(angle) * speed, 0.10D + level.f_46441_.m_188500_() * 0.18D, Math.sin(angle) * speed);
            bat.getPersistentData().m_128379_("iModeDeagroBat", true);
            level.m_7967_(bat);
            bat.f_19864_ = true;
            baitBats.add(livingBat);
            DEAGRO_BATS.add(new DeagroBat(level.m_46472_(), bat.m_20148_(), 360));
        }
        if (!baitBats.isEmpty()) {
            int index = 0;
            for (Mob mob : level.m_6443_(Mob.class, player.m_20191_().m_82400_(36.0D), m -> m.m_6084_() && m.m_5448_() == player)) {
                LivingEntity bait = baitBats.get(index++ % baitBats.size());
                mob.m_6710_(bait);
                mob.m_21573_().m_26573_();
                mob.getPersistentData().m_128379_("iModeDeagroRedirected", true);
            }
        }
        level.m_8767_(CROW_BLACK, feet.f_82479_, feet.f_82480_ + 0.35D, feet.f_82481_, 160, 2.6D, 0.8D, 2.6D, 0.18D);
        level.m_8767_(ParticleTypes.f_123762_, feet.f_82479_, feet.f_82480_ + 0.35D, feet.f_82481_, 120, 2.2D, 0.6D, 2.2D, 0.12D);
    }

    /**
     * Smelts the block's own item. A block-item result whose default state fails m_60795_ replaces
     * the block in place; any other result is spawned at the spot after the block is cleared. It
     * returns false only when there is no result, which lets airFryer keep walking.
     */
    private static boolean airFryerBlock(ServerLevel level, BlockPos pos, BlockState state) {
        ItemStack source = new ItemStack(state.m_60734_().m_5456_());
        ItemStack result = airFryerItemResult(level, source);
        if (result.m_41619_()) return false;
        if (result.m_41720_() instanceof BlockItem blockItem) {
            BlockState replacement = blockItem.m_40614_().m_49966_();
            if (!replacement.m_60795_()) {
                level.m_7731_(pos, replacement, 3);
                return true;
            }
        }
        level.m_7471_(pos, false);
        Block.m_49840_(level, pos, result);
        return true;
    }

    /**
     * Runs the smelting lookup on a one-item copy, then multiplies the recipe output count by the
     * input count: five items of a one-output recipe yield five. Empty input, no recipe or an
     * empty output give the empty stack.
     */
    private static ItemStack airFryerItemResult(ServerLevel level, ItemStack input) {
        if (input.m_41619_()) return ItemStack.f_41583_;
        ItemStack single = input.m_41777_();
        single.m_41764_(1);
        Optional<SmeltingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44108_, new SimpleContainer(single), level);
        if (recipe.isEmpty()) return ItemStack.f_41583_;
        ItemStack result = recipe.get().m_8043_(level.m_9598_()).m_41777_();
        if (result.m_41619_()) return ItemStack.f_41583_;
        result.m_41764_(result.m_41613_() * input.m_41613_());
        return result;
    }

    /**
     * Prefers the target, then the block above, when its state passes m_247087_; returns null when
     * neither does.
     */
    private static BlockPos chooseLightPosition(ServerLevel level, BlockPos target) {
        if (level.m_8055_(target).m_247087_()) return target.m_7949_();
        BlockPos above = target.m_7494_();
        return level.m_8055_(above).m_247087_() ? above.m_7949_() : null;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only server players carry debts. The first debt of this player in its level with a live
        // target takes 35% of the hit and deals 1.25 times that to the target through spell
        // scaling: 10 incoming leaves 6.5 for the player and passes 4.375 on before scaling.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) return;
        for (DebtOfFlesh debt : DEBTS) {
            if (!debt.dimension.equals(level.m_46472_()) || !debt.owner.equals(player.m_20148_())) continue;
            Entity entity = level.m_8791_(debt.target);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) continue;
            float redirected = event.getAmount() * 0.35F;
            event.setAmount(Math.max(0.0F, event.getAmount() - redirected));
            SpellDamageScaling.hurt(level, player, target, redirected * 1.25F);
            level.m_8767_(BLOOD_RED, target.m_20185_(), target.m_20227_(0.5D), target.m_20189_(), 18, 0.35D, 0.45D, 0.35D, 0.02D);
            return;
        }
    }

    /**
     * True only while a zero-strength time field holds the entity; slowed or sped entities never
     * count.
     */
    public static boolean isFluxTimeStopped(net.minecraft.world.entity.Entity entity) {
        if (entity == null || !entity.m_6084_()) return false;
        FluxTimeState state = FLUX_TIME_STATES.get(entity.m_20148_());
        return state != null && state.frozen;
    }

    /**
     * These handlers cancel attacks, interactions, item use and block breaking by any entity
     * frozen by flux time; item use is cancelled only for event kinds that can be cancelled.
     */
    @SubscribeEvent
    public static void onFluxTimeAttackEntity(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        if (isFluxTimeStopped(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFluxTimeLivingAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // The attacker comes from the damage source, so frozen entities cannot deal damage, while
        // this handler still lets frozen victims be hit.
        net.minecraft.world.entity.Entity attacker = event.getSource().m_7639_();
        if (isFluxTimeStopped(attacker)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFluxTimeInteract(PlayerInteractEvent event) {
        if (isFluxTimeStopped(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFluxTimeUseItem(LivingEntityUseItemEvent event) {
        if (isFluxTimeStopped(event.getEntity()) && event.isCancelable()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFluxTimeBreakBlock(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        if (isFluxTimeStopped(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per server level at the end phase. Motion history is recorded before rewinds
        // step, so an entity being rewound is skipped, and flux time runs before flux gravity,
        // which reads the frozen set that time builds.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        tickSunburns(level);
        tickPocketChests(level);
        tickRedstonePulses(level);
        tickAreaSpells(level);
        tickPuppets(level);
        tickPuppetChannels(level);
        tickDebts(level);
        tickWitchSights(level);
        tickCrowSwarms(level);
        tickDeagroBats(level);
        tickChunkEffects(level);
        recordFluxMotionHistory(level);
        tickFluxRewinds(level);
        tickFluxTime(level);
        tickFluxGravity(level);
    }

    /**
     * Records one snapshot per tick for live living entities, projectiles and item entities,
     * skipping any being rewound so the replay is not written over the history. Histories keep the
     * newest 205.
     */
    private static void recordFluxMotionHistory(ServerLevel level) {
        for (net.minecraft.world.entity.Entity entity : level.m_8583_()) {
            if (!(entity instanceof LivingEntity) && !(entity instanceof Projectile) && !(entity instanceof ItemEntity)) continue;
            if (!entity.m_6084_()) continue;
            UUID id = entity.m_20148_();
            if (isRewinding(id)) continue;
            ArrayList<MotionSnapshot> history = FLUX_MOTION_HISTORY.computeIfAbsent(id, ignored -> new ArrayList<>());
            history.add(new MotionSnapshot(level.m_46472_(), entity.m_20182_(), entity.m_146908_(), entity.m_146909_(), entity.m_20184_()));
            while (history.size() > 205) history.remove(0);
        }
        // Drops empty histories and those whose newest snapshot is from this level while the
        // entity is no longer found here; histories last seen in other levels are left for those
        // levels.
        FLUX_MOTION_HISTORY.entrySet().removeIf(entry -> entry.getValue().isEmpty()
                || (entry.getValue().get(entry.getValue().size() - 1).dimension.equals(level.m_46472_())
                        && level.m_8791_(entry.getKey()) == null));
    }

    private static boolean isRewinding(UUID id) {
        for (FluxRewindTask task : FLUX_REWINDS) if (task.entity.equals(id)) return true;
        return false;
    }

    /**
     * Replays one snapshot per tick with no gravity and zero motion, so a 40-snapshot path takes
     * 40 ticks. When the path is used up or the entity is gone or dead, the saved no-gravity flag
     * and motion go back and the task ends.
     */
    private static void tickFluxRewinds(ServerLevel level) {
        Iterator<FluxRewindTask> it = FLUX_REWINDS.iterator();
        while (it.hasNext()) {
            FluxRewindTask task = it.next();
            if (!task.dimension.equals(level.m_46472_())) continue;
            net.minecraft.world.entity.Entity entity = level.m_8791_(task.entity);
            if (entity == null || !entity.m_6084_() || task.index >= task.path.size()) {
                if (entity != null) {
                    entity.m_20242_(task.originalNoGravity);
                    entity.m_20256_(task.originalMotion);
                    entity.f_19864_ = true;
                }
                it.remove();
                continue;
            }
            MotionSnapshot snapshot = task.path.get(task.index++);
            entity.m_20242_(true);
            entity.m_6021_(snapshot.position.f_82479_, snapshot.position.f_82480_, snapshot.position.f_82481_);
            entity.m_146922_(snapshot.yaw);
            entity.m_146926_(snapshot.pitch);
            entity.m_20256_(Vec3.f_82478_);
            entity.f_19864_ = true;
        }
    }

    /**
     * Counts this level's time fields down and drops expired ones before choosing what applies to
     * each entity in the remaining fields.
     */
    private static void tickFluxTime(ServerLevel level) {
        // Cleared first so the set holds only this tick's freezes when tickFluxGravity reads it.
        FLUX_TIME_STOPPED_THIS_TICK.clear();
        Iterator<FluxTimeField> fieldIterator = FLUX_TIME_FIELDS.iterator();
        while (fieldIterator.hasNext()) {
            FluxTimeField field = fieldIterator.next();
            if (!field.dimension.equals(level.m_46472_())) continue;
            if (--field.ticks <= 0) fieldIterator.remove();
        }

        // Where fields overlap, the higher timePriority wins: zero strength, priority 100, beats
        // any nonzero one, otherwise the larger magnitude wins, and ties keep the field found
        // first.
        Map<net.minecraft.world.entity.Entity, FluxTimeField> affected = new HashMap<>();
        for (FluxTimeField field : FLUX_TIME_FIELDS) {
            if (!field.dimension.equals(level.m_46472_())) continue;
            AABB bounds = timeBounds(level, field);
            for (net.minecraft.world.entity.Entity entity : level.m_6249_(null, bounds, Entity::m_6084_)) {
                FluxTimeField previous = affected.get(entity);
                if (previous == null || timePriority(field.strength) > timePriority(previous.strength)) affected.put(entity, field);
            }
        }

        Set<UUID> touched = new HashSet<>();
        for (Map.Entry<net.minecraft.world.entity.Entity, FluxTimeField> entry : affected.entrySet()) {
            net.minecraft.world.entity.Entity entity = entry.getKey();
            FluxTimeField field = entry.getValue();
            touched.add(entity.m_20148_());
            int strength = field.strength;

            if (entity instanceof ServerPlayer player) {
                if (strength > 0) {
                    // Players get a six-tick effect renewed each tick, amplifier (strength - 1) /
                    // 5 within 0..5: strength 12 gives 2, 1 to 5 give 0, 30 gives 5. Negative
                    // strengths use the other effect the same way.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 6, Math.max(0, Math.min(5, (strength - 1) / 5)), false, false));
                } else if (strength < 0) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6, Math.max(0, Math.min(5, (-strength - 1) / 5)), false, false));
                }
            }

            FluxTimeState state = FLUX_TIME_STATES.get(entity.m_20148_());
            // A state from another level is replaced, so held values never come from a different
            // dimension.
            if (state == null || !state.dimension.equals(level.m_46472_())) {
                state = new FluxTimeState(level.m_46472_(), entity);
                FLUX_TIME_STATES.put(entity.m_20148_(), state);
            }

            // An entity frozen earlier that now sits in a nonzero field is released first and its
            // held values reset to the present.
            if (strength != 0 && state.frozen) {
                restoreFluxTimeState(entity, state, true);
                state.heldPosition = entity.m_20182_();
                state.heldTickCount = entity.f_19797_;
            }

            if (strength == 0) {
                freezeFluxTimeEntity(entity, state);
                FLUX_TIME_STOPPED_THIS_TICK.add(entity.m_20148_());
                continue;
            }

            // Slowed non-players move only on game ticks divisible by 1 + ceil(|strength| × 9 /
            // 30): -30 gives 10, -10 gives 4, -1 gives 2. On those ticks the current position
            // becomes the new hold; on all others the entity is pinned back to it with zero motion
            // and its held tick count.
            if (strength < 0 && !(entity instanceof ServerPlayer)) {
                int interval = 1 + (int)Math.ceil(Math.abs(strength) * 9.0D / 30.0D);
                if (level.m_46467_() % interval == 0L) {
                    state.heldPosition = entity.m_20182_();
                    state.savedMotion = entity.m_20184_();
                    state.heldTickCount = entity.f_19797_;
                    continue;
                }
                entity.m_6021_(state.heldPosition.f_82479_, state.heldPosition.f_82480_, state.heldPosition.f_82481_);
                entity.f_19797_ = state.heldTickCount;
                entity.m_20256_(Vec3.f_82478_);
                entity.f_19789_ = 0.0F;
                entity.f_19864_ = true;
                continue;
            }

            // Sped non-players get strength / 10 extra m_8119_ calls, plus one more with chance
            // (strength % 10) / 10, at most 3: strength 15 gives 1 or, half the time, 2, and 30
            // gives 3.
            if (strength > 0 && !(entity instanceof ServerPlayer)) {
                int extra = strength / 10;
                if (level.f_46441_.m_188503_(10) < strength % 10) extra++;
                for (int i = 0; i < Math.min(3, extra) && entity.m_6084_(); i++) entity.m_8119_();
                state.heldPosition = entity.m_20182_();
                state.savedMotion = entity.m_20184_();
                state.heldTickCount = entity.f_19797_;
                continue;
            }

            // Players in slowing or speeding fields only get the effect, and their held values
            // follow them.
            state.heldPosition = entity.m_20182_();
            state.savedMotion = entity.m_20184_();
            state.heldTickCount = entity.f_19797_;
        }

        // Any state of this level not touched this tick is restored with its saved motion and
        // removed, which is how entities leave a frozen field.
        Iterator<Map.Entry<UUID, FluxTimeState>> states = FLUX_TIME_STATES.entrySet().iterator();
        while (states.hasNext()) {
            Map.Entry<UUID, FluxTimeState> entry = states.next();
            FluxTimeState state = entry.getValue();
            if (!state.dimension.equals(level.m_46472_()) || touched.contains(entry.getKey())) continue;
            net.minecraft.world.entity.Entity entity = level.m_8791_(entry.getKey());
            if (entity != null) restoreFluxTimeState(entity, state, true);
            states.remove();
        }
    }

    /**
     * Held values and the gravity and AI flags are captured only on the first frozen tick, so
     * later ticks keep pinning the entity to where it was frozen.
     */
    private static void freezeFluxTimeEntity(net.minecraft.world.entity.Entity entity, FluxTimeState state) {
        if (!state.frozen) {
            state.heldPosition = entity.m_20182_();
            state.savedMotion = entity.m_20184_();
            state.heldTickCount = entity.f_19797_;
            state.originalNoGravity = entity.m_20068_();
            state.originalNoAi = entity instanceof Mob mob && mob.m_21525_();
            state.frozen = true;
        }
        entity.m_6021_(state.heldPosition.f_82479_, state.heldPosition.f_82480_, state.heldPosition.f_82481_);
        entity.f_19797_ = state.heldTickCount;
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20242_(true);
        entity.f_19789_ = 0.0F;
        entity.f_19864_ = true;
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
    }

    /**
     * Flags go back only for a state that froze the entity; motion is restored whenever
     * restoreMotion is true.
     */
    private static void restoreFluxTimeState(net.minecraft.world.entity.Entity entity, FluxTimeState state, boolean restoreMotion) {
        if (state.frozen) {
            entity.m_20242_(state.originalNoGravity);
            if (entity instanceof Mob mob) mob.m_21557_(state.originalNoAi);
            state.frozen = false;
        }
        if (restoreMotion) {
            entity.m_20256_(state.savedMotion);
            entity.f_19864_ = true;
        }
    }

    /**
     * Strength 0 gets 100, above the largest magnitude of 30, so freezing beats any other field.
     */
    private static int timePriority(int strength) {
        return strength == 0 ? 100 : Math.abs(strength);
    }

    /**
     * Covers chunkArea chunks per side around the field's chunk, leaning negative for even sizes:
     * area 3 spans offsets -1..1 and area 4 spans -2..1. For chunk (2, 5) and area 3 the box runs
     * x 16 to 64 and z 64 to 112 over the full build height.
     */
    private static AABB timeBounds(ServerLevel level, FluxTimeField field) {
        int minOffset = -(field.chunkArea / 2);
        int maxOffset = minOffset + field.chunkArea - 1;
        int minX = (field.chunkX + minOffset) << 4;
        int minZ = (field.chunkZ + minOffset) << 4;
        int maxX = ((field.chunkX + maxOffset) + 1) << 4;
        int maxZ = ((field.chunkZ + maxOffset) + 1) << 4;
        return new AABB(minX, level.m_141937_(), minZ, maxX, level.m_151558_(), maxZ);
    }

    /**
     * Counts fields down, then gives each entity the field whose strength lies farthest from the
     * neutral 9. Strength 0 only sets no gravity; negatives set no gravity and add |strength| ×
     * 0.011 upward, at most 0.35, so -10 adds 0.11; 1 to 8 add (9 - strength) × 0.0075 upward, and
     * 10 and above add (strength - 9) × 0.009 downward, 18 giving -0.081.
     */
    private static void tickFluxGravity(ServerLevel level) {
        Iterator<FluxGravityField> fieldIterator = FLUX_GRAVITY_FIELDS.iterator();
        while (fieldIterator.hasNext()) {
            FluxGravityField field = fieldIterator.next();
            if (!field.dimension.equals(level.m_46472_())) continue;
            if (--field.ticks <= 0) fieldIterator.remove();
        }

        Map<net.minecraft.world.entity.Entity, FluxGravityField> affected = new HashMap<>();
        for (FluxGravityField field : FLUX_GRAVITY_FIELDS) {
            if (!field.dimension.equals(level.m_46472_())) continue;
            BlockPos fieldCenter = BlockPos.m_274446_(field.center);
            // The column is blockArea blocks wide around the centre block, over the full build
            // height.
            int radius = field.blockArea / 2;
            AABB bounds = new AABB(
                    fieldCenter.m_123341_() - radius, level.m_141937_(), fieldCenter.m_123343_() - radius,
                    fieldCenter.m_123341_() + radius + 1.0D, level.m_151558_(), fieldCenter.m_123343_() + radius + 1.0D
            );
            for (net.minecraft.world.entity.Entity entity : level.m_6249_(null, bounds, Entity::m_6084_)) {
                FluxGravityField previous = affected.get(entity);
                // Ties in distance from 9 keep the field found first.
                if (previous == null || Math.abs(field.strength - 9) > Math.abs(previous.strength - 9)) affected.put(entity, field);
            }
        }

        Set<UUID> touchedNoGravity = new HashSet<>();
        for (Map.Entry<net.minecraft.world.entity.Entity, FluxGravityField> entry : affected.entrySet()) {
            net.minecraft.world.entity.Entity entity = entry.getKey();
            // Entities frozen by flux time this tick are skipped but kept in the touched set, so
            // the cleanup below does not hand back a saved flag while freezing holds gravity off.
            if (FLUX_TIME_STOPPED_THIS_TICK.contains(entity.m_20148_())) {
                touchedNoGravity.add(entity.m_20148_());
                continue;
            }
            FluxGravityField field = entry.getValue();
            int strength = field.strength;
            Vec3 motion = entity.m_20184_();

            if (strength == 0) {
                // putIfAbsent keeps the flag from before the first weightless tick, not the true
                // value set here on later ticks.
                FLUX_GRAVITY_ORIGINAL_NO_GRAVITY.putIfAbsent(entity.m_20148_(), entity.m_20068_());
                entity.m_20242_(true);
                touchedNoGravity.add(entity.m_20148_());
            } else if (strength < 0) {
                FLUX_GRAVITY_ORIGINAL_NO_GRAVITY.putIfAbsent(entity.m_20148_(), entity.m_20068_());
                entity.m_20242_(true);
                touchedNoGravity.add(entity.m_20148_());
                entity.m_20256_(motion.m_82520_(0.0D, Math.min(0.35D, Math.abs(strength) * 0.011D), 0.0D));
            } else {
                // Any positive strength, including the neutral 9, gives back the saved flag first.
                Boolean originalNoGravity = FLUX_GRAVITY_ORIGINAL_NO_GRAVITY.remove(entity.m_20148_());
                if (originalNoGravity != null) entity.m_20242_(originalNoGravity);
                if (strength < 9) {
                    entity.m_20256_(motion.m_82520_(0.0D, (9 - strength) * 0.0075D, 0.0D));
                } else if (strength > 9) {
                    entity.m_20256_(motion.m_82520_(0.0D, -(strength - 9) * 0.009D, 0.0D));
                }
            }

            // At 18 and above, upward motion of living entities is cancelled while the block below
            // passes m_280555_. Once every 20 ticks, staggered by UUID hash, blocks under them
            // break: one layer from the two tags, or two layers at 27 and above where f_50069_
            // also breaks, never f_152550_. Damage is 8, or 14 at 27 and above, only if something
            // broke.
            if (strength >= 18 && entity instanceof LivingEntity living) {
                BlockPos below = living.m_20183_().m_7495_();
                if (living.m_20184_().f_82480_ > 0.0D && level.m_8055_(below).m_280555_()) {
                    living.m_20334_(living.m_20184_().f_82479_, 0.0D, living.m_20184_().f_82481_);
                }
                if (Math.floorMod(level.m_46467_() + living.m_20148_().hashCode(), 20L) == 0L && level.m_8055_(below).m_280555_()) {
                    int depth = strength >= 27 ? 2 : 1;
                    boolean broke = false;
                    for (int i = 0; i < depth; i++) {
                        BlockPos pos = below.m_6625_(i);
                        BlockState state = level.m_8055_(pos);
                        boolean soft = state.m_204336_(BlockTags.f_144280_) || state.m_204336_(BlockTags.f_144274_);
                        boolean stone = strength >= 27 && state.m_60713_(Blocks.f_50069_);
                        if ((soft || stone) && !state.m_60713_(Blocks.f_152550_)) {
                            level.m_46961_(pos, true);
                            broke = true;
                        }
                    }
                    if (broke) SpellDamageScaling.hurt(level, field.owner, living, strength >= 27 ? 14.0F : 8.0F);
                }
            }
            entity.f_19864_ = true;
        }

        // Any entity of this level not kept weightless by a field this tick gets its saved flag
        // back, and the entry is removed; entries of other levels' entities are left to them.
        Iterator<Map.Entry<UUID, Boolean>> gravityIterator = FLUX_GRAVITY_ORIGINAL_NO_GRAVITY.entrySet().iterator();
        while (gravityIterator.hasNext()) {
            Map.Entry<UUID, Boolean> entry = gravityIterator.next();
            if (touchedNoGravity.contains(entry.getKey())) continue;
            net.minecraft.world.entity.Entity entity = level.m_8791_(entry.getKey());
            if (entity == null) continue;
            entity.m_20242_(entry.getValue());
            gravityIterator.remove();
        }
    }

    /**
     * Each tick shows particles; when the decremented count is divisible by 10, every live entity
     * but the owner within 3.2 blocks sideways and 2.5 vertically takes 2 spell damage and
     * m_20254_(2). At zero the light is put back and the zone removed.
     */
    private static void tickSunburns(ServerLevel level) {
        Iterator<SunburnZone> it = SUNBURNS.iterator();
        while (it.hasNext()) {
            SunburnZone zone = it.next();
            if (!zone.dimension.equals(level.m_46472_())) continue;
            zone.ticks--;
            level.m_8767_(ParticleTypes.f_123810_, zone.position.f_82479_, zone.position.f_82480_ + 1.0D, zone.position.f_82481_, 18, 1.8D, 2.4D, 1.8D, 0.03D);
            level.m_8767_(ParticleTypes.f_123744_, zone.position.f_82479_, zone.position.f_82480_ + 0.2D, zone.position.f_82481_, 8, 1.8D, 0.2D, 1.8D, 0.01D);
            if (zone.ticks % 10 == 0) {
                AABB area = new AABB(zone.position, zone.position).m_82377_(3.2D, 2.5D, 3.2D);
                for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
                    if (target.m_20148_().equals(zone.owner)) continue;
                    SpellDamageScaling.hurt(level, zone.owner, target, 2.0F);
                    target.m_20254_(2);
                }
            }
            if (zone.ticks <= 0) {
                restoreLight(level, zone);
                it.remove();
            }
        }
    }

    /**
     * The container is closed only if the player is online when the count ends; the entry is
     * removed either way.
     */
    private static void tickPocketChests(ServerLevel level) {
        Iterator<PocketChestClose> it = POCKET_CHESTS.iterator();
        while (it.hasNext()) {
            PocketChestClose close = it.next();
            if (!close.dimension.equals(level.m_46472_())) continue;
            close.ticks--;
            if (close.ticks <= 0) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(close.playerId);
                if (p != null) p.m_6915_();
                it.remove();
            }
        }
    }

    /**
     * After two ticks the old state returns, but only if the placed f_50330_ block is still there,
     * so anything put in its place meanwhile stays.
     */
    private static void tickRedstonePulses(ServerLevel level) {
        Iterator<RedstonePulse> it = REDSTONE_PULSES.iterator();
        while (it.hasNext()) {
            RedstonePulse pulse = it.next();
            if (!pulse.dimension.equals(level.m_46472_())) continue;
            pulse.ticks--;
            if (pulse.ticks <= 0) {
                if (level.m_8055_(pulse.pos).m_60713_(Blocks.f_50330_)) level.m_7731_(pulse.pos, pulse.replaced, 3);
                it.remove();
            }
        }
    }

    /**
     * Acts on a box 9 blocks out sideways and 5 up and down from the centre. Magnetism pulls item
     * entities 0.18 toward the centre each tick; the other kinds act on living entities except the
     * owner.
     */
    private static void tickAreaSpells(ServerLevel level) {
        Iterator<AreaSpell> it = AREA_SPELLS.iterator();
        while (it.hasNext()) {
            AreaSpell spell = it.next();
            if (!spell.dimension.equals(level.m_46472_())) continue;
            spell.ticks--;
            AABB area = new AABB(spell.center, spell.center).m_82377_(9.0D, 5.0D, 9.0D);
            if ("magnetism".equals(spell.kind)) {
                for (ItemEntity item : level.m_6443_(ItemEntity.class, area, Entity::m_6084_)) {
                    Vec3 pull = spell.center.m_82546_(item.m_20182_()).m_82541_().m_82490_(0.18D);
                    item.m_5997_(pull.f_82479_, pull.f_82480_, pull.f_82481_);
                    item.f_19864_ = true;
                }
            } else {
                for (LivingEntity target : level.m_6443_(LivingEntity.class, area, e -> e.m_6084_() && !e.m_20148_().equals(spell.owner))) {
                    Vec3 toCenter = spell.center.m_82546_(target.m_20182_());
                    // Near the centre, squared distance under 0.01, the pull direction is zero.
                    Vec3 norm = toCenter.m_82556_() < 0.01D ? Vec3.f_82478_ : toCenter.m_82541_();
                    if ("gravity_well".equals(spell.kind)) target.m_5997_(norm.f_82479_ * 0.18D, 0.02D, norm.f_82481_ * 0.18D);
                    else if ("gravity_falls".equals(spell.kind)) target.m_5997_(0.0D, -0.09D, 0.0D);
                    else if ("ultra_gravity".equals(spell.kind)) {
                        // Ultra gravity zeroes sideways motion and holds vertical speed at -0.18
                        // or faster downward; with 180 starting ticks the 60-tick hits land at
                        // 120, 60 and 0.
                        target.m_20334_(0.0D, Math.min(target.m_20184_().f_82480_, -0.18D), 0.0D);
                        if (spell.ticks % 60 == 0) SpellDamageScaling.hurt(level, spell.owner, target, 4.0F);
                    }
                    target.f_19864_ = true;
                }
                // At 120 and 60 it breaks an 11 by 11 layer one, then two, blocks below the
                // floored centre height; for a centre at y 64.3 those are 63 and 62. Positions
                // whose state passes m_60795_ or has a negative m_60800_ value are skipped.
                if ("ultra_gravity".equals(spell.kind) && (spell.ticks == 120 || spell.ticks == 60)) {
                    int y = (int) Math.floor(spell.center.f_82480_) - (spell.ticks == 120 ? 1 : 2);
                    for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274446_(spell.center).m_7918_(-5, y - BlockPos.m_274446_(spell.center).m_123342_(), -5), BlockPos.m_274446_(spell.center).m_7918_(5, y - BlockPos.m_274446_(spell.center).m_123342_(), 5))) {
                        if (!level.m_8055_(pos).m_60795_() && level.m_8055_(pos).m_60800_(level, pos) >= 0.0F) level.m_46961_(pos, true);
                    }
                }
            }
            level.m_8767_(ParticleTypes.f_123760_, spell.center.f_82479_, spell.center.f_82480_ + 0.8D, spell.center.f_82481_, 12, 3.0D, 1.0D, 3.0D, 0.03D);
            if (spell.ticks <= 0) it.remove();
        }
    }

    private static void tickChunkEffects(ServerLevel level) {
        tickTimelessChunks(level);
        tickReverseGravityChunks(level);
    }

    /**
     * Every tick freezes each live non-player entity in the chunk column grown 384 up and down,
     * with particles every 20 ticks. On expiry, entities in the box still flagged
     * iModeTimelessFrozen are released before the effect is removed.
     */
    private static void tickTimelessChunks(ServerLevel level) {
        Iterator<ChunkEffect> it = TIMELESS_CHUNKS.iterator();
        while (it.hasNext()) {
            ChunkEffect effect = it.next();
            if (!effect.dimension.equals(level.m_46472_())) continue;
            AABB box = chunkBox(effect).m_82377_(0.0D, 384.0D, 0.0D);
            for (net.minecraft.world.entity.Entity entity : level.m_6249_(null, box, e -> e.m_6084_() && !(e instanceof ServerPlayer))) {
                freezeTimelessEntity(entity);
            }
            if (effect.ticks % 20 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, effect.centerX(), level.m_141937_() + 80.0D, effect.centerZ(), 24, 8.0D, 32.0D, 8.0D, 0.02D);
            }
            if (--effect.ticks <= 0) {
                for (net.minecraft.world.entity.Entity entity : level.m_6249_(null, box, e -> e.getPersistentData().m_128471_("iModeTimelessFrozen"))) {
                    unfreezeTimelessEntity(entity);
                }
                it.remove();
            }
        }
    }

    /**
     * Position, motion and tick count are saved only on the first freeze, marked by the persistent
     * flag, and every later tick sets position and tick count back to them and zeroes motion. Mobs
     * whose no-AI flag was off get it on, plus a second flag recording that this code set it.
     */
    private static void freezeTimelessEntity(net.minecraft.world.entity.Entity entity) {
        UUID id = entity.m_20148_();
        if (!entity.getPersistentData().m_128471_("iModeTimelessFrozen")) {
            TIMELESS_MOMENTUM.put(id, entity.m_20184_());
            TIMELESS_POSITION.put(id, entity.m_20182_());
            TIMELESS_TICK_COUNT.put(id, entity.f_19797_);
            entity.getPersistentData().m_128379_("iModeTimelessFrozen", true);
        }
        Vec3 frozenPosition = TIMELESS_POSITION.get(id);
        if (frozenPosition != null) {
            entity.m_6034_(frozenPosition.f_82479_, frozenPosition.f_82480_, frozenPosition.f_82481_);
        }
        Integer frozenTick = TIMELESS_TICK_COUNT.get(id);
        if (frozenTick != null) entity.f_19797_ = frozenTick;
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        entity.f_19864_ = true;
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            if (!mob.m_21525_()) {
                mob.m_21557_(true);
                mob.getPersistentData().m_128379_("iModeTimelessNoAi", true);
            }
        }
    }

    /**
     * The no-AI flag is cleared only when this code set it, so mobs that already had no AI keep
     * it. The saved motion goes back; with no saved entry the motion is left as is.
     */
    private static void unfreezeTimelessEntity(net.minecraft.world.entity.Entity entity) {
        UUID id = entity.m_20148_();
        if (entity instanceof Mob mob && mob.getPersistentData().m_128471_("iModeTimelessNoAi")) {
            mob.m_21557_(false);
            mob.getPersistentData().m_128473_("iModeTimelessNoAi");
        }
        Vec3 motion = TIMELESS_MOMENTUM.remove(id);
        TIMELESS_POSITION.remove(id);
        TIMELESS_TICK_COUNT.remove(id);
        if (motion != null) {
            entity.m_20256_(motion);
            entity.f_19864_ = true;
        }
        entity.getPersistentData().m_128473_("iModeTimelessFrozen");
    }

    /**
     * Every tick sets each live living entity in the column weightless, flags it, damps sideways
     * motion by 0.88 and sets vertical speed to max(0.18, 0.08 minus current), at most 0.72:
     * falling at -0.5 gives 0.58, rising at 0.3 gives 0.18.
     */
    private static void tickReverseGravityChunks(ServerLevel level) {
        Iterator<ChunkEffect> it = REVERSE_GRAVITY_CHUNKS.iterator();
        while (it.hasNext()) {
            ChunkEffect effect = it.next();
            if (!effect.dimension.equals(level.m_46472_())) continue;
            AABB box = chunkBox(effect).m_82377_(0.0D, 384.0D, 0.0D);
            for (net.minecraft.world.entity.Entity entity : level.m_6249_(null, box, e -> e.m_6084_() && e instanceof LivingEntity)) {
                entity.m_20242_(true);
                entity.getPersistentData().m_128379_("iModeReverseGravity", true);
                Vec3 motion = entity.m_20184_();
                double upward = Math.max(0.18D, -motion.f_82480_ + 0.08D);
                entity.m_20334_(motion.f_82479_ * 0.88D, Math.min(0.72D, upward), motion.f_82481_ * 0.88D);
                entity.f_19789_ = 0.0F;
                entity.f_19864_ = true;
            }
            if (effect.ticks % 10 == 0) {
                level.m_8767_(WITCH_PURPLE, effect.centerX(), level.m_141937_() + 80.0D, effect.centerZ(), 18, 8.0D, 32.0D, 8.0D, 0.04D);
            }
            // On expiry every loaded entity of the level carrying iModeReverseGravity gets gravity
            // on and loses the flag, whether or not it is in this chunk.
            if (--effect.ticks <= 0) {
                for (net.minecraft.world.entity.Entity entity : level.m_8583_()) {
                    if (!entity.getPersistentData().m_128471_("iModeReverseGravity")) continue;
                    entity.m_20242_(false);
                    entity.getPersistentData().m_128473_("iModeReverseGravity");
                    entity.f_19789_ = 0.0F;
                }
                it.remove();
            }
        }
    }

    /**
     * A 16 by 16 column from y -64 to 320 for the effect's chunk; callers grow it by 384 up and
     * down.
     */
    private static AABB chunkBox(ChunkEffect effect) {
        int minX = effect.chunkX * 16;
        int minZ = effect.chunkZ * 16;
        return new AABB(minX, -64.0D, minZ, minX + 16, 320.0D, minZ + 16);
    }

    /**
     * Ends a curse when the mob is missing or dead or the count has run out, clearing its no-AI
     * flag. While the owner is in this level, a weak puppet targets the nearest other live Monster
     * within 14 blocks each tick and shows particles every 10.
     */
    private static void tickPuppets(ServerLevel level) {
        Iterator<PuppetCurse> it = PUPPETS.iterator();
        while (it.hasNext()) {
            PuppetCurse puppet = it.next();
            if (!puppet.dimension.equals(level.m_46472_())) continue;
            Entity ownerEntity = level.m_8791_(puppet.owner);
            Entity puppetEntity = level.m_8791_(puppet.target);
            if (!(puppetEntity instanceof Mob mob) || !mob.m_6084_() || puppet.ticks-- <= 0) {
                if (puppetEntity instanceof Mob ended) ended.m_21557_(false);
                it.remove();
                continue;
            }
            if (puppet.weak && ownerEntity instanceof LivingEntity owner) {
                LivingEntity enemy = null;
                double best = Double.MAX_VALUE;
                for (LivingEntity candidate : level.m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(14.0D), e -> e != owner && e != mob && e.m_6084_() && e instanceof Monster)) {
                    double distance = mob.m_20280_(candidate);
                    if (distance < best) { best = distance; enemy = candidate; }
                }
                if (enemy != null) mob.m_6710_(enemy);
                if (puppet.ticks % 10 == 0) level.m_8767_(WITCH_PURPLE, mob.m_20185_(), mob.m_20227_(0.65D), mob.m_20189_(), 10, 0.35D, 0.50D, 0.35D, 0.01D);
            } else if (!puppet.weak && puppet.ticks <= 0) {
                mob.m_21557_(false);
                it.remove();
            }
        }
    }

    /**
     * Ends when the target is gone or dead or 600 ticks pass, clearing the mark tag if the target
     * is still found; particles show every 20 ticks.
     */
    private static void tickDebts(ServerLevel level) {
        Iterator<DebtOfFlesh> it = DEBTS.iterator();
        while (it.hasNext()) {
            DebtOfFlesh debt = it.next();
            if (!debt.dimension.equals(level.m_46472_())) continue;
            Entity target = level.m_8791_(debt.target);
            if (!(target instanceof LivingEntity living) || !living.m_6084_() || debt.ticks-- <= 0) {
                if (target instanceof LivingEntity marked) marked.getPersistentData().m_128473_("iModeDebtOfFleshMarked");
                it.remove();
                continue;
            }
            if (debt.ticks % 20 == 0) level.m_8767_(BLOOD_RED, living.m_20185_(), living.m_20227_(0.65D), living.m_20189_(), 8, 0.35D, 0.45D, 0.35D, 0.01D);
        }
    }

    /**
     * Drops entries whose player is offline or dead; drops toggled entries once the player lacks
     * iModeWitchSightActive, clearing the HUD; and drops timed entries that run out, clearing the
     * HUD only if hasWitchSight finds no other. A toggled entry refreshes when its countdown
     * passes zero, every 41 ticks from 40, while a timed one resends highlights whenever its count
     * is divisible by 40. Surviving entries also update hover text and reveal spirits within 28
     * blocks until 20 ticks ahead.
     */
    private static void tickWitchSights(ServerLevel level) {
        Iterator<WitchSight> it = WITCH_SIGHTS.iterator();
        while (it.hasNext()) {
            WitchSight sight = it.next();
            if (!sight.dimension.equals(level.m_46472_())) continue;
            net.minecraft.server.level.ServerPlayer player = level.m_7654_().m_6846_().m_11259_(sight.player);
            if (player == null || !player.m_6084_()) {
                it.remove();
                continue;
            }
            if (sight.toggle && !player.getPersistentData().m_128471_("iModeWitchSightActive")) {
                it.remove();
                IModeNetworking.sendToPlayer(player, new WitchSightHudS2CPacket(0));
                continue;
            }
            if (!sight.toggle && sight.ticks-- <= 0) {
                it.remove();
                if (!hasWitchSight(player)) IModeNetworking.sendToPlayer(player, new WitchSightHudS2CPacket(0));
                continue;
            }
            if (sight.toggle) {
                if (sight.ticks-- <= 0) {
                    sight.ticks = WITCH_SIGHT_BLOCK_HIGHLIGHT_REFRESH_TICKS;
                    refreshToggledWitchSightNightVision(player);
                    IModeNetworking.sendToPlayer(player, new WitchSightHudS2CPacket(WITCH_SIGHT_HUD_REFRESH_TICKS));
                    sendWitchSightXray(level, player, WITCH_SIGHT_BLOCK_HIGHLIGHT_TICKS);
                }
            } else if (sight.ticks % WITCH_SIGHT_BLOCK_HIGHLIGHT_REFRESH_TICKS == 0) {
                sendWitchSightXray(level, player, WITCH_SIGHT_BLOCK_HIGHLIGHT_TICKS);
            }
            sendWitchSightPossessionHover(level, player);
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(28.0D), LivingEntity::m_6084_)) {
                if (SpiritInteractionHelper.isSpiritOrGhost(entity)) SpiritInteractionHelper.revealSpirit(entity, level.m_46467_() + 20L);
            }
        }
    }

    /**
     * Re-grants 400 ticks only when the effect is missing or has 240 or fewer left, leaving a
     * longer one in place.
     */
    private static void refreshToggledWitchSightNightVision(ServerPlayer player) {
        net.minecraft.world.effect.MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        if (current == null || current.m_19557_() <= WITCH_SIGHT_NIGHT_VISION_REFRESH_TICKS) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, WITCH_SIGHT_TOGGLED_NIGHT_VISION_TICKS, 0, false, true, true));
        }
    }

    /**
     * Sends hover text naming the possession or the spirit the player is looking at,
     * or empty text when there is none.
     */
    private static void sendWitchSightPossessionHover(ServerLevel level, ServerPlayer player) {
        // Runs on every third tick of the player's own counter. A possessed entity in sight wins
        // over a spirit; with neither, empty text goes out with 0 instead of 10.
        if (player.f_19797_ % 3 != 0) return;
        String text = "";
        LivingEntity living = findPossessedEntityInSight(level, player, 15.0D);
        if (living != null) {
            String spirits = EvilSpiritPossessionHooks.possessionDisplayNameWithLevels(living);
            // A blank possession name gives empty text even though an entity was found, and no
            // spirit search is made then.
            if (!spirits.isBlank()) text = "Possessed by " + spirits;
        } else {
            LivingEntity spirit = findSpiritEntityInSight(level, player, 15.0D);
            if (spirit != null) {
                String identity = spirit instanceof WanderingSpiritEntity ws ? ws.getSpiritIdentityDisplayName() : spirit.m_6095_().m_20676_().getString();
                text = identity + ", Level " + SpiritLevelData.level(spirit);
            }
        }
        IModeNetworking.sendToPlayer(player, new WitchSightHoverS2CPacket(text, text.isBlank() ? 0 : 10));
    }

    /**
     * Finds the closest possessed entity whose box, grown by its m_6143_ value plus 0.45, the
     * 15-block look segment passes through, or whose box holds the eye. Distances are squared and
     * compared against range squared, and a candidate must also pass m_142582_ from the player.
     */
    private static LivingEntity findPossessedEntityInSight(ServerLevel level, ServerPlayer player, double range) {
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(range));
        AABB search = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0D);
        LivingEntity best = null;
        double bestDistance = range * range;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity != player && entity.m_6084_() && EvilSpiritPossessionHooks.hasPossession(entity))) {
            AABB pickBox = candidate.m_20191_().m_82400_(candidate.m_6143_() + 0.45D);
            Optional<Vec3> hit = pickBox.m_82371_(start, end);
            double distance;
            if (hit.isPresent()) {
                distance = start.m_82557_(hit.get());
            } else if (pickBox.m_82390_(start)) {
                distance = 0.0D;
            } else {
                continue;
            }
            if (distance < bestDistance && player.m_142582_(candidate)) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Same search as findPossessedEntityInSight, filtered to spirits and ghosts.
     */
    private static LivingEntity findSpiritEntityInSight(ServerLevel level, ServerPlayer player, double range) {
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(range));
        AABB search = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0D);
        LivingEntity best = null;
        double bestDistance = range * range;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity != player && entity.m_6084_() && SpiritInteractionHelper.isSpiritOrGhost(entity))) {
            AABB pickBox = candidate.m_20191_().m_82400_(candidate.m_6143_() + 0.45D);
            Optional<Vec3> hit = pickBox.m_82371_(start, end);
            double distance;
            if (hit.isPresent()) {
                distance = start.m_82557_(hit.get());
            } else if (pickBox.m_82390_(start)) {
                distance = 0.0D;
            } else {
                continue;
            }
            if (distance < bestDistance && player.m_142582_(candidate)) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The post-decrement lets a swarm act on its last counted tick; when it ends, its tagged crows
     * are discarded. Each living tick spawns crows now due, drives them and shows particles.
     */
    private static void tickCrowSwarms(ServerLevel level) {
        Iterator<CrowSwarm> it = CROW_SWARMS.iterator();
        while (it.hasNext()) {
            CrowSwarm swarm = it.next();
            if (!swarm.dimension.equals(level.m_46472_())) continue;
            if (swarm.ticks-- <= 0) {
                discardCrowSwarm(level, swarm);
                it.remove();
                continue;
            }
            spawnCrowSwarmDue(level, swarm);
            tickCrowSwarmCrows(level, swarm);
            level.m_8767_(CROW_BLACK, swarm.center.f_82479_, swarm.center.f_82480_, swarm.center.f_82481_, 16, 2.4D, 1.2D, 2.4D, 0.12D);
            level.m_8767_(ParticleTypes.f_123762_, swarm.center.f_82479_, swarm.center.f_82480_, swarm.center.f_82481_, 12, 2.1D, 1.0D, 2.1D, 0.07D);
        }
    }

    /**
     * Dead or missing crows lose their target and cooldown entries but stay in the crow list, so
     * they still count toward the spawn total and are not replaced.
     */
    private static void tickCrowSwarmCrows(ServerLevel level, CrowSwarm swarm) {
        long now = level.m_46467_();
        for (int index = 0; index < swarm.crows.size(); index++) {
            UUID crowId = swarm.crows.get(index);
            Entity entity = level.m_8791_(crowId);
            if (!(entity instanceof CrowEntity crow) || !crow.m_6084_()) {
                swarm.targets.remove(crowId);
                swarm.nextHits.remove(crowId);
                continue;
            }

            // Without a target a crow circles the centre instead.
            LivingEntity target = resolveCrowTarget(level, swarm, crowId);
            if (target == null) {
                orbitCrowAroundArea(level, swarm, crow, index);
                continue;
            }

            crow.m_21563_().m_24960_(target, 40.0F, 40.0F);
            crow.m_21573_().m_26519_(target.m_20185_(), target.m_20227_(0.6D), target.m_20189_(), 1.55D);
            // Reach is the two widths plus 0.65, at least 1.25, compared on squared distance:
            // widths 0.5 and 0.6 give 1.75, so a squared distance up to about 3.06.
            double reach = Math.max(1.25D, crow.m_20205_() + target.m_20205_() + 0.65D);
            if (crow.m_20280_(target) > reach * reach) continue;
            long nextHit = swarm.nextHits.getOrDefault(crowId, 0L);
            if (nextHit > now) continue;

            // The next allowed hit is set before attacking, so a hit that deals nothing still
            // waits 12 ticks.
            swarm.nextHits.put(crowId, now + CROW_SWARM_ATTACK_INTERVAL_TICKS);
            crow.m_6674_(InteractionHand.MAIN_HAND);
            // Damage is the swarm strength through a mob damage source from the crow, not through
            // spell scaling; particles show only when m_6469_ returns true.
            if (target.m_6469_(level.m_269111_().m_269333_(crow), swarm.strength)) {
                level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20227_(0.55D), target.m_20189_(), 5, 0.22D, 0.22D, 0.22D, 0.08D);
            }
        }
    }

    /**
     * Keeps the crow's current target while valid; otherwise picks the valid entity nearest the
     * crow, or the centre if the crow is missing, within a cube 6 blocks out from the centre, and
     * stores or clears it.
     */
    private static LivingEntity resolveCrowTarget(ServerLevel level, CrowSwarm swarm, UUID crowId) {
        UUID existingId = swarm.targets.get(crowId);
        Entity existing = existingId == null ? null : level.m_8791_(existingId);
        if (existing instanceof LivingEntity living && isValidCrowSwarmTarget(swarm, living)) return living;

        Entity crowEntity = level.m_8791_(crowId);
        Vec3 origin = crowEntity == null ? swarm.center : crowEntity.m_20182_();
        AABB area = new AABB(swarm.center, swarm.center).m_82377_(CROW_SWARM_RADIUS, CROW_SWARM_RADIUS, CROW_SWARM_RADIUS);
        LivingEntity next = level.m_6443_(LivingEntity.class, area, candidate -> isValidCrowSwarmTarget(swarm, candidate)).stream()
                .min(Comparator.comparingDouble(candidate -> candidate.m_20182_().m_82557_(origin)))
                .orElse(null);
        if (next == null) swarm.targets.remove(crowId);
        else swarm.targets.put(crowId, next.m_20148_());
        return next;
    }

    /**
     * Rejects dead entities, those passing m_5833_, swarm crows by their tag and those the prey
     * test refuses, then requires being within 6 blocks of the centre.
     */
    private static boolean isValidCrowSwarmTarget(CrowSwarm swarm, LivingEntity candidate) {
        if (!candidate.m_6084_() || candidate.m_5833_() || candidate.getPersistentData().m_128471_("iModeCrowSwarm") || !swarm.prey.test(candidate)) return false;
        return candidate.m_20182_().m_82557_(swarm.center) <= CROW_SWARM_RADIUS * CROW_SWARM_RADIUS;
    }

    /**
     * Crows orbit the centre, spaced evenly by index and advancing 0.18 radians per game tick, on
     * radii 1.8, 2.45 or 3.1 by index mod 3, bobbing 0.9 above and below half a block over the
     * centre.
     */
    private static void orbitCrowAroundArea(ServerLevel level, CrowSwarm swarm, CrowEntity crow, int index) {
        double angle = level.m_46467_() * 0.18D + (Math.PI * 2.0D) * index / Math.max(1, swarm.crows.size());
        double radius = 1.8D + (index % 3) * 0.65D;
        double x = swarm.center.f_82479_ + Math.cos(angle) * radius;
        double y = swarm.center.f_82480_ + 0.5D + Math.sin(angle * 1.7D) * 0.9D;
        double z = swarm.center.f_82481_ + Math.sin(angle) * radius;
        crow.m_21573_().m_26519_(x, y, z, 1.35D);
    }

    /**
     * Only entities still carrying the swarm tag are discarded.
     */
    private static void discardCrowSwarm(ServerLevel level, CrowSwarm swarm) {
        for (UUID crowId : swarm.crows) {
            Entity entity = level.m_8791_(crowId);
            if (entity != null && entity.getPersistentData().m_128471_("iModeCrowSwarm")) entity.m_146870_();
        }
    }

    /**
     * Bats live 360 ticks, and the tag is checked before one is discarded; particles show every 8
     * ticks.
     */
    private static void tickDeagroBats(ServerLevel level) {
        Iterator<DeagroBat> it = DEAGRO_BATS.iterator();
        while (it.hasNext()) {
            DeagroBat batData = it.next();
            if (!batData.dimension.equals(level.m_46472_())) continue;
            Entity entity = level.m_8791_(batData.batId);
            if (entity == null || !entity.m_6084_() || batData.ticks-- <= 0) {
                if (entity != null && entity.getPersistentData().m_128471_("iModeDeagroBat")) entity.m_146870_();
                it.remove();
                continue;
            }
            if (batData.ticks % 8 == 0) {
                level.m_8767_(CROW_BLACK, entity.m_20185_(), entity.m_20227_(0.5D), entity.m_20189_(), 3, 0.15D, 0.15D, 0.15D, 0.01D);
            }
        }
    }

    private static boolean isWitchSightBlock(BlockState state) {
        Block block = state.m_60734_();
        return block instanceof ChalkGlyphBlock
                || state.m_60713_(ModBlocks.OFFERING_TRAY.get())
                || state.m_60713_(ModBlocks.RITUAL_BRAZIER.get())
                || state.m_60713_(ModBlocks.RITE_ANCHOR.get())
                || state.m_60713_(ModBlocks.DEFENSE_DOME_CORE.get())
                || state.m_60713_(ModBlocks.SALT_PILE.get())
                || state.m_60713_(ModBlocks.SALT_LINE.get())
                || state.m_60713_(ModBlocks.CONTRACT_BLOCK.get());
    }

    /**
     * Puts the old state back only if the light block is still there, so a block placed over it
     * meanwhile is kept.
     */
    private static void restoreLight(ServerLevel level, SunburnZone zone) {
        if (zone.lightPosition != null && zone.replacedState != null && level.m_8055_(zone.lightPosition).m_60713_(Blocks.f_152480_)) {
            level.m_7731_(zone.lightPosition, zone.replacedState, 3);
        }
    }

    public static void addFeatherSteps(ServerLevel level, ServerPlayer player) {
        // The end is stored as absolute game time, so a reader compares it with the current time.
        long until = level.m_46467_() + 1200L; // 60 seconds
        player.getPersistentData().m_128356_(FEATHER_STEPS_UNTIL_TAG, until);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Feather Steps: sculk will not hear you for 1 minute.").m_130940_(net.minecraft.ChatFormatting.WHITE), true);
        level.m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12642_, net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.35F);
        level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.15D, player.m_20189_(), 22, 0.55D, 0.12D, 0.55D, 0.02D);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Clears this level's sunburns with their lights restored, flux fields, time states,
        // rewinds and the saved gravity flags of its loaded entities, and drops its history
        // snapshots. The other lists keep their entries for this dimension.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Iterator<SunburnZone> it = SUNBURNS.iterator();
        while (it.hasNext()) {
            SunburnZone zone = it.next();
            if (zone.dimension.equals(level.m_46472_())) { restoreLight(level, zone); it.remove(); }
        }
        FLUX_TIME_FIELDS.removeIf(field -> field.dimension.equals(level.m_46472_()));
        FLUX_GRAVITY_FIELDS.removeIf(field -> field.dimension.equals(level.m_46472_()));
        Iterator<Map.Entry<UUID, FluxTimeState>> states = FLUX_TIME_STATES.entrySet().iterator();
        while (states.hasNext()) {
            Map.Entry<UUID, FluxTimeState> entry = states.next();
            if (!entry.getValue().dimension.equals(level.m_46472_())) continue;
            net.minecraft.world.entity.Entity entity = level.m_8791_(entry.getKey());
            if (entity != null) restoreFluxTimeState(entity, entry.getValue(), true);
            states.remove();
        }
        // The frozen set is cleared too, so gravity ticks do not skip entities of an unloaded
        // level.
        FLUX_TIME_STOPPED_THIS_TICK.clear();
        Iterator<FluxRewindTask> rewinds = FLUX_REWINDS.iterator();
        while (rewinds.hasNext()) {
            FluxRewindTask task = rewinds.next();
            if (!task.dimension.equals(level.m_46472_())) continue;
            net.minecraft.world.entity.Entity entity = level.m_8791_(task.entity);
            if (entity != null) {
                entity.m_20242_(task.originalNoGravity);
                entity.m_20256_(task.originalMotion);
                entity.f_19864_ = true;
            }
            rewinds.remove();
        }
        for (net.minecraft.world.entity.Entity entity : level.m_8583_()) {
            Boolean originalNoGravity = FLUX_GRAVITY_ORIGINAL_NO_GRAVITY.remove(entity.m_20148_());
            if (originalNoGravity != null) entity.m_20242_(originalNoGravity);
        }
        FLUX_MOTION_HISTORY.values().forEach(history -> history.removeIf(snapshot -> snapshot.dimension.equals(level.m_46472_())));
        FLUX_MOTION_HISTORY.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Clears all static state, which would otherwise carry into the next server started in the
        // same process; nothing in the world is restored here.
        SUNBURNS.clear();
        REDSTONE_PULSES.clear();
        AREA_SPELLS.clear();
        POCKET_CHESTS.clear();
        PUPPETS.clear();
        DEBTS.clear();
        WITCH_SIGHTS.clear();
        CROW_SWARMS.clear();
        DEAGRO_BATS.clear();
        TIMELESS_CHUNKS.clear();
        REVERSE_GRAVITY_CHUNKS.clear();
        PUPPET_CHANNELS.clear();
        TIMELESS_MOMENTUM.clear();
        TIMELESS_POSITION.clear();
        TIMELESS_TICK_COUNT.clear();
        FLUX_TIME_FIELDS.clear();
        FLUX_GRAVITY_FIELDS.clear();
        FLUX_TIME_STATES.clear();
        FLUX_TIME_STOPPED_THIS_TICK.clear();
        FLUX_GRAVITY_ORIGINAL_NO_GRAVITY.clear();
        FLUX_MOTION_HISTORY.clear();
        FLUX_REWINDS.clear();
    }

    private static final class SunburnZone {
        /**
         * The light position and replaced state are null when no spot took a light block.
         */
        final ResourceKey<Level> dimension; final Vec3 position; final UUID owner; final BlockPos lightPosition; final BlockState replacedState; int ticks;
        SunburnZone(ResourceKey<Level> dimension, Vec3 position, UUID owner, int ticks, BlockPos lightPosition, BlockState replacedState) { this.dimension = dimension; this.position = position; this.owner = owner; this.ticks = ticks; this.lightPosition = lightPosition; this.replacedState = replacedState; }
    }
    private static final class PocketChestClose { final ResourceKey<Level> dimension; final UUID playerId; int ticks; PocketChestClose(ResourceKey<Level> dimension, UUID playerId, int ticks) { this.dimension = dimension; this.playerId = playerId; this.ticks = ticks; } }
    private static final class RedstonePulse { final ResourceKey<Level> dimension; final BlockPos pos; final BlockState replaced; int ticks; RedstonePulse(ResourceKey<Level> dimension, BlockPos pos, BlockState replaced, int ticks) { this.dimension = dimension; this.pos = pos; this.replaced = replaced; this.ticks = ticks; } }
    private static final class AreaSpell { final ResourceKey<Level> dimension; final Vec3 center; final UUID owner; final String kind; int ticks; AreaSpell(ResourceKey<Level> dimension, Vec3 center, UUID owner, int ticks, String kind) { this.dimension = dimension; this.center = center; this.owner = owner; this.ticks = ticks; this.kind = kind; } }
    private static final class ChunkEffect {
        final ResourceKey<Level> dimension; final int chunkX; final int chunkZ; final UUID owner; int ticks;
        ChunkEffect(ResourceKey<Level> dimension, int chunkX, int chunkZ, UUID owner, int ticks) { this.dimension = dimension; this.chunkX = chunkX; this.chunkZ = chunkZ; this.owner = owner; this.ticks = ticks; }
        /**
         * Block coordinates of the chunk's middle: chunk 2 gives 40, chunk -1 gives -8.
         */
        double centerX() { return chunkX * 16.0D + 8.0D; }
        double centerZ() { return chunkZ * 16.0D + 8.0D; }
    }
    private static final class PuppetChannel {
        final ResourceKey<Level> dimension; final UUID owner; final UUID target; int ticks;
        PuppetChannel(ResourceKey<Level> dimension, UUID owner, UUID target, int ticks) { this.dimension = dimension; this.owner = owner; this.target = target; this.ticks = ticks; }
    }
    private static final class FluxTimeField {
        final ResourceKey<Level> dimension; final int chunkX; final int chunkZ; final UUID owner; final int chunkArea; final int strength; int ticks;
        FluxTimeField(ResourceKey<Level> dimension, int chunkX, int chunkZ, UUID owner, int chunkArea, int strength, int ticks) { this.dimension = dimension; this.chunkX = chunkX; this.chunkZ = chunkZ; this.owner = owner; this.chunkArea = chunkArea; this.strength = strength; this.ticks = ticks; }
    }
    private static final class FluxGravityField {
        final ResourceKey<Level> dimension; final Vec3 center; final UUID owner; final int blockArea; final int strength; int ticks;
        FluxGravityField(ResourceKey<Level> dimension, Vec3 center, UUID owner, int blockArea, int strength, int ticks) { this.dimension = dimension; this.center = center; this.owner = owner; this.blockArea = blockArea; this.strength = strength; this.ticks = ticks; }
    }
    private static final class FluxTimeState {
        /**
         * Starts from the entity's current position, motion and tick count with frozen false; the
         * no-gravity and no-AI fields are set only when freezing.
         */
        final ResourceKey<Level> dimension; Vec3 heldPosition; Vec3 savedMotion; int heldTickCount; boolean frozen; boolean originalNoGravity; boolean originalNoAi;
        FluxTimeState(ResourceKey<Level> dimension, net.minecraft.world.entity.Entity entity) { this.dimension = dimension; this.heldPosition = entity.m_20182_(); this.savedMotion = entity.m_20184_(); this.heldTickCount = entity.f_19797_; }
    }
    private record MotionSnapshot(ResourceKey<Level> dimension, Vec3 position, float yaw, float pitch, Vec3 motion) {}
    private static final class FluxRewindTask {
        /**
         * index points at the next path snapshot to replay; originalMotion and originalNoGravity
         * are what every end of the rewind restores.
         */
        final ResourceKey<Level> dimension; final UUID entity; final List<MotionSnapshot> path; final Vec3 originalMotion; final boolean originalNoGravity; int index;
        FluxRewindTask(ResourceKey<Level> dimension, UUID entity, List<MotionSnapshot> path, Vec3 originalMotion, boolean originalNoGravity) { this.dimension = dimension; this.entity = entity; this.path = path; this.originalMotion = originalMotion; this.originalNoGravity = originalNoGravity; this.index = 0; }
    }
    private static final class PuppetCurse {
        final ResourceKey<Level> dimension; final UUID owner; final UUID target; int ticks; final boolean weak; final boolean oldNoAi;
        PuppetCurse(ResourceKey<Level> dimension, UUID owner, UUID target, int ticks, boolean weak, boolean oldNoAi) { this.dimension = dimension; this.owner = owner; this.target = target; this.ticks = ticks; this.weak = weak; this.oldNoAi = oldNoAi; }
    }
    private static final class DebtOfFlesh { final ResourceKey<Level> dimension; final UUID owner; final UUID target; int ticks; DebtOfFlesh(ResourceKey<Level> dimension, UUID owner, UUID target, int ticks) { this.dimension = dimension; this.owner = owner; this.target = target; this.ticks = ticks; } }
    private static final class WitchSight { final ResourceKey<Level> dimension; final UUID player; int ticks; final boolean toggle; WitchSight(ResourceKey<Level> dimension, UUID player, int ticks, boolean toggle) { this.dimension = dimension; this.player = player; this.ticks = ticks; this.toggle = toggle; } }
    private static final class CrowSwarm {
        /**
         * targets maps each crow to its current target and nextHits each crow to the game time of
         * its next allowed hit; the constructor seeds targets for crows already in the list when
         * there is an initial target.
         */
        final ResourceKey<Level> dimension; final UUID owner; final UUID initialTarget; final Vec3 center; final List<UUID> crows; final Map<UUID, UUID> targets = new HashMap<>(); final Map<UUID, Long> nextHits = new HashMap<>(); final int totalAmount; final float strength; final int spawnTicks; final long startedTick; int ticks; java.util.function.Predicate<LivingEntity> prey = living -> true;
        CrowSwarm(ResourceKey<Level> dimension, UUID owner, UUID initialTarget, Vec3 center, List<UUID> crows, int ticks, int totalAmount, float strength, int spawnTicks, long startedTick) { this.dimension = dimension; this.owner = owner; this.initialTarget = initialTarget; this.center = center; this.crows = crows; this.ticks = ticks; this.totalAmount = totalAmount; this.strength = strength; this.spawnTicks = spawnTicks; this.startedTick = startedTick; if (initialTarget != null) for (UUID crow : crows) this.targets.put(crow, initialTarget); }
    }
    private static final class DeagroBat { final ResourceKey<Level> dimension; final UUID batId; int ticks; DeagroBat(ResourceKey<Level> dimension, UUID batId, int ticks) { this.dimension = dimension; this.batId = batId; this.ticks = ticks; } }
}
