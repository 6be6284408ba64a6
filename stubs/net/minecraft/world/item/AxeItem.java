// Stand-in for Minecraft 1.20.1: not the real AxeItem; declares only what the mod uses.
package net.minecraft.world.item;

public class AxeItem extends TieredItem {

    public AxeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        // Ignores damage and speed, unlike vanilla.
        super(tier, properties);
    }
}
