// Stand-in for Minecraft 1.20.1: not the real ProjectileUtil; declares only what the mod uses.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {

    /**
     * getEntityHitResult: of the entities in the shooter's level inside the box that pass the
     * filter (never the shooter), the nearest whose bounding box the segment from start to end
     * enters, a start inside a box counting as a hit at distance 0, no farther from start than the
     * square root of maxDistanceSquared; null when none.
     */
    public static net.minecraft.world.phys.EntityHitResult m_37287_(net.minecraft.world.entity.Entity shooter,
            net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 end, net.minecraft.world.phys.AABB box,
            java.util.function.Predicate<net.minecraft.world.entity.Entity> filter, double maxDistanceSquared) {
        double best = maxDistanceSquared;
        net.minecraft.world.entity.Entity found = null;
        net.minecraft.world.phys.Vec3 foundAt = null;
        for (net.minecraft.world.entity.Entity entity : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            net.minecraft.world.phys.AABB bounds = entity.m_20191_();
            // Boxes are not widened by the entity's pick radius here, and the shooter's vehicle
            // gets no special case, unlike Minecraft.
            java.util.Optional<net.minecraft.world.phys.Vec3> point = bounds.m_82390_(start) ? java.util.Optional.of(start) : bounds.m_82371_(start, end);
            if (point.isPresent()) {
                double distance = start.m_82557_(point.get());
                if (distance < best) {
                    best = distance;
                    found = entity;
                    foundAt = point.get();
                }
            }
        }
        return found == null ? null : new net.minecraft.world.phys.EntityHitResult(found, foundAt);
    }
}
