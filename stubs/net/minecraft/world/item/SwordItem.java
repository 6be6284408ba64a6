// Stand-in for Minecraft 1.20.1: not the real SwordItem; declares only what the mod uses.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {

    private final float attackDamage;
    private final float attackSpeed;

    public SwordItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties);
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
    }

}
