// Stand-in for Minecraft 1.20.1: not the real ThrowableItemProjectile; declares only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Entity;

public abstract class ThrowableItemProjectile extends Projectile {
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    private ItemStack item = ItemStack.f_41583_;

    /** Thrown by a living entity: starts at its eyes, owned by it. */
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner, Level level) {
        this(type, level);
        m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1, owner.m_20189_());
        m_5602_(owner);
    }

    /** Thrown from a point. */
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    /** getDefaultItem */
    protected abstract Item m_7881_();

    /** setItem */
    public void m_37446_(ItemStack stack) {
        item = stack;
    }

    /** getItem */
    public ItemStack m_7846_() {
        return item.m_41619_() ? new ItemStack(m_7881_()) : item;
    }

    /** getGravity */
    protected float m_7139_() {
        return 0.03F;
    }

    /** tick: flies along its motion, falls a little, and hits the first block on its step, else the first entity in its way */
    @Override
    public void m_8119_() {
        Vec3 from = m_20182_();
        super.m_8119_();
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82490_(0.99).m_82520_(0.0, -m_7139_(), 0.0));
        }
        if (m_9236_() == null || m_9236_().m_5776_() || m_213877_()) {
            return;
        }
        BlockHitResult blockHit = blockOnStep(from, m_20182_());
        if (blockHit != null) {
            hitInFlight(blockHit);
            return;
        }
        AABB box = m_20191_().m_82400_(0.3);
        for (Entity entity : m_9236_().allEntities()) {
            // This takes the first entity in list order that touches the box at the new position.
            // Minecraft takes the nearest one along the path.
            if (entity != this && !(entity instanceof ThrowableItemProjectile) && m_5603_(entity) && box.m_82381_(entity.m_20191_())) {
                hitInFlight(new EntityHitResult(entity));
                break;
            }
        }
    }

    /** The first non-air block the step from one point to the next enters, hit where and on the face it enters by; null if none. */
    private BlockHitResult blockOnStep(Vec3 from, Vec3 to) {
        Vec3 step = to.m_82546_(from);
        int samples = (int) Math.ceil(step.m_82553_() / 0.05);
        BlockPos last = BlockPos.m_274446_(from);
        for (int i = 1; i <= samples; i++) {
            BlockPos pos = BlockPos.m_274446_(from.m_82549_(step.m_82490_((double) i / samples)));
            // Any non-air block counts as a full cube. Minecraft clips against collision shapes,
            // so grass and flowers are passed through.
            if (!pos.equals(last) && !m_9236_().m_8055_(pos).m_60795_()) {
                // The face entered is on the axis whose block changed; the hit is where the step crosses it.
                double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
                double[] length = {step.f_82479_, step.f_82480_, step.f_82481_};
                int axis = pos.m_123341_() != last.m_123341_() ? 0 : pos.m_123342_() != last.m_123342_() ? 1 : 2;
                int[] block = {pos.m_123341_(), pos.m_123342_(), pos.m_123343_()};
                double plane = block[axis] + (length[axis] > 0 ? 0 : 1);
                Direction face = new Direction[][] {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP},
                        {Direction.NORTH, Direction.SOUTH}}[axis][length[axis] > 0 ? 0 : 1];
                return new BlockHitResult(from.m_82549_(step.m_82490_((plane - start[axis]) / length[axis])), face, pos, false);
            }
            last = pos;
        }
        return null;
    }
}
