// Stand-in for Minecraft 1.20.1: not the real ItemEntity; declares only what the mod uses.
package net.minecraft.world.entity.item;
import net.minecraft.world.item.ItemStack;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;

    /** An item lying in the level at a point. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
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
}
