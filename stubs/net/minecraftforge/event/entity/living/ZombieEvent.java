// Stand-in for Forge: not the real ZombieEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.HasResult;

public class ZombieEvent extends EntityEvent {
    private final Zombie zombie;

    public ZombieEvent(Zombie zombie) {
        super(zombie);
        this.zombie = zombie;
    }

    @Override
    public Zombie getEntity() {
        return zombie;
    }

    /** Fired when a hurt zombie calls for aid; DENY stops it, ALLOW with a custom zombie uses that one. */
    @HasResult
    public static class SummonAidEvent extends ZombieEvent {
        private final Level level;
        private final int x;
        private final int y;
        private final int z;
        private final LivingEntity attacker;
        private final double summonChance;
        private Zombie customSummonedAid;

        public SummonAidEvent(Zombie zombie, Level level, int x, int y, int z, LivingEntity attacker, double summonChance) {
            super(zombie);
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.attacker = attacker;
            this.summonChance = summonChance;
        }

        public Zombie getCustomSummonedAid() {
            return customSummonedAid;
        }

        public void setCustomSummonedAid(Zombie zombie) {
            this.customSummonedAid = zombie;
        }

        public Level getLevel() {
            return level;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public LivingEntity getAttacker() {
            return attacker;
        }

        public double getSummonChance() {
            return summonChance;
        }
    }
}
