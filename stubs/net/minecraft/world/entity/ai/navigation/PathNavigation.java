// Stand-in for Minecraft 1.20.1: not the real PathNavigation; declares only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Takes a mob to a place. The stand-in has no pathfinding: the path is the straight line, walked
 * by the mob's move control, and is done on arrival or when stopped.
 */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private Path path;
    private Entity followed;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** moveTo a point */
    public boolean m_26519_(double x, double y, double z, double speed) {
        followed = null;
        return m_26536_(new Path(x, y, z), speed);
    }

    /** moveTo an entity, following it */
    public boolean m_5624_(Entity entity, double speed) {
        boolean started = m_26536_(new Path(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()), speed);
        followed = entity;
        return started;
    }

    /** moveTo along a path */
    public boolean m_26536_(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        path = newPath;
        speedModifier = speed;
        f_26494_.m_21566_().m_6849_(path.targetX(), path.targetY(), path.targetZ(), speed);
        return true;
    }

    /** createPath to an entity */
    public Path m_6570_(Entity entity, int accuracy) {
        // Never null here, while vanilla gives null when no path is found.
        return new Path(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    /** createPath to a block */
    public Path m_7864_(BlockPos pos, int accuracy) {
        return new Path(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    /** getPath */
    public Path m_26570_() {
        return path;
    }

    /** isDone */
    public boolean m_26571_() {
        return path == null;
    }

    /** isInProgress */
    public boolean m_26572_() {
        return path != null;
    }

    /** stop */
    public void m_26573_() {
        path = null;
        followed = null;
    }

    /** setSpeedModifier */
    public void m_26517_(double speed) {
        speedModifier = speed;
    }

    /** tick: follows a moving entity and ends on arrival */
    public void m_7638_() {
        if (path == null) {
            return;
        }
        // Vanilla keeps the path on the entity's old spot until it is recomputed; this stub steers
        // toward the entity every tick.
        if (followed != null && followed.m_6084_()) {
            f_26494_.m_21566_().m_6849_(followed.m_20185_(), followed.m_20186_(), followed.m_20189_(), speedModifier);
        }
        if (!f_26494_.m_21566_().m_24995_()) {
            path = null;
            followed = null;
        }
    }
}
