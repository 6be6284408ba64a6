// Stand-in for Minecraft 1.20.1: not the real EnchantmentHelper; declares only what the mod uses.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
