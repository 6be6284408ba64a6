// Stand-in for Minecraft 1.20.1: not the real MerchantOffers; declares only what the mod uses.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
}
