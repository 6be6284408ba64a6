// Stand-in for Minecraft 1.20.1: not the real CrossbowItem; declares only what the mod uses.
package net.minecraft.world.item;

public class CrossbowItem extends Item {

    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    /** isCharged: the stack's tag says it holds a loaded projectile */
    public static boolean m_40932_(ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }

    /** getChargeDuration: ticks of drawing to load a crossbow */
    public static int m_40939_(ItemStack stack) {
        // Vanilla subtracts 5 per Quick Charge level.
        return 25;
    }

    /** A crossbow is held in use a little past its full charge. */
    @Override
    public int getUseDuration(ItemStack stack) {
        return m_40939_(stack) + 3;
    }
}
