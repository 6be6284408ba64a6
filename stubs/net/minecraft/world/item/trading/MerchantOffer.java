// Stand-in for Minecraft 1.20.1: not the real MerchantOffer; declares only what the mod uses.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: what it costs, what it gives, how often, and the XP it earns the merchant. */
public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int specialPriceDiff;

    public MerchantOffer(ItemStack baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, ItemStack.f_41583_, result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemStack baseCostA, ItemStack costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    /** getBaseCostA */
    public ItemStack m_45352_() {
        return baseCostA;
    }

    /** getCostB */
    public ItemStack m_45364_() {
        return costB;
    }

    /** getResult */
    public ItemStack m_45368_() {
        return result;
    }

    /** addToSpecialPriceDiff */
    public void m_45353_(int amount) {
        specialPriceDiff += amount;
    }

    /** setSpecialPriceDiff */
    public void m_45359_(int value) {
        specialPriceDiff = value;
    }

    /** getSpecialPriceDiff */
    public int m_45375_() {
        return specialPriceDiff;
    }

    /** getXp */
    public int m_45379_() {
        return xp;
    }

    /** getMaxUses */
    public int m_45373_() {
        return maxUses;
    }

    /** getUses */
    public int m_45371_() {
        return uses;
    }

    /** increaseUses */
    public void m_45374_() {
        uses++;
    }

    /** isOutOfStock */
    public boolean m_45380_() {
        return uses >= maxUses;
    }

    /** getPriceMultiplier */
    public float m_45378_() {
        return priceMultiplier;
    }
}
