// Stand-in for Minecraft 1.20.1: not the real EnchantmentHelper; declares only what the mod uses.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {

    /** getItemEnchantmentLevel: the level the stack's tag holds for the enchantment, 0 when none */
    public static int m_44843_(Enchantment enchantment, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (stack.m_41619_() || tag == null) {
            return 0;
        }
        net.minecraft.nbt.ListTag list = tag.m_128437_("Enchantments", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.m_128728_(i);
            if (enchantment.id().equals(entry.m_128461_("id"))) {
                return entry.m_128451_("lvl");
            }
        }
        return 0;
    }
}
