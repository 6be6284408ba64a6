// Stand-in for Minecraft 1.20.1: not the real ShovelItem; declares only what the mod uses.
package net.minecraft.world.item;

public class ShovelItem extends TieredItem {

    public ShovelItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        // The damage and speed arguments are ignored here; Minecraft's ShovelItem uses them.
        super(tier, properties);
    }
}
