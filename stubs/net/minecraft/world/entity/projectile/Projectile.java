// Stand-in for Minecraft 1.20.1: not the real Projectile; declares only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    private Entity owner;
    private UUID ownerId;

    /** setOwner */
    public void m_5602_(Entity value) {
        owner = value;
        ownerId = value == null ? null : value.m_20148_();
    }

    /** getOwner */
    public Entity m_19749_() {
        if (owner == null && ownerId != null && m_9236_() != null) {
            for (Entity entity : m_9236_().allEntities()) {
                if (entity.m_20148_().equals(ownerId)) {
                    owner = entity;
                }
            }
        }
        return owner;
    }

    /** shoot: sets the motion along a direction at a speed */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).m_82541_().m_82520_(
                f_19796_.m_188583_() * 0.0075 * inaccuracy, f_19796_.m_188583_() * 0.0075 * inaccuracy,
                f_19796_.m_188583_() * 0.0075 * inaccuracy).m_82490_(velocity);
        m_20256_(direction);
        double horizontal = direction.m_165925_();
        m_146922_((float) Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(direction.f_82480_, horizontal)));
    }

    /** shootFromRotation */
    public void m_37251_(Entity shooter, float pitch, float yaw, float roll, float velocity, float inaccuracy) {
        double f = -Math.sin(Math.toRadians(yaw)) * Math.cos(Math.toRadians(pitch));
        double g = -Math.sin(Math.toRadians(pitch + roll));
        double h = Math.cos(Math.toRadians(yaw)) * Math.cos(Math.toRadians(pitch));
        // Unlike Minecraft, this stub ignores the shooter and adds none of its own motion to the
        // projectile.
        m_6686_(f, g, h, velocity, inaccuracy);
    }

    /** canHitEntity: not its owner, nor anything dead */
    protected boolean m_5603_(Entity target) {
        // Unlike Minecraft, which checks canBeHitByProjectile and lets a projectile hit its owner
        // once it has left them, this stub never hits the owner.
        return target.m_6084_() && target != m_19749_() && target != this;
    }

    /** onHit */
    protected void m_6532_(HitResult result) {
        // Block hits do nothing in this stub, whereas Minecraft's onHit passes them to onHitBlock.
        if (result instanceof EntityHitResult entityHit) {
            m_5790_(entityHit);
        }
    }

    /** onHitEntity */
    protected void m_5790_(EntityHitResult result) {
    }

    /**
     * A hit found in flight, dispatched as the host does: Forge's ProjectileImpactEvent first; onHit
     * only while no handler chose an impact result (skipping the entity, or stopping without damage).
     */
    protected void hitInFlight(HitResult result) {
        net.minecraftforge.event.entity.ProjectileImpactEvent event = new net.minecraftforge.event.entity.ProjectileImpactEvent(this, result);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        if (event.getImpactResult() == null) {
            m_6532_(result);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerId != null) {
            tag.m_128362_("Owner", ownerId);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            ownerId = tag.m_128342_("Owner");
            owner = null;
        }
    }
}
