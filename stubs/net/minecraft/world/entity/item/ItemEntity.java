// Stand-in for Minecraft 1.20.1: not the real ItemEntity; declares only what the mod uses.
package net.minecraft.world.entity.item;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import java.util.UUID;

public class ItemEntity extends Entity {
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }
    private ItemStack item = ItemStack.f_41583_;
    private int pickUpDelay;

    /** An item lying in the level at a point. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        // Unlike vanilla, no entity type is set, and the item gets no random spin or toss.
        super(null, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return item;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        item = stack;
    }

    /** setDefaultPickUpDelay */
    public void m_32060_() {
        pickupDelay = 10;
    }

    /** setPickUpDelay */
    public void m_32010_(int ticks) {
        pickupDelay = ticks;
    }

    private ItemStack stack = ItemStack.f_41583_;

    private int pickupDelay;

    private UUID thrower;

    /** setThrower */
    public void m_32052_(UUID id) {
        thrower = id;
    }

    /** getOwner: the entity that threw the item, if it is in the level */
    public Entity m_19749_() {
        if (thrower == null || m_9236_() == null) {
            return null;
        }
        for (Entity entity : m_9236_().allEntities()) {
            if (entity.m_20148_().equals(thrower)) {
                return entity;
            }
        }
        return null;
    }
}
