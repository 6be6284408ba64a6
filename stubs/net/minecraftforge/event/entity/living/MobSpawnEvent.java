// Stand-in for Forge: not the real MobSpawnEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class MobSpawnEvent extends EntityEvent {
    private final Mob mob;

    protected MobSpawnEvent(Mob mob) {
        // Forge has no such one-argument constructor; this one leaves the level null, so getLevel
        // returns null.
        this(mob, null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob mob, MobSpawnType spawnType) {
            // This shortcut also gives a null level, and it takes none of Forge's difficulty,
            // spawn data or spawner arguments.
            this(mob, null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), spawnType);
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public void setSpawnCancelled(boolean cancel) {
            this.spawnCancelled = cancel;
        }

        public boolean isSpawnCancelled() {
            return spawnCancelled;
        }

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, double x, double y, double z, MobSpawnType spawnType) {
            super(mob, level, x, y, z);
            this.spawnType = spawnType;
        }
    }

    private final ServerLevelAccessor level;

    private final double x;

    private final double y;

    private final double z;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
