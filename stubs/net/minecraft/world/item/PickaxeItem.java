// Stand-in for Minecraft 1.20.1: not the real PickaxeItem; declares only what the mod uses.
package net.minecraft.world.item;

public class PickaxeItem extends TieredItem {

    public PickaxeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        // The damage and speed arguments are ignored here; Minecraft's PickaxeItem uses them.
        super(tier, properties);
    }
}
