/*
 * Keeps a server-wide list of ground bombs, adding one per successful cast, and runs each through
 * a fixed timeline on every server tick. spawnHex always aims at the target's feet, while
 * spawnShrapnel may first push the aim point sideways. Both snap the aim to the ground, refuse a
 * cast whose caster-to-impact line crosses an active dome boundary, and broadcast a START visual.
 * onServerTick asks each ActiveBomb whether it is still alive, and removes it with a STOP visual
 * once it reports false or its dimension is not found. Damage, target filtering and per-pulse hit
 * tracking live inside ActiveBomb.
 */
package com.nortevia.effect;

import com.nortevia.dome.ActiveDomeRegistry;
import com.nortevia.entity.AlchemistGnomeEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.WitchGnomeEntity;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.BombEffectS2CPacket;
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side impact bombs cast by gnome casters.
 *
 * <p>Each bomb sits at a fixed ground position, damages its area on a fixed
 * schedule and expires once its lifetime is over or its owner is gone.</p>
 */
@Mod.EventBusSubscriber(modid = "imode")
public final class BombAttackManager {
    /**
     * The spawn methods append to this list and onServerTick removes expired bombs from it; it is
     * emptied when the server stops.
     */
    private static final List<ActiveBomb> ACTIVE = new ArrayList<>();
    /**
     * A first random draw below this value sends a shrapnel cast into the miss branch.
     */
    private static final double ALCHEMIST_GNOME_BOMB_MISS_CHANCE = 0.25D;
    /**
     * A miss lands this far from the target plus a random share of the extra distance, in a random
     * horizontal direction; a draw of 0.4 gives 9 + 0.4 × 5 = 11 blocks.
     */
    private static final double ALCHEMIST_GNOME_MISS_MIN_DISTANCE = 9.0D;
    private static final double ALCHEMIST_GNOME_MISS_EXTRA_DISTANCE = 5.0D;

    private BombAttackManager() {}

    /**
     * Returns false and registers nothing when the caster-to-impact path crosses a dome boundary,
     * so callers can tell the cast did not happen. The impact is fixed at spawn time; the bomb
     * does not follow the target afterwards.
     */
    public static boolean spawnHex(ServerLevel level, WitchGnomeEntity owner, LivingEntity target) {
        Vec3 impact = groundPosition(level, target.m_20182_());
        if (ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, owner.m_20182_(), impact)) return false;
        ActiveBomb bomb = new ActiveBomb(
            BombEffectS2CPacket.Kind.HEX, level.m_46472_(), owner.m_20148_(), target.m_20148_(), impact);
        ACTIVE.add(bomb);
        sendVisual(level, bomb, BombEffectS2CPacket.Action.START);
        return true;
    }

    /**
     * Unlike spawnHex, the owner can be any living entity. The stored target id is the one aimed
     * at even when the bomb misses, and the dome check uses the final, possibly shifted, impact
     * point.
     */
    public static boolean spawnShrapnel(ServerLevel level, LivingEntity owner, LivingEntity target) {
        Vec3 wanted = target.m_20182_();
        if (level.f_46441_.m_188500_() < ALCHEMIST_GNOME_BOMB_MISS_CHANCE) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = ALCHEMIST_GNOME_MISS_MIN_DISTANCE
                + level.f_46441_.m_188500_() * ALCHEMIST_GNOME_MISS_EXTRA_DISTANCE;
            // Only x and z move here; groundPosition then finds a standing height near the shifted
            // point, because the miss may land on different terrain.
            wanted = wanted.m_82520_(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
        }
        Vec3 impact = groundPosition(level, wanted);
        if (ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, owner.m_20182_(), impact)) return false;
        ActiveBomb bomb = new ActiveBomb(
            BombEffectS2CPacket.Kind.SHRAPNEL, level.m_46472_(), owner.m_20148_(), target.m_20148_(), impact);
        ACTIVE.add(bomb);
        sendVisual(level, bomb, BombEffectS2CPacket.Action.START);
        return true;
    }

    /**
     * The bomb's effectId goes with every packet so clients can pair a STOP with the START of the
     * same bomb; only clients within 96 blocks of the impact receive it.
     */
    private static void sendVisual(ServerLevel level, ActiveBomb bomb, BombEffectS2CPacket.Action action) {
        IModeNetworking.sendToAllNear(level, BlockPos.m_274446_(bomb.position), 96.0D,
            new BombEffectS2CPacket(bomb.kind, action, bomb.effectId, bomb.position));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick, in the end phase, and is skipped entirely when no bomb
        // exists.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<ActiveBomb> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            ActiveBomb bomb = iterator.next();
            // A bomb whose dimension the server does not return is dropped without a STOP packet,
            // because there is no level to send it through.
            ServerLevel level = server.m_129880_(bomb.dimension);
            // tick() returns false once the bomb has expired or lost its owner. Removal goes
            // through the iterator so the list can shrink during the loop.
            if (level == null || !bomb.tick(level)) {
                if (level != null) sendVisual(level, bomb, BombEffectS2CPacket.Action.STOP);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Bombs hold dimension keys and entity ids that belong to one server run, so they are
        // discarded rather than ticked against a later one.
        ACTIVE.clear();
    }

    /**
     * Scans the column from 3 blocks above the wanted block down to 6 below, top first, and
     * returns the first position where both block tests pass, centred in x and z and lifted 0.05.
     * If none of those ten positions matches, the wanted point is returned unchanged.
     */
    private static Vec3 groundPosition(ServerLevel level, Vec3 wanted) {
        BlockPos start = BlockPos.m_274446_(wanted);
        for (int y = 3; y >= -6; y--) {
            BlockPos position = start.m_7918_(0, y, 0);
            if (!level.m_8055_(position.m_7495_()).m_60812_(level, position.m_7495_()).m_83281_()
                    && level.m_8055_(position).m_247087_()) {
                return new Vec3(position.m_123341_() + 0.5D, position.m_123342_() + 0.05D, position.m_123343_() + 0.5D);
            }
        }
        return wanted;
    }

    /**
     * Holds one bomb's fixed impact point, schedule state and per-pulse hit record. It looks up
     * its owner by id on each tick instead of holding the entity.
     */
    private static final class ActiveBomb {
        private final BombEffectS2CPacket.Kind kind;
        /**
         * Random for each bomb; clients receive it as the only identifier for that bomb.
         */
        private final java.util.UUID effectId = java.util.UUID.randomUUID();
        private final ResourceKey<Level> dimension;
        private final java.util.UUID ownerId;
        /**
         * validTarget counts this entity as an explicit hex target even when it is not a villager,
         * pillager or alchemist gnome.
         */
        private final java.util.UUID primaryTargetId;
        private final Vec3 position;
        /**
         * Ids already hit in the current lingering pulse; the set is cleared before each pulse.
         */
        private final Set<java.util.UUID> lingeringHits = new HashSet<>();
        /**
         * Incremented at the start of each tick, so the first tick sees 1.
         */
        private int age;

        private ActiveBomb(BombEffectS2CPacket.Kind kind, ResourceKey<Level> dimension,
                           java.util.UUID ownerId, java.util.UUID primaryTargetId, Vec3 position) {
            this.kind = kind;
            this.dimension = dimension;
            this.ownerId = ownerId;
            this.primaryTargetId = primaryTargetId;
            this.position = position;
        }

        /**
         * Hex timeline: a burst at age 31 (radius 8, 8 magic damage, plus a sound), then lingering
         * pulses of 2 magic damage in radius 6 at ages 40, 60, 80, 100 and 120, and expiry at 130.
         * At age 130 no pulse fires, because 130 % 20 is 10. Shrapnel timeline: one physical burst
         * at age 16 (radius 7, 8 damage, knockback), then the bomb stays registered without
         * further damage until expiry at 75.
         */
        private boolean tick(ServerLevel level) {
            age++;
            LivingEntity owner = level.m_8791_(ownerId) instanceof LivingEntity living ? living : null;
            // If the owner is not found in this level, the bomb ends at once wherever it is in its
            // schedule, and onServerTick sends the STOP.
            if (owner == null) return false;
            if (kind == BombEffectS2CPacket.Kind.HEX) {
                if (age == 31) {
                    damageArea(level, owner, 8.0D, 8.0F, true, false);
                    level.m_5594_(null, BlockPos.m_274446_(position),
                        ModSounds.WITCH_GNOME_HEX_DETONATE.get(), SoundSource.HOSTILE, 0.72F, 1.0F);
                }
                if (age > 31 && age <= 130 && age % 20 == 0) {
                    lingeringHits.clear();
                    damageArea(level, owner, 6.0D, 2.0F, true, true);
                }
                return age < 130;
            }
            if (age == 16) {
                damageArea(level, owner, 7.0D, 8.0F, false, false);
                level.m_5594_(null, BlockPos.m_274446_(position),
                    ModSounds.ALCHEMIST_GNOME_SHRAPNEL_DETONATE.get(), SoundSource.HOSTILE, 1.0F,
                    0.98F + level.f_46441_.m_188501_() * 0.04F);
            }
            return age < 75;
        }

        private void damageArea(ServerLevel level, LivingEntity owner, double radius,
                                float damage, boolean magic, boolean lingering) {
            // The box reaches radius sideways and max(3, 0.55 × radius) up and down: 4.4 for the
            // hex burst, 3.3 for its pulses and 3.85 for shrapnel.
            AABB area = new AABB(position, position).m_82377_(radius, Math.max(3.0D, radius * 0.55D), radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    candidate -> validTarget(owner, candidate))) {
                // Each target is measured at its mid-height; one on the other side of a dome
                // boundary from the impact is spared.
                if (ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, position,
                        target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D))) continue;
                // In a lingering pulse, a target already recorded is skipped. The id is recorded
                // before the range check, so an entity outside the radius is still marked for that
                // pulse.
                if (lingering && !lingeringHits.add(target.m_20148_())) continue;
                double distance = target.m_20238_(position);
                // The value is compared with radius squared, which trims the box corners back to
                // the radius; for the radius 8 burst, anything above 64 is skipped.
                if (distance > radius * radius) continue;
                // Magic and physical hits take different damage sources from the level, and both
                // credit the owner as direct and indirect cause.
                boolean hurt = target.m_6469_(magic
                    ? level.m_269111_().m_269104_(owner, owner)
                    : level.m_269111_().m_269036_(owner, owner), damage);
                // Knockback follows only physical damage that landed. The x and z offsets from the
                // impact set its direction, with strength 1.25.
                if (hurt && !magic) {
                    double dx = target.m_20185_() - position.f_82479_;
                    double dz = target.m_20189_() - position.f_82481_;
                    target.m_147240_(1.25D, -dx, -dz);
                }
            }
            // Particles appear once per burst, 45 of them spread by 0.3 × radius sideways;
            // lingering pulses add none here.
            if (!lingering) {
                level.m_8767_(magic ? ParticleTypes.f_123799_ : ParticleTypes.f_123797_,
                    position.f_82479_, position.f_82480_ + 0.5D, position.f_82481_, 45, radius * 0.3D, 1.0D, radius * 0.3D, 0.15D);
            }
        }

        /**
         * Rejects the owner itself and any entity failing the first two checks, and gives a raised
         * servant owner a veto through the ritual manager. Shrapnel hits anything the owner may
         * damage, or anything a raised owner accepted. Hex hits only villagers, pillagers,
         * alchemist gnomes, the primary target, or entities temporarily aggressive toward the
         * owner. Among those, it still needs the alignment check with true as its third argument,
         * unless the owner is raised.
         */
        private boolean validTarget(LivingEntity owner, LivingEntity target) {
            if (target == owner || !target.m_6084_()
                    || MobAlignment.isUntargetableUtilityEntity(target)) return false;
            boolean raisedOwner = NecromancyServantData.isServantCombatant(owner);
            if (raisedOwner && !NecromancyRitualManager.canServantAdoptTarget(owner, target)) return false;
            if (kind == BombEffectS2CPacket.Kind.SHRAPNEL) {
                return raisedOwner || MobAlignment.canDamage(owner, target);
            }
            boolean explicit = target instanceof Villager
                || target instanceof Pillager
                || target instanceof AlchemistGnomeEntity
                || target.m_20148_().equals(primaryTargetId)
                || MobAlignment.isTemporarilyAggressiveToward(target, owner);
            return explicit && (raisedOwner || MobAlignment.canDamage(owner, target, true));
        }
    }
}
