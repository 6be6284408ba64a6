// Stand-in for Minecraft 1.20.1: not the real ItemEntity; declares only what the mod uses.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    private ItemStack stack = ItemStack.f_41583_;

    /** A dropped stack at a position (the stand-in has no ITEM entity type object; the type is null). */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(null, level);
        this.m_6034_(x, y, z);
        this.stack = stack;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return stack;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        this.stack = stack;
    }
}
