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

    /** getDamage: what the sword adds to its wielder's attack damage, its tier's bonus included */
    public float m_43299_() {
        return attackDamage + m_43314_().m_6631_();
    }

    /** hurtEnemy: each hit wears the sword by one */
    @Override
    public boolean m_7579_(ItemStack stack, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.LivingEntity attacker) {
        // The break callback is empty; Minecraft broadcasts the main-hand break event.
        stack.m_41622_(1, attacker, wielder -> {
        });
        return true;
    }
}
