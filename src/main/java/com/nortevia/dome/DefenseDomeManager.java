/*
 * Applies a dome's effects on the server side: damage to rejected mobs inside the sphere, and
 * particle walls shown to nearby players. applyProtection damages each matching mob and sends a
 * lightning packet running from a point on the dome's surface to that mob. The surface point comes
 * from a fixed grid of 11 rings with 16 points each. spawnBoundaryParticlesNearPlayers draws a
 * square patch of particles on the sphere where the line from the core to each nearby player meets
 * it.
 */
package com.nortevia.dome;

import com.nortevia.entity.MobAlignment;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.DomeLightningS2CPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DefenseDomeManager {
    /**
     * This amount is dealt once per mob on each applyProtection call.
     */
    private static final float HOSTILE_DAMAGE_PER_SECOND = 4.0F;

    public static void applyProtection(Level level, BlockPos corePos, int radius) {
        // Client levels and non-positive radii do nothing.
        if (level.m_5776_() || !(level instanceof ServerLevel serverLevel) || radius <= 0) {
            return;
        }

        double centerX = corePos.m_123341_() + 0.5D;
        double centerY = corePos.m_123342_() + 0.5D;
        double centerZ = corePos.m_123343_() + 0.5D;
        Vec3 coreCenter = new Vec3(centerX, centerY, centerZ);
        // The cube only bounds the sphere. The predicate below trims its corners with a true
        // distance test.
        AABB scanBox = new AABB(
                centerX - radius,
                centerY - radius,
                centerZ - radius,
                centerX + radius,
                centerY + radius,
                centerZ + radius
        );

        List<Mob> mobs = level.m_6443_(Mob.class, scanBox, mob ->
                mob.m_6084_()
                        && MobAlignment.shouldDomeReject(mob)
                        && isInsideSphere(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), centerX, centerY, centerZ, radius));

        for (Mob mob : mobs) {
            mob.m_6469_(level.m_269111_().m_269425_(), HOSTILE_DAMAGE_PER_SECOND);
            // The bolt targets a point raised from the mob's position by half of m_20206_().
            Vec3 mobPos = mob.m_20182_().m_82520_(0.0D, mob.m_20206_() * 0.5D, 0.0D);
            Vec3 closestStar = findClosestStarOnDome(coreCenter, radius, mobPos);
            // Each mob produces one packet, sent to players within radius + 64 of the core.
            IModeNetworking.sendToAllNear(serverLevel, corePos, radius + 64.0D, new DomeLightningS2CPacket(
                    closestStar,
                    mobPos,
                    level.f_46441_.m_188505_()
            ));
        }
    }

    /**
     * Picks the nearest point on a grid of 11 rings evenly spaced from -0.92 to 0.92 of the radius
     * in height (step 0.184), with 16 points per ring. Odd rings are rotated by half a step.
     * Example: a mob level with the core and due +x gives t = 0.5 and ring 5 (odd, offset pi/16).
     * normalizedAngle is then -0.5, which rounds to point 0, so the star sits at core height on
     * the full radius at angle pi/16.
     */
    private static Vec3 findClosestStarOnDome(Vec3 core, int radius, Vec3 mobPos) {
        int ringCount = 11;
        int pointsPerRing = 16;
        double dy = mobPos.f_82480_ - core.f_82480_;
        // Clamping keeps mobs above or below the dome mapped to the top or bottom ring instead of
        // past the poles.
        double vertical = Math.max(-0.92D, Math.min(0.92D, dy / (double) radius));
        double t = (vertical + 0.92D) / 1.84D;

        int closestRing = (int) Math.round(t * (ringCount - 1));
        double dx = mobPos.f_82479_ - core.f_82479_;
        double dz = mobPos.f_82481_ - core.f_82481_;
        double angle = Math.atan2(dz, dx);
        if (angle < 0.0D) {
            angle += Math.PI * 2.0D;
        }
        double angleOffset = (closestRing % 2 == 0) ? 0.0D : (Math.PI / pointsPerRing);
        double normalizedAngle = (angle - angleOffset) / (Math.PI * 2.0D) * pointsPerRing;
        // An angle just under 2*pi with offset 0 rounds to 16, and % maps it back to 0. The check
        // below keeps the index within 0 to 15.
        int closestPoint = (int) Math.round(normalizedAngle) % pointsPerRing;
        if (closestPoint < 0) {
            closestPoint += pointsPerRing;
        }

        double ringT = (double) closestRing / (double) (ringCount - 1);
        double ringVertical = -0.92D + ringT * 1.84D;
        double y = core.f_82480_ + ringVertical * radius;
        // max(0, ...) keeps sqrt from getting a negative argument due to rounding. With
        // |ringVertical| at most 0.92, the ring radius is at least about 0.39 of the dome radius.
        double horizontalRadius = radius * Math.sqrt(Math.max(0.0D, 1.0D - ringVertical * ringVertical));
        double starAngle = angleOffset + (Math.PI * 2.0D) * closestPoint / pointsPerRing;
        double x = core.f_82479_ + Math.cos(starAngle) * horizontalRadius;
        double z = core.f_82481_ + Math.sin(starAngle) * horizontalRadius;

        return new Vec3(x, y, z);
    }

    /**
     * A player gets a patch when within radius + 32 of the core centre. The test compares against
     * the squared range, so no square root is needed.
     */
    public static void spawnBoundaryParticlesNearPlayers(Level level, BlockPos corePos, int radius) {
        if (level.m_5776_() || !(level instanceof ServerLevel serverLevel) || radius <= 0) {
            return;
        }

        double centerX = corePos.m_123341_() + 0.5D;
        double centerY = corePos.m_123342_() + 0.5D;
        double centerZ = corePos.m_123343_() + 0.5D;
        double visibilityRange = radius + 32.0D;

        for (Player player : level.m_6907_()) {
            if (player.m_20275_(centerX, centerY, centerZ) > visibilityRange * visibilityRange) {
                continue;
            }
            spawnWallPatchForPlayer(serverLevel, player, centerX, centerY, centerZ, radius);
        }
    }

    private static void spawnWallPatchForPlayer(ServerLevel level, Player player, double centerX, double centerY, double centerZ, int radius) {
        Vec3 center = new Vec3(centerX, centerY, centerZ);
        Vec3 playerPos = player.m_20182_().m_82520_(0.0D, player.m_20192_() * 0.5D, 0.0D);
        // The direction from the core centre to the player's mid-height point chooses where on the
        // sphere the patch is drawn.
        Vec3 direction = playerPos.m_82546_(center);

        // A player at the core centre has no direction, so +x is used instead.
        if (direction.m_82556_() < 0.001D) {
            direction = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            direction = direction.m_82541_();
        }

        Vec3 wallCenter = center.m_82549_(direction.m_82490_(radius));
        // A horizontal vector at right angles to the direction. It becomes zero when the player is
        // straight above or below, hence the x-axis fallback.
        Vec3 tangentA = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        if (tangentA.m_82556_() < 0.001D) {
            tangentA = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            tangentA = tangentA.m_82541_();
        }

        // The cross product gives the second axis of the tangent plane, so the patch lies flat
        // against the wall at wallCenter.
        Vec3 tangentB = direction.m_82537_(tangentA);
        if (tangentB.m_82556_() < 0.001D) {
            tangentB = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            tangentB = tangentB.m_82541_();
        }

        // Dense inner patch on the wall section facing the player.
        for (int i = 0; i < 42; i++) {
            // Offsets are drawn over a flat 14x14 square in the tangent plane. The patch does not
            // bend with the sphere, so its corners sit slightly off the surface.
            Vec3 particlePos = wallCenter
                    .m_82549_(tangentA.m_82490_(randomRange(level, -7.0D, 7.0D)))
                    .m_82549_(tangentB.m_82490_(randomRange(level, -7.0D, 7.0D)));

            // Keep particles within 10 blocks of the core's height.
            if (particlePos.f_82480_ < centerY - 10.0D || particlePos.f_82480_ > centerY + 10.0D) {
                particlePos = new Vec3(particlePos.f_82479_, randomRange(level, centerY - 10.0D, centerY + 10.0D), particlePos.f_82481_);
            }

            level.m_8767_(
                    ParticleTypes.f_123810_,
                    particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                    1,
                    0.02D, 0.08D, 0.02D,
                    0.01D
            );
        }

        // Soft outer cloud with mild drift around the same hit patch.
        for (int i = 0; i < 18; i++) {
            // The wider 18x18 square spreads these particles beyond the inner patch.
            Vec3 particlePos = wallCenter
                    .m_82549_(tangentA.m_82490_(randomRange(level, -9.0D, 9.0D)))
                    .m_82549_(tangentB.m_82490_(randomRange(level, -9.0D, 9.0D)));

            if (particlePos.f_82480_ < centerY - 10.0D || particlePos.f_82480_ > centerY + 10.0D) {
                particlePos = new Vec3(particlePos.f_82479_, randomRange(level, centerY - 10.0D, centerY + 10.0D), particlePos.f_82481_);
            }

            level.m_8767_(
                    ParticleTypes.f_123809_,
                    particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                    1,
                    0.05D, 0.12D, 0.05D,
                    0.02D
            );
        }
    }

    /**
     * A closed test, so mobs exactly on the surface count as inside.
     */
    private static boolean isInsideSphere(double x, double y, double z, double centerX, double centerY, double centerZ, int radius) {
        double dx = x - centerX;
        double dy = y - centerY;
        double dz = z - centerZ;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private static double randomRange(ServerLevel level, double min, double max) {
        return min + level.f_46441_.m_188500_() * (max - min);
    }
}
