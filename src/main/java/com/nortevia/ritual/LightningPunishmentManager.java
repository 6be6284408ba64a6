/*
 * Runs lightning punishment rites as jobs queued on the server tick. start sends the effect packet
 * to players near the ritual focus and near the target's last known spot, then queues a Job. On
 * each END-phase tick the job re-checks its source level and ritual integrity, and follows the
 * target while they are online. After a 40-tick mark it delivers three strikes 30 ticks apart. A
 * job ends through ActiveRitualRegistry.complete after its last strike or when a level no longer
 * resolves, and through fail when integrity breaks or a chunk of the rite unloads. It is dropped
 * without either when its source dimension unloads or the server stops.
 */
package com.nortevia.ritual;

import com.nortevia.config.IModeFeatures;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.LightningPunishmentEffectS2CPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LightningPunishmentManager {
    /**
     * Shared by every handler in this class; entries are removed through the iterator during a
     * walk, or all at once by removeIf and clear.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Ticks from start to the first strike; with STRIKE_INTERVAL 30 and TOTAL_STRIKES 3, strikes
     * land on the 40th, 70th and 100th processed tick after start.
     */
    private static final int MARK_DURATION = 40;
    private static final int STRIKE_INTERVAL = 30;
    private static final int TOTAL_STRIKES = 3;
    private static final float STRONG_LIGHTNING_DAMAGE = 14.0F;

    private LightningPunishmentManager() {
    }

    /**
     * The packet goes to players within 128 blocks of the focus and, when targetDimension resolves
     * to a ServerLevel, also to players within 128 blocks of lastPosition, so both ends see the
     * mark. The queued Job starts with targetDimension as its last known dimension.
     */
    public static void start(ServerLevel source, String key, BlockPos focus, UUID owner, UUID target, ResourceKey<Level> targetDimension, Vec3 lastPosition, int ignoredBolts, RitualIntegritySnapshot integrity) {
        LightningPunishmentEffectS2CPacket packet = new LightningPunishmentEffectS2CPacket(focus, target);
        IModeNetworking.sendToAllNear(source, focus, 128.0, packet);
        ServerLevel targetLevel = source.m_7654_().m_129880_(targetDimension);
        if (targetLevel != null) {
            IModeNetworking.sendToAllNear(targetLevel, BlockPos.m_274446_(lastPosition), 128.0, packet);
        }
        JOBS.add(new Job(key, source.m_46472_(), focus.m_7949_(), owner, target, targetDimension, lastPosition, integrity));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Nothing runs while rituals are disabled, not even countdowns, so queued jobs wait rather
        // than expire.
        if (!IModeFeatures.ritualsEnabled()) { return; }
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        Iterator<Job> iterator = JOBS.iterator();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            ServerLevel sourceLevel = server.m_129880_(job.sourceDimension);
            // If the source level no longer resolves, the rite is reported as completed, not
            // failed.
            if (sourceLevel == null) {
                ActiveRitualRegistry.complete(job.key);
                iterator.remove();
                continue;
            }
            // Integrity is checked every tick, including during the countdown, so losing a
            // component at any point before the final strike fails the rite.
            if (!job.integrity.isIntact(sourceLevel)) {
                fail(sourceLevel, job, RitualFailureType.MISSING_COMPONENT);
                iterator.remove();
                continue;
            }
            ServerPlayer target = server.m_6846_().m_11259_(job.target);
            // An offline target leaves the last recorded position and dimension unchanged, and
            // later strikes use that dimension.
            if (target != null) {
                job.lastPosition = target.m_20182_();
                job.lastDimension = target.m_284548_().m_46472_();
            }
            // delay starts at 40, so this skips while it counts 39 down to 1 and falls through on
            // the 40th tick.
            if (--job.delay > 0) {
                continue;
            }
            ServerLevel targetLevel = server.m_129880_(job.lastDimension);
            if (targetLevel == null) {
                ActiveRitualRegistry.complete(job.key);
                iterator.remove();
                continue;
            }
            // Only an online target for which m_6084_ is true is hit; otherwise the strike is
            // still spent below, so an absent target can use up all three strikes unharmed.
            LivingEntity damageTarget = target != null && target.m_6084_() ? target : null;
            if (damageTarget != null) {
                damageTarget.m_6469_(targetLevel.m_269111_().m_269425_(), STRONG_LIGHTNING_DAMAGE);
                // Both particle bursts sit at the entity's x and z with y raised by half of
                // m_20206_; the first is a single particle with no spread, the second is 40
                // particles spread by 0.9, 1.2 and 0.9.
                targetLevel.m_8767_(ParticleTypes.f_123747_, damageTarget.m_20185_(), damageTarget.m_20186_() + damageTarget.m_20206_() * 0.5, damageTarget.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                targetLevel.m_8767_(ParticleTypes.f_123797_, damageTarget.m_20185_(), damageTarget.m_20186_() + damageTarget.m_20206_() * 0.5, damageTarget.m_20189_(), 40, 0.9, 1.2, 0.9, 0.08);
            }
            // Every strike resets delay to 30, and the job is completed and removed after its
            // third.
            job.remaining--;
            job.delay = STRIKE_INTERVAL;
            if (job.remaining <= 0) {
                ActiveRitualRegistry.complete(job.key);
                iterator.remove();
            }
        }
    }

    /**
     * Fails every job from this level whose rite the registry reports as touching the given chunk;
     * chunkUnload calls it.
     */
    public static void failForChunkUnload(ServerLevel level, ChunkPos chunk) {
        Iterator<Job> iterator = JOBS.iterator();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            if (job.sourceDimension.equals(level.m_46472_()) && ActiveRitualRegistry.touchesChunk(job.key, level.m_46472_(), chunk)) {
                fail(level, job, RitualFailureType.MISSING_COMPONENT);
                iterator.remove();
            }
        }
    }

    /**
     * The owner lookup runs inside the callback handed to failOnce under the job's key, so player
     * may be null if the owner is offline.
     */
    private static void fail(ServerLevel level, Job job, RitualFailureType type) {
        ActiveRitualRegistry.failOnce(job.key, () -> {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(job.owner);
            RitualFailureSystem.fail(level, job.focus, player, LightningPunishmentRitual.ID, type, RitualFailureSeverity.MEDIUM, "The punishment rite lost one of its claimed components.");
        });
    }

    /**
     * Drops the matching jobs without calling complete or fail for them.
     */
    public static void clearDimension(ResourceKey<Level> dimension) {
        JOBS.removeIf(job -> job.sourceDimension.equals(dimension));
    }

    public static void clearAll() {
        JOBS.clear();
    }

    @SubscribeEvent
    public static void chunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            failForChunkUnload(level, event.getChunk().m_7697_());
        }
    }

    @SubscribeEvent
    public static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            clearDimension(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void serverStop(ServerStoppedEvent event) {
        clearAll();
    }

    /**
     * remaining counts strikes left and delay counts ticks to the next one; lastDimension and
     * lastPosition follow the target while they are online.
     */
    private static final class Job {
        final String key;
        final ResourceKey<Level> sourceDimension;
        final BlockPos focus;
        final UUID owner;
        final UUID target;
        final RitualIntegritySnapshot integrity;
        ResourceKey<Level> lastDimension;
        Vec3 lastPosition;
        int remaining = TOTAL_STRIKES;
        int delay = MARK_DURATION;

        Job(String key, ResourceKey<Level> sourceDimension, BlockPos focus, UUID owner, UUID target, ResourceKey<Level> lastDimension, Vec3 lastPosition, RitualIntegritySnapshot integrity) {
            this.key = key;
            this.sourceDimension = sourceDimension;
            this.focus = focus;
            this.owner = owner;
            this.target = target;
            this.lastDimension = lastDimension;
            this.lastPosition = lastPosition;
            this.integrity = integrity;
        }
    }
}
