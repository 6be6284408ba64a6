/*
 * Uses ActiveDomeRegistry to stop hostile spawns, projectiles and spell or projectile damage from
 * passing an active dome boundary. When a projectile joins a server level its position is stored
 * in persistent data as origin and as last position; each server level tick end compares last and
 * current positions and removes any projectile whose path crossed a boundary. Impacts test the
 * segment from origin to impact point, and hurt events test the segment from the source's origin
 * to the target's mid-height. Every block spawns particles and a sound through blockSpell.
 */
package com.nortevia.event;

import com.nortevia.dome.ActiveDomeRegistry;
import com.nortevia.entity.MobAlignment;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode")
public final class DomeProtectionEvents {

    /**
     * Persistent-data keys for the spawn position; HAS_ORIGIN marks whether the three values were
     * written.
     */
    private static final String ORIGIN_X = "iModeDomeProjectileOriginX";
    private static final String ORIGIN_Y = "iModeDomeProjectileOriginY";
    private static final String ORIGIN_Z = "iModeDomeProjectileOriginZ";
    private static final String HAS_ORIGIN = "iModeDomeProjectileHasOrigin";
    /**
     * Persistent-data keys for the position seen at the previous level tick.
     */
    private static final String LAST_X = "iModeDomeProjectileLastX";
    private static final String LAST_Y = "iModeDomeProjectileLastY";
    private static final String LAST_Z = "iModeDomeProjectileLastZ";

    private DomeProtectionEvents() {
    }

    @SubscribeEvent
    public static void onMobFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        Mob mob = event.getEntity();
        // Only mobs MobAlignment rejects are affected, and only in a ServerLevel.
        if (!MobAlignment.shouldDomeReject(mob) || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (ActiveDomeRegistry.isInsideAnyActiveDome(level, mob.m_20183_())) {
            // Mobs the dome rejects may not spawn inside an active dome.
            event.setSpawnCancelled(true);
        }
    }

    @SubscribeEvent
    public static void rememberProjectileOrigin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Projectile projectile)) {
            return;
        }

        // Stored once on joining, so later origin checks use where the projectile entered the
        // level rather than where its owner now stands.
        Vec3 origin = projectile.m_20182_();
        projectile.getPersistentData().m_128379_(HAS_ORIGIN, true);
        projectile.getPersistentData().m_128347_(ORIGIN_X, origin.f_82479_);
        projectile.getPersistentData().m_128347_(ORIGIN_Y, origin.f_82480_);
        projectile.getPersistentData().m_128347_(ORIGIN_Z, origin.f_82481_);
        rememberLastPosition(projectile, origin);
    }

    @SubscribeEvent
    public static void stopProjectilesAtBoundary(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        for (Projectile projectile : level.m_143280_(EntityTypeTest.m_156916_(Projectile.class), Entity::m_6084_)) {
            Vec3 current = projectile.m_20182_();
            // A projectile with no stored last position yields its current position, making the
            // segment zero-length.
            Vec3 previous = lastPosition(projectile);
            if (ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, previous, current)) {
                // Projectiles that cross an active dome boundary between ticks are removed at the shell.
                blockSpell(level, current);
                // The removed projectile's last position is not updated, since it will not be
                // ticked again.
                projectile.m_146870_();
            } else {
                // Updated only when no boundary was crossed, so the next tick tests the segment
                // from this position.
                rememberLastPosition(projectile, current);
            }
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!(projectile.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        Vec3 origin = projectileOrigin(projectile);
        Vec3 impact = event.getRayTraceResult().m_82450_();
        // Catches a projectile fired on one side of a shell that hits something on the other, even
        // when the tick check missed it.
        if (!ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, origin, impact)) {
            return;
        }

        // When a projectile crosses the dome boundary, it stops at the barrier and deals no damage.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
        blockSpell(level, impact);
        projectile.m_146870_();
    }

    @SubscribeEvent
    public static void onSpellOrProjectileDamage(LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }

        DamageSource source = event.getSource();
        if (!MobAlignment.isDomeBlockedSpellOrProjectile(source)) {
            return;
        }

        // Targets the middle of the entity's height; an entity at y 64 with height 1.8 gives y
        // 64.9.
        Vec3 target = event.getEntity().m_20182_().m_82520_(0.0D, event.getEntity().m_20206_() * 0.5D, 0.0D);
        // With the fallback, the segment starts and ends at the target point.
        Vec3 origin = sourceOrigin(source, target);
        if (ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, origin, target)) {
            // Also cancel spell or projectile damage whose origin lies across a dome boundary.
            event.setCanceled(true);
            blockSpell(level, target);
        }
    }

    private static Vec3 lastPosition(Projectile projectile) {
        if (!projectile.getPersistentData().m_128441_(LAST_X)) {
            return projectile.m_20182_();
        }
        return new Vec3(
                projectile.getPersistentData().m_128459_(LAST_X),
                projectile.getPersistentData().m_128459_(LAST_Y),
                projectile.getPersistentData().m_128459_(LAST_Z)
        );
    }

    private static void rememberLastPosition(Projectile projectile, Vec3 position) {
        projectile.getPersistentData().m_128347_(LAST_X, position.f_82479_);
        projectile.getPersistentData().m_128347_(LAST_Y, position.f_82480_);
        projectile.getPersistentData().m_128347_(LAST_Z, position.f_82481_);
    }

    /**
     * Origin is chosen in order: a projectile's stored origin, the m_7270_ position, the m_7639_
     * entity's position, then the fallback.
     */
    private static Vec3 sourceOrigin(DamageSource source, Vec3 fallback) {
        if (source.m_7640_() instanceof Projectile projectile) {
            return projectileOrigin(projectile);
        }
        if (source.m_7270_() != null) {
            return source.m_7270_();
        }
        if (source.m_7639_() != null) {
            return source.m_7639_().m_20182_();
        }
        return fallback;
    }

    /**
     * Uses the origin stored on joining; failing that, the m_19749_ entity's current position;
     * failing that, the projectile's own position.
     */
    private static Vec3 projectileOrigin(Projectile projectile) {
        if (projectile.getPersistentData().m_128471_(HAS_ORIGIN)) {
            return new Vec3(
                    projectile.getPersistentData().m_128459_(ORIGIN_X),
                    projectile.getPersistentData().m_128459_(ORIGIN_Y),
                    projectile.getPersistentData().m_128459_(ORIGIN_Z)
            );
        }
        if (projectile.m_19749_() != null) {
            return projectile.m_19749_().m_20182_();
        }
        return projectile.m_20182_();
    }

    /**
     * Spawns 18 particles spread 0.25, 0.35 and 0.25 on each axis with speed 0.08, then plays the
     * sound at volume 0.65 and pitch 1.7 with null as the first argument.
     */
    private static void blockSpell(ServerLevel level, Vec3 position) {
        level.m_8767_(ParticleTypes.f_175830_,
                position.f_82479_, position.f_82480_, position.f_82481_,
                18, 0.25D, 0.35D, 0.25D, 0.08D);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_11738_, SoundSource.BLOCKS,
                0.65F, 1.7F);
    }
}
