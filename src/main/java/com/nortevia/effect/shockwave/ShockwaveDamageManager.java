/*
 * Runs the server side of shockwaves. Each spawned wave travels in a straight horizontal line and
 * damages valid living entities it sweeps past. It ends on expiry, when its owner is lost or, for
 * corrupted waves, at a dome boundary. spawn flattens and normalises the direction, stores a
 * ServerShockwave in the static ACTIVE list, plays the launch sound, and sends ShockwaveS2CPacket
 * to players within 96 units so clients can draw the matching wave. onServerTick advances every
 * stored wave at the end of each server tick and drops those whose tick returns false, and
 * onServerStopped empties the list.
 */
package com.nortevia.effect.shockwave;

import com.nortevia.dome.ActiveDomeRegistry;
import com.nortevia.entity.MobAlignment;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.ShockwaveS2CPacket;
import com.nortevia.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode")
public final class ShockwaveDamageManager {
    /**
     * At 0.75 per tick for at most 40 ticks, a wave covers up to 30 units.
     */
    private static final double SPEED = 0.75;
    private static final int LIFETIME_TICKS = 40;
    private static final double HORIZONTAL_HIT_RADIUS = 2.8;
    private static final double VERTICAL_HIT_RADIUS = 2.5;
    private static final List<ServerShockwave> ACTIVE = new ArrayList<>();

    /**
     * The kind picks the launch sound, the packet flag, whether dome boundaries stop the wave, and
     * the knockback strength.
     */
    public enum Kind {
        CORRUPTED,
        HOLY
    }

    private ShockwaveDamageManager() {}

    public static void spawn(ServerLevel level, LivingEntity owner, LivingEntity primaryTarget, Vec3 origin, Vec3 direction, Kind kind, float damage) {
        // Only the horizontal part of the direction is kept. If it is near zero, the owner's
        // m_20154_ vector with its vertical part zeroed is tried; if that is also near zero, the
        // wave heads along (0, 0, 1). The stored direction is therefore always a unit horizontal
        // vector.
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6) {
            horizontal = owner.m_20154_().m_82542_(1.0, 0.0, 1.0);
        }
        if (horizontal.m_82556_() < 1.0E-6) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.m_82541_();

        // The owner and primary target are stored by UUID and looked up again on each tick, not
        // held as entity references.
        ACTIVE.add(new ServerShockwave(
                level.m_46472_(),
                owner.m_20148_(),
                primaryTarget == null ? null : primaryTarget.m_20148_(),
                origin,
                horizontal,
                kind,
                damage));

        level.m_6263_(
                null,
                origin.f_82479_, origin.f_82480_, origin.f_82481_,
                kind == Kind.HOLY ? ModSounds.KNIGHT_WAVE_HOLY.get() : ModSounds.KNIGHT_WAVE_CORRUPTED.get(),
                SoundSource.HOSTILE,
                1.2f,
                1.0f);

        IModeNetworking.sendToAllNear(level, BlockPos.m_274446_(origin), 96.0,
                new ShockwaveS2CPacket(kind == Kind.HOLY, origin, horizontal));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;

        MinecraftServer server = event.getServer();
        Iterator<ServerShockwave> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            ServerShockwave shockwave = iterator.next();
            ServerLevel level = server.m_129880_(shockwave.dimension);
            // A wave is removed when its dimension's level cannot be found or when its tick
            // reports that it is finished.
            if (level == null || !shockwave.tick(level)) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE.clear();
    }

    /**
     * Represents one travelling wave whose position and age change on each tick. damagedEntities
     * records every entity already considered, so a target is hit at most once per wave.
     */
    private static final class ServerShockwave {
        private final ResourceKey<Level> dimension;
        private final UUID ownerId;
        private final UUID primaryTargetId;
        private final Vec3 direction;
        private final Kind kind;
        private final float damage;
        private final Set<UUID> damagedEntities = new HashSet<>();
        private Vec3 position;
        private int age;

        private ServerShockwave(ResourceKey<Level> dimension, UUID ownerId, UUID primaryTargetId, Vec3 position, Vec3 direction, Kind kind, float damage) {
            this.dimension = dimension;
            this.ownerId = ownerId;
            this.primaryTargetId = primaryTargetId;
            this.position = position;
            this.direction = direction;
            this.kind = kind;
            this.damage = damage;
        }

        private boolean tick(ServerLevel level) {
            LivingEntity owner = level.m_8791_(ownerId) instanceof LivingEntity living ? living : null;
            // The wave ends as soon as its owner is missing from this level or is no longer alive.
            if (owner == null || !owner.m_6084_()) return false;

            Vec3 previous = position;
            Vec3 next = position.m_82549_(direction.m_82490_(SPEED));
            age++;

            // Corrupted waves are stopped by active dome boundaries
            if (kind == Kind.CORRUPTED
                    && ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, previous, next)) {
                level.m_8767_(ParticleTypes.f_175830_,
                        previous.f_82479_, previous.f_82480_, previous.f_82481_,
                        18, 0.35, 0.45, 0.35, 0.04);
                level.m_5594_(null,
                        BlockPos.m_274446_(previous),
                        SoundEvents.f_11738_,
                        SoundSource.BLOCKS,
                        0.8f,
                        1.35f);
                return false;
            }
            position = next;

            // The box spans the whole step, grown by 2.8 sideways and 2.5 up and down. For a 0.75
            // step along one axis it is 6.35 long in that direction, so the boxes of consecutive
            // ticks overlap.
            AABB sweptArea = new AABB(previous, position).m_82377_(HORIZONTAL_HIT_RADIUS, VERTICAL_HIT_RADIUS, HORIZONTAL_HIT_RADIUS);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, sweptArea, candidate -> isValidTarget(owner, candidate))) {
                // The UUID is recorded before damage is tried, so an entity whose damage is
                // refused is not tried again by this wave.
                if (!damagedEntities.add(target.m_20148_())) continue;
                // Knockback applies only when the damage call returns true, and it uses the
                // negated owner-to-target offset. Strength is 0.65 for holy waves and 0.8 for
                // corrupted ones.
                if (target.m_6469_(owner.m_269291_().m_269333_(owner), damage)) {
                    double dx = target.m_20185_() - owner.m_20185_();
                    double dz = target.m_20189_() - owner.m_20189_();
                    target.m_147240_(kind == Kind.HOLY ? 0.65 : 0.8, -dx, -dz);
                }
            }

            // Age is raised before this test, so the 40th tick is the last one: after moving and
            // dealing damage, it returns false.
            return age < LIFETIME_TICKS;
        }

        /**
         * The owner is never a target. An owner that is a servant combatant follows the necromancy
         * targeting rule, and any other owner follows MobAlignment.
         */
        private boolean isValidTarget(LivingEntity owner, LivingEntity target) {
            if (target.m_20148_().equals(ownerId)) return false;
            if (NecromancyServantData.isServantCombatant(owner)) {
                return NecromancyRitualManager.canServantAdoptTarget(owner, target);
            }
            return MobAlignment.canDamage(owner, target);
        }
    }
}
