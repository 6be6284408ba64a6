// Stand-in for Minecraft 1.20.1: not the real PotionUtils; declares only what the mod uses.
package net.minecraft.world.item.alchemy;

import net.minecraft.world.item.ItemStack;
public class PotionUtils {
    /** getPotion: from the stack's "Potion" tag; EMPTY without one */
    public static Potion m_43579_(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_("Potion")) {
            String name = stack.m_41783_().m_128461_("Potion");
            String path = name.contains(":") ? name.substring(name.indexOf(':') + 1) : name;
            if (path.equals(Potions.f_43599_.name())) {
                return Potions.f_43599_;
            }
            // A new instance each call; Minecraft gives the registered potion, or EMPTY.
            return new Potion(path);
        }
        return Potions.f_43598_;
    }

    /** setPotion: writes the potion's id into the stack's "Potion" tag */
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        stack.m_41784_().m_128359_("Potion", "minecraft:" + potion.name());
        return stack;
    }
}
