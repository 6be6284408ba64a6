// Stand-in for Minecraft 1.20.1: not the real Enchantments; declares only what the mod uses.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
