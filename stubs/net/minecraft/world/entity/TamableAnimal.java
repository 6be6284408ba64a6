// Stand-in for Minecraft 1.20.1: not the real TamableAnimal; declares only what the mod uses.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** An animal that can be tamed by a player and told to sit. */
public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private boolean orderedToSit;
    private UUID ownerId;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** isTame */
    public boolean m_21824_() {
        return tame;
    }

    /** setTame */
    public void m_7105_(boolean value) {
        tame = value;
    }

    /** isOrderedToSit */
    public boolean m_21827_() {
        return orderedToSit;
    }

    /** setOrderedToSit */
    public void m_21839_(boolean value) {
        orderedToSit = value;
    }

    /** getOwnerUUID */
    public UUID m_21805_() {
        return ownerId;
    }

    /** setOwnerUUID */
    public void m_21816_(UUID id) {
        ownerId = id;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerId != null) {
            tag.m_128362_("Owner", ownerId);
        }
        tag.m_128379_("Sitting", orderedToSit);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            ownerId = tag.m_128342_("Owner");
            tame = true;
        }
        orderedToSit = tag.m_128471_("Sitting");
    }
}
