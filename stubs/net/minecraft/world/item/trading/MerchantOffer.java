// Stand-in for Minecraft 1.20.1: not the real MerchantOffer; declares only what the mod uses.
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
