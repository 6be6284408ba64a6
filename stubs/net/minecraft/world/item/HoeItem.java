// Stand-in for Minecraft 1.20.1: not the real HoeItem; declares only what the mod uses.
package net.minecraft.world.item;

public class HoeItem extends TieredItem {

    public HoeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties);
    }
}
