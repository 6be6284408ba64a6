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
            // The id must match exactly and the level is not clamped; Minecraft parses the id and
            // clamps to 0-255.
            if (enchantment.id().equals(entry.m_128461_("id"))) {
                return entry.m_128451_("lvl");
            }
        }
        return 0;
    }

    /** hasFrostWalker: the feet item's Enchantments list names frost walker */
    public static boolean m_44938_(net.minecraft.world.entity.LivingEntity entity) {
        net.minecraft.world.item.ItemStack feet = entity.m_6844_(net.minecraft.world.entity.EquipmentSlot.FEET);
        if (feet.m_41619_() || !feet.m_41793_()) {
            return false;
        }
        net.minecraft.nbt.ListTag enchantments = feet.m_41783_().m_128437_("Enchantments", 10);
        for (int i = 0; i < enchantments.size(); i++) {
            if ("minecraft:frost_walker".equals(enchantments.m_128728_(i).m_128461_("id"))) {
                return true;
            }
        }
        return false;
    }
}
