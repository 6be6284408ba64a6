// Stand-in for Minecraft 1.20.1: not the real Animal; declares only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** isFood: the stand-in knows no vanilla foods */
    public boolean m_6898_(ItemStack stack) {
        return false;
    }

    /** canMate */
    public boolean m_7848_(Animal other) {
        // Vanilla also requires both animals to be in love.
        return other != this && other.getClass() == getClass();
    }

    /** Ticks left of the animal's readiness to breed; 0 when it is not in love. */
    protected int inLove;

    /** canFallInLove: an animal not already in love can be fed into love */
    public boolean m_5957_() {
        return inLove <= 0;
    }
}
